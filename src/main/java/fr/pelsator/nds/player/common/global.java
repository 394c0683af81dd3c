package fr.pelsator.nds.player.common;

/**
 * Folders of the player. Off macOS they are relative to the working folder (where the player is
 * installed and started); on macOS NDS.main moves them to the application bundle and to
 * ~/Library/Nds.
 */
public class global {
	public static final boolean is_OS_MAC_OSX = System.getProperty("os.name", "").toLowerCase().startsWith("mac");

	/** Folder of the program */
	public static String path = "./";
	/** Folder of nhds.xml and nds.pid */
	public static String confPath = "./";
	/** Images received from the server */
	public static String imagePath = "./images/";
	/** Sounds received from the server */
	public static String soundPath = "./sounds/";
	/** Native libraries */
	public static String resourcesPath = "./resources/";
}
