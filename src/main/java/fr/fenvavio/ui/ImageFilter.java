package fr.fenvavio.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * Image operations for icons. Both return a new ARGB image and leave their arguments unchanged.
 */
public class ImageFilter {

	/**
	 * Paints the image's shape in one colour: every pixel takes the colour's RGB and keeps its own
	 * alpha (multiplied by the colour's alpha), so a transparent icon is recoloured as a whole.
	 */
	public static BufferedImage coloredImage(BufferedImage image, Color color) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		int rgb = color.getRGB() & 0xFFFFFF;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				int alpha = (image.getRGB(x, y) >>> 24) * color.getAlpha() / 255;
				result.setRGB(x, y, (alpha << 24) | rgb);
			}
		}
		return result;
	}

	/**
	 * Draws the icon over the image's bottom right corner. An icon larger than half the image is
	 * scaled down, keeping its ratio, to fit in that quarter.
	 */
	public static BufferedImage addIconOnBottomRight(BufferedImage image, BufferedImage icon) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		double ratio = Math.min(1d, Math.min(image.getWidth() / 2d / icon.getWidth(), image.getHeight() / 2d / icon.getHeight()));
		int width = Math.max(1, (int) Math.round(icon.getWidth() * ratio));
		int height = Math.max(1, (int) Math.round(icon.getHeight() * ratio));
		Graphics2D g2 = result.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(image, 0, 0, null);
		g2.drawImage(icon, image.getWidth() - width, image.getHeight() - height, width, height, null);
		g2.dispose();
		return result;
	}
}
