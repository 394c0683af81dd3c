package fr.pelsator.nds.player.views;

/**
 * Source of the frames MjpegStreamer serves.
 */
public interface JpegImageSource {

	/**
	 * @return the current picture as JPEG bytes
	 */
	byte[] getImage();
}
