package fr.fenvavio.ui.Components.Arrows;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * A link drawn as two arrows meeting head to head: arrow 1 goes from source 1 to the middle point
 * and arrow 2 from source 2 to the middle point. Each arrow has its colour, width, dash pattern
 * (with an optional border colour around the dashes), visibility and a text placed at a percentage
 * of its length from its source; the middle text is centred on the middle point.
 * The setters only store values: init() computes what is drawn.
 */
public class ArrowLinkData {

	private final Arrow arrow1 = new Arrow();
	private final Arrow arrow2 = new Arrow();
	private Point middle;
	private String middleText;
	private Color middleTextColor;

	/** Shapes computed by the last init(), read when painting. */
	private volatile Drawing drawing;
	/** Panel showing this link, repainted by init(). */
	volatile ArrowLinkPanel panel;

	public void setSource1(Point source) {
		arrow1.source = source;
	}

	public void setSource2(Point source) {
		arrow2.source = source;
	}

	public void setMiddle(Point middle) {
		this.middle = middle;
	}

	public void setMiddleText(String text, Color color) {
		middleText = text;
		middleTextColor = color;
	}

	public void setArrow1StrokeColor(Color color) {
		arrow1.color = color;
	}

	public void setArrow2StrokeColor(Color color) {
		arrow2.color = color;
	}

	public void setArrow1StrokePattern(float[] pattern) {
		arrow1.pattern = pattern;
	}

	public void setArrow2StrokePattern(float[] pattern) {
		arrow2.pattern = pattern;
	}

	public void setArrow1DashedStroke(Boolean dashed, Color borderColor) {
		arrow1.dashed = Boolean.TRUE.equals(dashed);
		arrow1.borderColor = borderColor;
	}

	public void setArrow2DashedStroke(Boolean dashed, Color borderColor) {
		arrow2.dashed = Boolean.TRUE.equals(dashed);
		arrow2.borderColor = borderColor;
	}

	public void setArrow1Text(String text, Color color, int position) {
		arrow1.setText(text, color, position);
	}

	public void setArrow2Text(String text, Color color, int position) {
		arrow2.setText(text, color, position);
	}

	public void setArrow1Stroke(float width) {
		arrow1.width = width;
	}

	public void setArrow2Stroke(float width) {
		arrow2.width = width;
	}

	public void setArrow1visible(Boolean visible) {
		arrow1.visible = !Boolean.FALSE.equals(visible);
	}

	public void setArrow2visible(Boolean visible) {
		arrow2.visible = !Boolean.FALSE.equals(visible);
	}

	public void init() {
		if (middle == null)
			return;
		drawing = new Drawing(arrow1.shape(middle), arrow2.shape(middle), middleText, middleTextColor, middle);
		ArrowLinkPanel p = panel;
		if (p != null)
			p.repaint();
	}

	void paint(Graphics2D g2) {
		Drawing d = drawing;
		if (d == null)
			return;
		d.arrow1.paint(g2);
		d.arrow2.paint(g2);
		drawText(g2, d.middleText, d.middleTextColor, d.middle);
	}

	private static void drawText(Graphics2D g2, String text, Color color, Point2D center) {
		if (text == null || text.isEmpty() || color == null || center == null)
			return;
		FontMetrics fm = g2.getFontMetrics();
		g2.setColor(color);
		g2.drawString(text, (float) (center.getX() - fm.stringWidth(text) / 2d),
				(float) (center.getY() + (fm.getAscent() - fm.getDescent()) / 2d));
	}

	/** Settings of one arrow. */
	private static final class Arrow {
		Point source;
		Color color;
		float[] pattern;
		boolean dashed;
		Color borderColor;
		String text;
		Color textColor;
		int textPosition;
		float width = 1f;
		boolean visible = true;

		void setText(String text, Color color, int position) {
			this.text = text;
			textColor = color;
			textPosition = position;
		}

		/**
		 * The head is a triangle 3 widths long and as wide (at least 10), its tip on the middle point;
		 * the body is the line from the source to the head's base.
		 */
		ArrowShape shape(Point tip) {
			if (!visible || source == null)
				return new ArrowShape(null, null, null, null, null, null, null);
			double dx = tip.x - source.x;
			double dy = tip.y - source.y;
			double length = Math.hypot(dx, dy);
			Point2D textPoint = new Point2D.Double(source.x + dx * textPosition / 100d, source.y + dy * textPosition / 100d);
			if (length == 0)
				return new ArrowShape(null, null, color, null, text, textColor, textPoint);
			double ux = dx / length;
			double uy = dy / length;
			double headLength = Math.min(length, Math.max(10d, 3d * width));
			double baseX = tip.x - ux * headLength;
			double baseY = tip.y - uy * headLength;
			double half = Math.max(10d, 3d * width) / 2d;
			Path2D head = new Path2D.Double();
			head.moveTo(tip.x, tip.y);
			head.lineTo(baseX - uy * half, baseY + ux * half);
			head.lineTo(baseX + uy * half, baseY - ux * half);
			head.closePath();
			Shape body = stroke().createStrokedShape(new Line2D.Double(source.x, source.y, baseX, baseY));
			return new ArrowShape(body, head, color, dashed ? borderColor : null, text, textColor, textPoint);
		}

		/** Dashes only when the pattern has a gap: {1, 0} is a plain line. */
		private BasicStroke stroke() {
			boolean gap = false;
			for (int i = 1; pattern != null && i < pattern.length; i += 2)
				gap |= pattern[i] > 0;
			if (!gap)
				return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND);
			return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 10f, pattern, 0f);
		}
	}

	/** What is drawn for one arrow; null parts are not drawn. */
	private static final class ArrowShape {
		final Shape body;
		final Shape head;
		final Color color;
		final Color border;
		final String text;
		final Color textColor;
		final Point2D textPoint;

		ArrowShape(Shape body, Shape head, Color color, Color border, String text, Color textColor, Point2D textPoint) {
			this.body = body;
			this.head = head;
			this.color = color;
			this.border = border;
			this.text = text;
			this.textColor = textColor;
			this.textPoint = textPoint;
		}

		void paint(Graphics2D g2) {
			if (color != null && body != null) {
				g2.setColor(color);
				g2.fill(body);
				g2.fill(head);
				if (border != null) {
					g2.setStroke(new BasicStroke(1f));
					g2.setColor(border);
					g2.draw(body);
					g2.draw(head);
				}
			}
			drawText(g2, text, textColor, textPoint);
		}
	}

	private static final class Drawing {
		final ArrowShape arrow1;
		final ArrowShape arrow2;
		final String middleText;
		final Color middleTextColor;
		final Point middle;

		Drawing(ArrowShape arrow1, ArrowShape arrow2, String middleText, Color middleTextColor, Point middle) {
			this.arrow1 = arrow1;
			this.arrow2 = arrow2;
			this.middleText = middleText;
			this.middleTextColor = middleTextColor;
			this.middle = new Point(middle);
		}
	}
}
