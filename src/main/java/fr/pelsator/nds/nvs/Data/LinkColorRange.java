/*
 * Mutable holder for the arrow, border and text colors and the dash flag of one start-to-end
 * range.
 */
package fr.pelsator.nds.nvs.Data;

public class LinkColorRange{
	public int start=0;
	public int end=100;
	public String arrowColor="#000000";
	public String borderColor="#4B4B4B";
	public String textColor="#4B4B4B";
	public String dashed="false";
}
