/*
 * French command-result labels under the base name _PlayerV3Text, selected by
 * ResourceBundle.getBundle when the requested locale is French.
 */
package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

public class _PlayerV3Text_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	/**
	 * Rows pair each lookup key with its French display text.
	 */
	static final Object[][] contents = { 
		{ "text_commandSuccess_title", "Commande acceptée" },
		{ "text_command_acknowledged", "Demande prise en compte" },
		{ "text_commandFail_title", "Commande refusée" },	
		{ "text_its_me", "it's me !" },	
		{ "text_detail", "Details" },	
	};
}
