/*
 * Default bundle of English device status and request messages, resolved by
 * ResourceBundle.getBundle from this class name when no locale-specific variant applies.
 */
package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

public class V3_NHDSText extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Each key here should also exist in the French variant, otherwise French users see this
	 * English text instead.
	 */
	static final Object[][] contents = { 
		{ "text_device_not_configured", 		"Not configured" },
		{ "text_device_not_validated", 			"Not validated" },
		{ "text_device_added", 					"Device added" },
		{ "text_unsupported_request",			"Your request is not supported" },
		{ "text_not_associated", 				"Not associated" },	
		{ "field_not_finded",					"Field not finded" },	
	};
}
