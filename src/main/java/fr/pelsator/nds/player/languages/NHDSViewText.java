package fr.pelsator.nds.player.languages;

import java.util.ListResourceBundle;

/**
 * Texts of the views, for any locale without its own variant.
 */
public class NHDSViewText extends ListResourceBundle {
	public Object[][] getContents() {
		return contents;
	}

	static final Object[][] contents = {
		{ "text_view_loading", "Loading view" },
		{ "text_inprogress", "in progress" },
	};
}
