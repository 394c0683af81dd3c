/*
 * French variant of the device status and request messages, chosen by ResourceBundle.getBundle for
 * French locales and keyed like the default bundle.
 */
package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

public class V3_NHDSText_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	static final Object[][] contents = { 
		{ "text_device_not_configured", "Non configuré" },
		{ "text_device_not_validated", "Non validé" },
		{ "text_device_added", "Player ajouté" },
		{ "text_unsupported_request", "Commande non supportée"},
		{ "text_not_associated", "Non associé"},
		{ "field_not_finded", "Champ non trouvé"},

	};
}
