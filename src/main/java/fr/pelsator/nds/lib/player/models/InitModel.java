/*
 * Carries the initial settings of a map view: colors, size, intervals and the counts of infos,
 * graphs, rectangles, links, widgets, details and NBNLA items, each field bound to its @NDS name.
 * Fields have no initializers, so numbers start at 0 and the colors and view name at null until
 * filled.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;

import java.awt.Color;

public class InitModel extends NdsModel {

    /**
     * Map init
     */

    @NDS(name = "BGCOLOR")
    public Color bgColor;

    @NDS(name = "BLINKCOLOR")
    public Color blinkColor;

    @NDS(name = "RECTINTERVAL")
    public int rectInterval;

    @NDS(name = "DETAILSINTERVAL")
    public int detailsInterval;

    @NDS(name = "WIDTH")
    public int width;

    @NDS(name = "CONFNAME")
    public String viewName;



    /**
     * Leds Infos
     */

    @NDS(name = "NBINFOS")
    public int nbInfos;

    @NDS(name = "GRAPHSINTERVAL")
    public int graphsInterval;

    @NDS(name = "INFOSINTERVAL")
    public int infosInterval;

    @NDS(name = "NBGRAPHS")
    public int nbGraphs;

    /**
     * Rectangle
     */

    @NDS(name = "NBRECT")
    public int nbRect;

    /**
     * Link
     */

    @NDS(name = "NBLINKS")
    public int nbLinks;

    /**
     * Map init
     */
    @NDS(name = "HEIGHT")
    public int height;

    @NDS(name = "NBWIDGETS")
    public int nbWidgets;

    @NDS(name = "NBDETAILS")
    public int nbDetails;

    @NDS(name = "NBNLA")
    public int nbNLA;
}
