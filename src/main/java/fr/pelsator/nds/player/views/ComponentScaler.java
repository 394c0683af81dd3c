/*
 * Rescales every child of one container by a common factor. It remembers each child's unscaled
 * bounds and font, so repeated factor changes start from those originals instead of compounding
 * rounding. Children present at construction and children added later are registered with their
 * current bounds taken as unscaled. setFactor then recomputes bounds and font for each child on
 * the event dispatch thread. Entries live in a synchronized weak map, so a child that is no longer
 * referenced drops out without explicit removal.
 */
package fr.pelsator.nds.player.views;

import fr.fenvavio.ui.Components.DrawComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

public class ComponentScaler implements ContainerListener {

	/**
	 * original holds the bounds and font at factor 1; applied holds what apply last set, used to
	 * detect changes made by other code.
	 */
	private static final class Geometry {
		Rectangle original;
		Font originalFont;
		Rectangle applied;
		Font appliedFont;
	}

	private final Container container;
	private final Map<Component, Geometry> geometries = Collections.synchronizedMap(new WeakHashMap<>());
	/**
	 * Volatile because setFactor may run off the event dispatch thread while apply reads it on
	 * that thread. The queued task reads the latest value, so two quick calls both apply the
	 * second factor.
	 */
	private volatile double factor = 1d;

	public ComponentScaler(Container container) {
		this.container = container;
		for (Component component : container.getComponents()) {
			register(component);
		}
		container.addContainerListener(this);
	}

	public void dispose() {
		container.removeContainerListener(this);
	}

	public double getFactor() {
		return factor;
	}

	public void setFactor(double newFactor) {
		final double previousFactor = factor;
		factor = newFactor;
		// Children are snapshotted now; children added before the task runs go through
		// componentAdded instead.
		Component[] components = container.getComponents();
		Runnable apply = () -> {
			for (Component component : components) {
				Geometry geometry = geometryOf(component, previousFactor);
				apply(component, geometry);
			}
			container.repaint();
		};
		if (SwingUtilities.isEventDispatchThread()) {
			apply.run();
		} else {
			SwingUtilities.invokeLater(apply);
		}
	}

	@Override
	public void componentAdded(ContainerEvent e) {
		Component child = e.getChild();
		if (child == null) return;
		Geometry geometry = geometries.get(child);
		// A child re-added with the bounds it last received keeps its originals; otherwise its
		// current bounds become the new unscaled original.
		if (geometry == null || geometry.applied == null || !geometry.applied.equals(child.getBounds())) {
			geometry = register(child);
		}
		apply(child, geometry);
	}

	@Override
	public void componentRemoved(ContainerEvent e) {
		// The weak map entry gets collected together with the component.
	}

	private Geometry register(Component component) {
		Geometry geometry = new Geometry();
		geometry.original = component.getBounds();
		geometry.originalFont = component.getFont();
		geometries.put(component, geometry);
		return geometry;
	}

	/**
	 * If other code changed bounds or font since the last apply, the new values are divided by the
	 * previous factor to recover originals: a child moved to x 30 at factor 1.5 gets an original x
	 * of 20.
	 */
	private Geometry geometryOf(Component component, double currentFactor) {
		Geometry geometry = geometries.get(component);
		if (geometry == null) return register(component);
		if (geometry.applied == null || !geometry.applied.equals(component.getBounds())) {
			geometry.original = scale(component.getBounds(), 1d / currentFactor);
		}
		Font font = component.getFont();
		if (font != null && !font.equals(geometry.appliedFont)) {
			geometry.originalFont = font.deriveFont((float) (font.getSize2D() / currentFactor));
		}
		return geometry;
	}

	private void apply(Component component, Geometry geometry) {
		Rectangle bounds = scale(geometry.original, factor);
		Font font = geometry.originalFont == null ? null : geometry.originalFont.deriveFont((float) (geometry.originalFont.getSize2D() * factor));
		// Setters run only on a real change, to avoid needless resize and font events.
		if (font != null && !font.equals(component.getFont())) {
			component.setFont(font);
		}
		if (!bounds.equals(component.getBounds())) {
			component.setBounds(bounds);
		}
		geometry.applied = bounds;
		geometry.appliedFont = font;
		if (component instanceof DrawComponent) {
			((DrawComponent) component).setScale(factor, factor);
		}
	}

	/**
	 * Each field is rounded on its own: x 3 at factor 1.5 becomes 4.5 and rounds to 5.
	 */
	private static Rectangle scale(Rectangle r, double f) {
		return new Rectangle(
				(int) Math.round(r.x * f),
				(int) Math.round(r.y * f),
				(int) Math.round(r.width * f),
				(int) Math.round(r.height * f));
	}
}
