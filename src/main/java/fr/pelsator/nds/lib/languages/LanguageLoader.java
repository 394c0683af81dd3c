package fr.pelsator.nds.lib.languages;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Classe utilisée pour traduire du texte (par défaut en français et en anglais)
 * en fonction de la langue du système d'exploitation (si elle ne correspond
 * à aucun langue on choisit automatiquement l'anglais)
 */
public final class LanguageLoader {
	
	/**
	 * Loaded once, when the class initializes, for the default locale. French locales get the _fr
	 * bundle; others use the base text.
	 */
	public static ResourceBundle RECTANGLEMODELACTIONS = ResourceBundle.getBundle(RectangleModelActionsText.class.getName(), Locale.getDefault());
	
	
}
