package fr.fenvavio.ui.Components;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicHTML;

/**
 * Label whose background (when opaque) and text are painted with a vertical gradient from a first
 * colour at the top to a second one at the bottom. The one-colour setters give a flat colour.
 */
public class GradientLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	// No initializers: JLabel's constructor already calls the setters below.
	private Color background2;
	private Color foreground2;

	public void setImage(BufferedImage image) {
		setIcon(image == null ? null : new ImageIcon(image));
	}

	@Override
	public void setBackground(Color color) {
		setBackground(color, color);
	}

	public void setBackground(Color top, Color bottom) {
		background2 = bottom;
		super.setBackground(top);
		repaint();
	}

	@Override
	public void setForeground(Color color) {
		setForeground(color, color);
	}

	public void setForeground(Color top, Color bottom) {
		foreground2 = bottom;
		super.setForeground(top);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g.create();
		try {
			if (isOpaque()) {
				g2.setPaint(gradient(getBackground(), background2, 0, getHeight()));
				g2.fillRect(0, 0, getWidth(), getHeight());
			}
			// HTML text is rendered by the label UI, in the first foreground colour
			if (getClientProperty(BasicHTML.propertyKey) != null) {
				ui.paint(g2, this);
				return;
			}
			Insets insets = getInsets();
			Rectangle viewR = new Rectangle(insets.left, insets.top, getWidth() - insets.left - insets.right,
					getHeight() - insets.top - insets.bottom);
			Rectangle iconR = new Rectangle();
			Rectangle textR = new Rectangle();
			FontMetrics fm = getFontMetrics(getFont());
			Icon icon = isEnabled() ? getIcon() : getDisabledIcon();
			String text = SwingUtilities.layoutCompoundLabel(this, fm, getText(), icon, getVerticalAlignment(),
					getHorizontalAlignment(), getVerticalTextPosition(), getHorizontalTextPosition(), viewR, iconR, textR,
					getText() == null ? 0 : getIconTextGap());
			if (icon != null)
				icon.paintIcon(this, g2, iconR.x, iconR.y);
			if (text != null && !text.isEmpty()) {
				g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
				g2.setFont(getFont());
				g2.setPaint(gradient(getForeground(), foreground2, textR.y, textR.y + textR.height));
				g2.drawString(text, textR.x, textR.y + fm.getAscent());
			}
		} finally {
			g2.dispose();
		}
	}

	private static GradientPaint gradient(Color top, Color bottom, int y1, int y2) {
		return new GradientPaint(0, y1, top, 0, y2, bottom == null ? top : bottom);
	}
}
