/*
 * French ListResourceBundle for the rectangle action keys. ResourceBundle picks it for French
 * locales and keeps the base class as its parent for any key it lacks.
 */
package fr.pelsator.nds.lib.languages;

import java.util.ListResourceBundle;

/**
 * Traductions (au format français) du texte des actions sur un rectangle.
 */
public class RectangleModelActionsText_fr extends ListResourceBundle {
	
	@Override
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Each key pairs with one in the base bundle. The durations exist only in the label text and
	 * are not used in code.
	 */
	static final Object[][] contents = {
			{"text_acknowledge", "Prise en charge"},
			{"text_downtime", "Mettre en maintenance"},
			{"text_preparedDowntime", "Maintenance express (1h)"},
			{"text_preparedDowntime3h", "Maintenance express (3h)"},
			{"text_preparedDowntime24h", "Maintenance express (24h)"},
			{"text_deleteDowntime", "Annuler la maintenance"},
			{"text_detail", "Détails"}
	};
}
