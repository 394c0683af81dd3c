package fr.pelsator.nds.nvs.Languages;

import java.util.ListResourceBundle;

/**
 * Fallback bundle for any locale without its own variant. Every key looked up must exist here, or
 * lookup throws MissingResourceException.
 */
public class _PlayerV3Text extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}
	
	static final Object[][] contents = { 
		{ "text_commandSuccess_title", "Command accepted" },
		{ "text_command_acknowledged", "Request taken into account" },
		{ "text_commandFail_title", "Command refused" },	
		{ "text_its_me", "it's me !" },	
		{ "text_detail", "Details" },	
	};
}
