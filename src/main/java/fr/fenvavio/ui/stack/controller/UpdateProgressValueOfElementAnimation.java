package fr.fenvavio.ui.stack.controller;

import fr.fenvavio.ui.stack.view.ElementPanel;

/**
 * Moves the bar of an element from the value it shows to its model's progress value, in steps.
 * Runs on the calling thread.
 */
public class UpdateProgressValueOfElementAnimation implements Runnable {

	private final ElementPanel element;

	public UpdateProgressValueOfElementAnimation(ElementPanel element) {
		this.element = element;
	}

	@Override
	public void run() {
		final int start = element.getValue();
		final int end = element.getElementModel().getProgressValue();
		Animation.steps(i -> element.setValue(start + (end - start) * i / Animation.STEPS));
	}
}
