package fr.pelsator.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;

import javax.swing.JButton;

import org.junit.jupiter.api.Test;

class KeyPadTest {

	private static void press(Container c, String label) {
		for (Component child : c.getComponents()) {
			if (child instanceof JButton && ((JButton) child).getText().equals(label)) ((JButton) child).doClick(0);
			else if (child instanceof Container) press((Container) child, label);
		}
	}

	@Test
	void digitsAddUpAndTheTwoKeysCorrectOrClear() {
		KeyPad pad = new KeyPad(true, true, Font.decode("Arial-64"), "");
		press(pad, "4");
		press(pad, "0");
		press(pad, "7");
		assertEquals("407", pad.getValue());
		press(pad, "CORRIGER");
		assertEquals("40", pad.getValue());
		press(pad, "EFFACER");
		assertEquals("", pad.getValue());
	}
}
