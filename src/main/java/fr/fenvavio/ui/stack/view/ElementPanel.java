package fr.fenvavio.ui.stack.view;

import java.awt.Color;

import fr.fenvavio.ui.ProgressBarLabel;
import fr.fenvavio.ui.stack.model.ElementModel;

/**
 * An element of a stack: its title over a bar showing its progress (0 to 100).
 */
public class ElementPanel extends ProgressBarLabel {

	private static final long serialVersionUID = 1L;

	private final ElementModel elementModel;

	public ElementPanel(ElementModel elementModel) {
		this.elementModel = elementModel;
		setText(elementModel.getTitle());
		setForeground(Color.WHITE);
		setMaximum(100);
		setValue(elementModel.getProgressValue());
		setOpaque(true);
	}

	public ElementModel getElementModel() {
		return elementModel;
	}
}
