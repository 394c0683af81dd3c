package fr.pelsator.nds.player.views;

import java.awt.Dimension;

import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Shows the detail text of a rectangle (plain text or HTML).
 */
public class DetailsInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 1L;

	public DetailsInternalFrame(String text) {
		super("Détails", true, true, false, false);
		String html = text == null ? "" : text.startsWith("<html>") ? text : "<html>" + text.replace("\n", "<br>") + "</html>";
		JLabel label = new JLabel(html);
		label.setVerticalAlignment(SwingConstants.TOP);
		JScrollPane scroll = new JScrollPane(label);
		scroll.setPreferredSize(new Dimension(600, 300));
		setContentPane(scroll);
		pack();
	}
}
