package fr.fenvavio.ui.stack.view;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A column of a fixed number of slots; its elements fill the slots from the top in the order they
 * were added.
 */
public class StackPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final int size;
	private final Map<String, Component> elementComponentsMap = Collections.synchronizedMap(new LinkedHashMap<>());

	public StackPanel(int size) {
		super(null);
		this.size = Math.max(1, size);
		setOpaque(false);
	}

	public Map<String, Component> getElementComponentsMap() {
		return elementComponentsMap;
	}

	public void addElement(String id, Component component) {
		elementComponentsMap.put(id, component);
		add(component);
		doLayout();
		repaint();
	}

	public void removeElement(String id) {
		Component component = elementComponentsMap.remove(id);
		if (component != null)
			remove(component);
		doLayout();
		repaint();
	}

	/** Bounds of the slot at this index, 0 being the top one. */
	public Rectangle getSlotBounds(int index) {
		int height = getHeight() / size;
		return new Rectangle(0, index * height, getWidth(), height);
	}

	@Override
	public void doLayout() {
		synchronized (elementComponentsMap) {
			int index = 0;
			for (Component component : elementComponentsMap.values())
				component.setBounds(getSlotBounds(index++));
		}
	}
}
