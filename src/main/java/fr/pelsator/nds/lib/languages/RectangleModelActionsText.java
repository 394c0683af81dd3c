/*
 * Base ListResourceBundle for rectangle action labels in English. ResourceBundle uses it when no
 * locale-specific class such as the _fr one matches.
 */
package fr.pelsator.nds.lib.languages;

import java.util.ListResourceBundle;

/**
 * Traductions (par défaut) du texte des actions sur un rectangle.
 */
public class RectangleModelActionsText extends ListResourceBundle {
	
	@Override
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Keys must match those of the _fr bundle, because ResourceBundle looks up a key missing there
	 * in this parent.
	 */
	static final Object[][] contents = {
			{"text_acknowledge", "Acknowledge"},
			{"text_downtime", "Set downtime"},
			{"text_preparedDowntime", "Set downtime for 1h"},
			{"text_preparedDowntime3h", "Set downtime for 3h"},
			{"text_preparedDowntime24h", "Set downtime for 24h"},
			{"text_deleteDowntime", "Remove downtime"},
			{"text_detail", "Details"}
	};
}
