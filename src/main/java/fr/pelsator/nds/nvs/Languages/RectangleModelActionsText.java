/*
 * Default bundle of English labels for rectangle action menu entries, loaded by LanguageLoader
 * through ResourceBundle.getBundle and used whenever no locale-specific bundle matches.
 */
package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

public class RectangleModelActionsText extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Each row is a key and its label; a key missing here cannot be resolved for any locale that
	 * falls back to this bundle.
	 */
	static final Object[][] contents = { 
		{ "text_acknowledge", "Acknowledge" },
		{ "text_downtime", "Set downtime" },
		{ "text_preparedDowntime", "Set downtime for 1h" },
		{ "text_preparedDowntime3h", "Set downtime for 3h" },
		{ "text_preparedDowntime24h", "Set downtime for 24h" },
		{ "text_deleteDowntime", "Remove downtime" },
		{ "text_detail", "Details" },	
	};
}
