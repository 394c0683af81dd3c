package fr.fenvavio.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Label drawn over a progress bar: the back colour fills the label (when opaque) and the part
 * value/maximum from the left is filled with a vertical gradient from gradient colour 1 to 2.
 * The text is centred.
 */
public class ProgressBarLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private int maximum = 100;
	private int value = 0;
	private Color backColor = Color.DARK_GRAY;
	private Color gradientColor1 = Color.GRAY;
	private Color gradientColor2 = Color.LIGHT_GRAY;

	public ProgressBarLabel() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
		repaint();
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		repaint();
	}

	public void setBackColor(Color backColor) {
		this.backColor = backColor;
		repaint();
	}

	public void setGradientColor1(Color gradientColor1) {
		this.gradientColor1 = gradientColor1;
		repaint();
	}

	public void setGradientColor2(Color gradientColor2) {
		this.gradientColor2 = gradientColor2;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		if (isOpaque()) {
			g2.setColor(backColor);
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		if (maximum > 0) {
			int width = getWidth() * Math.max(0, Math.min(value, maximum)) / maximum;
			g2.setPaint(new GradientPaint(0, 0, gradientColor1, 0, getHeight(), gradientColor2));
			g2.fillRect(0, 0, width, getHeight());
		}
		// the label UI only draws the text: the background is already painted
		ui.paint(g2, this);
		g2.dispose();
	}
}
