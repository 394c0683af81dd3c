package fr.pelsator.nds.player.languages;

import java.util.ListResourceBundle;

public class NHDSViewText_fr extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ "text_view_loading", "Chargement de la vue" },
		{ "text_inprogress", "en cours" },
	};
}
