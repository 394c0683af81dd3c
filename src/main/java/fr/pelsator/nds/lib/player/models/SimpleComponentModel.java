package fr.pelsator.nds.lib.player.models;

import org.jdom2.Element;

/**
 * Component model with no extra fields; setOptions ignores its XML element.
 */
public class SimpleComponentModel extends AbstractComponentModel {

    public SimpleComponentModel() {
    }

    @Override
    public void setOptions(Element options) {
    }
}
