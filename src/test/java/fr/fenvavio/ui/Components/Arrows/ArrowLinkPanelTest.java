package fr.fenvavio.ui.Components.Arrows;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ArrowLinkPanelTest {

	private static final int RED = Color.RED.getRGB();
	private static final int BLUE = Color.BLUE.getRGB();

	private final ArrowLinkPanel panel = new ArrowLinkPanel();
	private final ArrowLinkData link = new ArrowLinkData();

	ArrowLinkPanelTest() {
		link.setSource1(new Point(10, 50));
		link.setSource2(new Point(190, 50));
		link.setMiddle(new Point(100, 50));
		link.setArrow1StrokeColor(Color.RED);
		link.setArrow2StrokeColor(Color.BLUE);
		link.setArrow1StrokePattern(new float[] { 1.0f, 0.0f });
		link.setArrow2StrokePattern(new float[] { 1.0f, 0.0f });
		link.setArrow1Stroke(7);
		link.setArrow2Stroke(7);
		link.init();
		panel.addArrowLink(link);
	}

	private BufferedImage paint(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		panel.setSize(width, height);
		Graphics2D g2 = image.createGraphics();
		panel.paint(g2);
		g2.dispose();
		return image;
	}

	@Test
	void twoArrowsMeetHeadToHeadOnTheMiddle() {
		BufferedImage image = paint(200, 100);
		assertEquals(RED, image.getRGB(40, 50));
		assertEquals(BLUE, image.getRGB(160, 50));
		assertEquals(RED, image.getRGB(97, 50));
		assertEquals(BLUE, image.getRGB(103, 50));
		// the head, 21 long and wide for a width of 7, is wider than the body
		assertEquals(RED, image.getRGB(82, 57));
		assertEquals(0, image.getRGB(60, 57) >>> 24);
	}

	@Test
	void aHiddenArrowIsNotDrawnAndTheScaleApplies() {
		link.setArrow2visible(false);
		link.init();
		panel.setScale(2, 2);
		BufferedImage image = paint(400, 200);
		assertEquals(RED, image.getRGB(80, 100));
		assertEquals(0, image.getRGB(320, 100) >>> 24);
	}
}
