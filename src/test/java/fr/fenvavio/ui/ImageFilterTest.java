package fr.fenvavio.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageFilterTest {

	@Test
	void colouringKeepsTheShapeAndTakesTheColour() {
		BufferedImage icon = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
		icon.setRGB(0, 0, 0x80123456);
		icon.setRGB(1, 0, 0x00FFFFFF);
		BufferedImage red = ImageFilter.coloredImage(icon, Color.RED);
		assertEquals(0x80FF0000, red.getRGB(0, 0));
		assertEquals(0, red.getRGB(1, 0) >>> 24);
		// an opaque image becomes a plain block
		assertEquals(0xFF00FF00, ImageFilter.coloredImage(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), Color.GREEN).getRGB(0, 0));
	}

	@Test
	void aLargeIconIsShrunkIntoTheBottomRightQuarter() {
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		BufferedImage icon = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 40; y++)
			for (int x = 0; x < 40; x++)
				icon.setRGB(x, y, 0xFF0000FF);
		BufferedImage result = ImageFilter.addIconOnBottomRight(image, icon);
		assertEquals(0xFF0000FF, result.getRGB(25, 25));
		assertEquals(0, result.getRGB(15, 25) >>> 24);
		assertEquals(0, result.getRGB(25, 15) >>> 24);
	}
}
