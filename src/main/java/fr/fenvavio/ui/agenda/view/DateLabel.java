package fr.fenvavio.ui.agenda.view;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Shows a date and time, in a font as high as the label allows.
 */
public class DateLabel extends JLabel {

	private static final long serialVersionUID = 1L;

	private static final DateTimeFormatter FORMAT = DateTimeFormat.forPattern("EEEE dd MMMM yyyy HH:mm:ss");

	private final String fontFamily;

	public DateLabel(Color color, String fontFamily) {
		this.fontFamily = fontFamily;
		setForeground(color);
	}

	public void refresh(DateTime dateTime) {
		setFont(new Font(fontFamily, Font.PLAIN, Math.max(1, getHeight() * 3 / 4)));
		setText(FORMAT.print(dateTime));
	}
}
