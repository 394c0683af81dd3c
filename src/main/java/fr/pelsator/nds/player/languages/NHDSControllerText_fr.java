package fr.pelsator.nds.player.languages;

import java.util.ListResourceBundle;

public class NHDSControllerText_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ "text_welcome", "Bienvenue" },
		{ "text_connection", "Connexion à" },
		{ "text_connection_lost", "Connexion perdue" },
	};
}
