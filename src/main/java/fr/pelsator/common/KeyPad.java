/*
 * Builds a Swing numeric keypad: a text field on top and a 4x3 grid of buttons below. Digit
 * buttons append their label to the field. When displayResult is set, the field is shown and the
 * bottom row holds a clear button and a backspace button either side of 0. Otherwise blank labels
 * fill those cells and the field stays hidden. getValue and clear read and reset the same field.
 */
package fr.pelsator.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

@SuppressWarnings("serial")
public class KeyPad extends JPanel implements ActionListener
{

	private Font font;
	private JPanel buttonPanel;
	private JButton okButton, clearButton;
	private JTextField display;

	public static void main(String[] args) {
		JFrame j = new JFrame();
		j.setSize(600, 600);
		j.getContentPane().add(new KeyPad(true, true, Font.decode("Arial-64"),"0123456789"));
		j.setVisible(true);
	}

	/**
	 * The font must be non-null, since every button and the field use it. darkMode only recolours
	 * the panel and the field, not the buttons.
	 */
	public KeyPad(Boolean darkMode, Boolean displayResult, Font displayFont,
			String text)
	{
		this.font = displayFont;

		setLayout(new BorderLayout());

		display = new JTextField(text);
		display.setFocusable(false);
		display.setHorizontalAlignment(SwingConstants.CENTER);
		display.setFont(font);	
		display.setOpaque(false);
		// When hidden, the field still collects digits, so getValue works either way.
		if(displayResult)
			add(display, BorderLayout.NORTH);

		buttonPanel = new JPanel();
		// Rows one to three hold 1-9. The fourth row is filled in order: the left cell, then 0,
		// then the right cell.
		buttonPanel.setLayout(new GridLayout(4, 3));
		buttonPanel.setOpaque(false);

		if(darkMode)
		{
			setBackground(Color.DARK_GRAY);
			display.setBackground(Color.DARK_GRAY);
			display.setBorder(null);
			display.setForeground(Color.YELLOW);

		}

		addButton("1");
		addButton("2");
		addButton("3");
		addButton("4");
		addButton("5");
		addButton("6");
		addButton("7");
		addButton("8");
		addButton("9");
		if(displayResult)
		{
			JButton button = new JButton("EFFACER");
			// The two action buttons use half the display size, e.g. Arial-64 gives 32 points.
			button.setFont(font.deriveFont((1f*font.getSize()/2)));
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					display.setText("");
				}

			});
			buttonPanel.add(button);
		}
		else
		{
			buttonPanel.add(new JLabel());
		}
		addButton("0");
		if(displayResult)
		{
			JButton button = new JButton("CORRIGER");
			button.setFont(font.deriveFont((1f*font.getSize()/2)));
			button.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Removes the last character: "12" becomes "1". With one character, length-1
					// is 0, so the field is cleared. An empty field stays empty.
					if(display.getText().length()-1 > 0)
						display.setText(display.getText().substring(0, display.getText().length()-1));
					else
						display.setText("");
				}

			});
			buttonPanel.add(button);
		}
		else
		{
			buttonPanel.add(new JLabel());
		}

		add(buttonPanel, BorderLayout.CENTER);
	}

	/**
	 * Adds a digit button to the keypad.
	 * @param label the button label
	 */
	private void addButton(final String label)
	{
		JButton button = new JButton(label);
		button.setFont(font);
		buttonPanel.add(button);
		class DigitButtonListener implements ActionListener
		{
			public void actionPerformed(ActionEvent event)
			{ 
				// Ignores a second "." so the value holds at most one decimal point.
				if (label.equals(".") && display.getText().indexOf(".") != -1)
					return;
				display.setText(display.getText() + label);
			}
		}

		ActionListener listener = new DigitButtonListener();
		button.addActionListener(listener);
	}

	public String getValue()
	{
		return display.getText();
	}

	public void clear()
	{
		display.setText("");
	}

	/**
	 * Does nothing; each button has its own listener.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
	}
}
