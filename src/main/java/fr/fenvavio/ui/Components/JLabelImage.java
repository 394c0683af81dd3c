package fr.fenvavio.ui.Components;

import javax.swing.JLabel;

/**
 * Label showing an image. The player only uses its class to load resources from the classpath.
 */
public class JLabelImage extends JLabel {

	private static final long serialVersionUID = 1L;
}
