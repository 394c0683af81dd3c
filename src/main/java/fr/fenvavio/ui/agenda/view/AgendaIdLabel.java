package fr.fenvavio.ui.agenda.view;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

/**
 * Shows an agenda's title, in a bold font as high as the label allows.
 */
public class AgendaIdLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private final String fontFamily;

	public AgendaIdLabel(String title, Color color, String fontFamily) {
		super(title);
		this.fontFamily = fontFamily;
		setForeground(color);
	}

	/** Fits the font to the label's current height. */
	public void refresh() {
		setFont(new Font(fontFamily, Font.BOLD, Math.max(1, getHeight() * 3 / 4)));
	}
}
