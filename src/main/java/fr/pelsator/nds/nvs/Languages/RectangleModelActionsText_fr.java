/*
 * French variant of the rectangle action labels, picked by ResourceBundle.getBundle for French
 * locales; its keys mirror the default bundle so every label is translated.
 */
package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

public class RectangleModelActionsText_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Keys must match those of the default bundle exactly, since a key found only here is
	 * unreachable for other locales.
	 */
	static final Object[][] contents = { 
		{ "text_acknowledge", "Prise en charge" },
		{ "text_downtime", "Mettre en maintenance" },
		{ "text_preparedDowntime", "Maintenance express (1h)" },
		{ "text_preparedDowntime3h", "Maintenance express (3h)" },
		{ "text_preparedDowntime24h", "Maintenance express (24h)" },
		{ "text_deleteDowntime", "Annuler la maintenance" },
		{ "text_detail", "Détails" },
	};
}
