/*
 * Range, 0 to 100 by default, with hex color strings and a dashed flag as text.
 */
package fr.pelsator.nds.lib.player.models;

public class LinkColorRangeModel {
    public int start = 0;
    public int end = 100;
    public String arrowColor = "#000000";
    public String borderColor = "#4B4B4B";
    public String textColor = "#4B4B4B";
    public String dashed = "false";
}
