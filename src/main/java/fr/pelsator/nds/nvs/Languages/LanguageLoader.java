package fr.pelsator.nds.nvs.Languages;

import java.util.Locale;
import java.util.ResourceBundle;

//Loads language format to use with text & messages translations.
//More than French & English, need to do some work here and ResourceBundle files.

public final class LanguageLoader {
	/**
	 * Resolved once when the class loads, so a later Locale.setDefault has no effect here.
	 */
	public static ResourceBundle RECTANGLEMODELACTIONS = ResourceBundle.getBundle(RectangleModelActionsText.class.getName(), Locale.getDefault());
}
