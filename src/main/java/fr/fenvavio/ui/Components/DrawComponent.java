package fr.fenvavio.ui.Components;

import javax.swing.JComponent;

/**
 * Component that draws its content in unscaled coordinates; setScale gives the factors applied
 * when painting.
 */
public class DrawComponent extends JComponent {

	private static final long serialVersionUID = 1L;

	protected double scaleX = 1d;
	protected double scaleY = 1d;

	public void setScale(double scaleX, double scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
		repaint();
	}
}
