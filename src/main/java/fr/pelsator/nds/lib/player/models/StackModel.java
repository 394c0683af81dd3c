package fr.pelsator.nds.lib.player.models;

import org.jdom2.Element;

/**
 * Component model adding only an int count, zone_nb_rect, starting at 0; setOptions ignores its
 * element, so only the setter changes it.
 */
public class StackModel extends AbstractComponentModel {

    private int zone_nb_rect;

    public StackModel() {
    }

    @Override
    public void setOptions(Element options) {
    }

    public int getZone_nb_rect() {
        return zone_nb_rect;
    }

    public void setZone_nb_rect(int zone_nb_rect) {
        this.zone_nb_rect = zone_nb_rect;
    }

}
