package fr.pelsator.nds.player.views;

import javax.swing.JPanel;

/**
 * Layer of a view: its components are placed in the view's own coordinates, and setScale
 * scales their bounds and fonts to the size the view is shown at.
 */
public class ViewPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ComponentScaler scaler = new ComponentScaler(this);

	public void setScale(double scaleX, double scaleY) {
		scaler.setFactor(Math.min(scaleX, scaleY));
	}
}
