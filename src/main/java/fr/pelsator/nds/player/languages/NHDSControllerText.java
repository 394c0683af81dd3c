package fr.pelsator.nds.player.languages;

import java.util.ListResourceBundle;

/**
 * Texts of the player's controller, for any locale without its own variant.
 */
public class NHDSControllerText extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ "text_welcome", "Welcome" },
		{ "text_connection", "Connection to" },
		{ "text_connection_lost", "Connection lost" },
	};
}
