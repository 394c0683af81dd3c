package fr.fenvavio.ui.stack.controller;

import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import fr.fenvavio.ui.stack.view.ElementPanel;
import fr.fenvavio.ui.stack.view.StackPanel;

/**
 * Takes an element out of the stack it leaves and puts it in the first free slot of the stack it
 * joins, sliding it across the view between the two. Either stack may be null: the element is then
 * only removed, or only added. Runs on the calling thread.
 */
public class MoveElementAnimation implements Runnable {

	private final ElementPanel element;
	private final StackPanel from;
	private final StackPanel to;
	private final JComponent view;

	public MoveElementAnimation(ElementPanel element, StackPanel from, StackPanel to, JComponent view) {
		this.element = element;
		this.from = from;
		this.to = to;
		this.view = view;
	}

	@Override
	public void run() {
		final String id = element.getElementModel().getId();
		// start and end bounds of the slide, in the view's coordinates
		final Rectangle[] slide = new Rectangle[2];
		final boolean[] add = new boolean[1];
		Animation.onEdt(() -> {
			if (from != null && from.getElementComponentsMap().get(id) == element) {
				if (view != null)
					slide[0] = SwingUtilities.convertRectangle(from, element.getBounds(), view);
				from.removeElement(id);
			}
			add[0] = to != null && !to.getElementComponentsMap().containsKey(id);
			if (add[0] && slide[0] != null) {
				slide[1] = SwingUtilities.convertRectangle(to, to.getSlotBounds(to.getElementComponentsMap().size()), view);
				view.add(element, 0);
				element.setBounds(slide[0]);
			}
		});
		if (!add[0])
			return;
		if (slide[1] != null) {
			Animation.steps(i -> element.setBounds(
					slide[0].x + (slide[1].x - slide[0].x) * i / Animation.STEPS,
					slide[0].y + (slide[1].y - slide[0].y) * i / Animation.STEPS,
					slide[0].width + (slide[1].width - slide[0].width) * i / Animation.STEPS,
					slide[0].height + (slide[1].height - slide[0].height) * i / Animation.STEPS));
			Animation.onEdt(() -> {
				view.remove(element);
				view.repaint();
			});
		}
		Animation.onEdt(() -> to.addElement(id, element));
	}
}
