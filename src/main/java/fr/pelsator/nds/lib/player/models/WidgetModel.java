package fr.pelsator.nds.lib.player.models;

import org.jdom2.Element;

/**
 * Widget component of a view (calendar, camera, feed...). Its settings travel in the component
 * XML, not in this model.
 */
public class WidgetModel extends AbstractComponentModel {

	public WidgetModel() {
	}

	/**
	 * The options element is ignored; only inherited state is kept.
	 */
	@Override
	public void setOptions(Element options) {
	}
}
