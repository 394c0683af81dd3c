/*
 * Holds one set of drawing style values as plain strings, with no parsing or checks: stroke and
 * fill switches, their colours, line width and dash pattern. The regex model builds one per style
 * rule from XML attributes, starting from the defaults and overriding them with the setters. It
 * returns these objects to callers by reference.
 */
package fr.pelsator.nds.lib.player.models.draw;

public class DrawParametersModel {

	private String stroke = ""; 
	private String fill = ""; 
	private String strokeColor = ""; 
	private String fillColor = ""; 
	private String lineWidth = ""; 
	private String lineDashPattern = ""; 
	
	
	/**
	 * Arguments are stored as given, nulls included. The regex model passes an empty string for
	 * any attribute missing from the XML.
	 */
	public DrawParametersModel(String defaultstroke,
							   String defaultfill,
							   String defaultstrokeColor,
							   String defaultfillColor,
							   String defaultlineWidth,
							   String defaultlineDashPattern
							  ) {
		this.stroke = defaultstroke; 
		this.fill = defaultfill; 
		this.strokeColor = defaultstrokeColor; 
		this.fillColor = defaultfillColor; 
		this.lineWidth = defaultlineWidth; 
		this.lineDashPattern = defaultlineDashPattern; 
		
	}

	public String getStroke() {
		return stroke;
	}

	public String getFill() {
		return fill;
	}

	public String getStrokeColor() {
		return strokeColor;
	}

	public String getFillColor() {
		return fillColor;
	}

	public String getLineWidth() {
		return lineWidth;
	}

	public String getLineDashPattern() {
		return lineDashPattern;
	}
	
	/**
	 * The setters let a rule's copy of the defaults be overridden one attribute at a time. Lookups
	 * return the stored instance, so a setter called later changes the style for every later match
	 * of that rule.
	 */
	public void setStroke(String stroke) {
		this.stroke = stroke;
	}

	public void setFill(String fill) {
		this.fill = fill;
	}

	public void setStrokeColor(String strokeColor) {
		this.strokeColor = strokeColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = fillColor;
	}

	public void setLineWidth(String lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineDashPattern(String lineDashPattern) {
		this.lineDashPattern = lineDashPattern;
	}
	
	
}
