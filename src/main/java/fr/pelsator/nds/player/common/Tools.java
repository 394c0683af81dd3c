package fr.pelsator.nds.player.common;

public class Tools {

	/**
	 * True when text is a whole number that fits an int ("55123"), false for null, "" or "12a".
	 */
	public static boolean isAnInteger(String text) {
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException | NullPointerException e) {
			return false;
		}
	}
}
