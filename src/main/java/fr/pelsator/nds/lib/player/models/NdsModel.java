package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;
import fr.pelsator.nds.lib.commons.NdsProtocolSerializer;

/**
 * type maps to both the SQL column component_type and the NDS attribute TYPE. viewId defaults to
 * 0.
 */
public class NdsModel implements NdsProtocolSerializer {

    @SQL(name = "component_type")
    @NDS(name = "TYPE")
    public String type;
    @NDS(name = "CONFID")
    public int viewId = 0;

    public int getViewId() {
        return this.viewId;
    }

    public void setViewId(int viewId) {
        this.viewId = viewId;
    }
}
