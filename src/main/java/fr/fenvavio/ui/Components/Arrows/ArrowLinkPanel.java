package fr.fenvavio.ui.Components.Arrows;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import fr.fenvavio.ui.Components.DrawComponent;

/**
 * Transparent layer drawing arrow links, in unscaled coordinates times the panel's scale.
 */
public class ArrowLinkPanel extends DrawComponent {

	private static final long serialVersionUID = 1L;

	private final List<ArrowLinkData> links = new CopyOnWriteArrayList<>();

	public void addArrowLink(ArrowLinkData link) {
		link.panel = this;
		links.add(link);
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setFont(getFont());
		g2.scale(scaleX, scaleY);
		for (ArrowLinkData link : links)
			link.paint(g2);
		g2.dispose();
	}
}
