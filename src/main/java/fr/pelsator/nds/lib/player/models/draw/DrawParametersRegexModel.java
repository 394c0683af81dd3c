/*
 * Maps regular expressions to drawing styles read from a parameters XML element, with a default
 * style for text that matches no rule. The XML constructor reads the default attributes first,
 * then one child per rule. Each rule starts as a copy of those defaults with its own attributes on
 * top, and the lookup walks the rules and returns the first matching style. The no-argument
 * constructor leaves no rules and a null default, so lookups on such an instance return null.
 */
package fr.pelsator.nds.lib.player.models.draw;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom2.Element;

/**
 * 
 * @desc classe de liaison entre des elements regex et des parametres de style      
 * 
 */
public class DrawParametersRegexModel {

	
	
	/**
	 * Keys are the regex attribute texts, so a repeated regex keeps only the last child's style. A
	 * child without a regex attribute makes put throw, since ConcurrentHashMap rejects null keys.
	 */
	private final ConcurrentMap<String, DrawParametersModel> drawRegex = new ConcurrentHashMap<String, DrawParametersModel>();
	
	private DrawParametersModel defaultDpm;
	
	/**
	 * This stays empty unless the element has a regex-field attribute. It is only stored here and
	 * nothing in this class reads it.
	 */
	private String regexField = "";
	
	public DrawParametersRegexModel() {
		
	}
	
	public DrawParametersRegexModel(Element e) {
					
			
			//recuperation des valeurs par defaut de style
			String defaultstroke = ""; 
			String defaultfill = ""; 
			String defaultstrokeColor = ""; 
			String defaultfillColor = ""; 
			String defaultlineWidth = ""; 
			String defaultlineDashPattern = "";
			
			if(e.getAttributeValue("stroke") != null)
				defaultstroke = e.getAttributeValue("stroke");
		    if(e.getAttributeValue("fill") != null)
		    	defaultfill = e.getAttributeValue("fill");
		    if(e.getAttributeValue("strokeColor") != null)
		    	defaultstrokeColor = e.getAttributeValue("strokeColor");
		    if(e.getAttributeValue("fillColor") != null)
		    	defaultfillColor = e.getAttributeValue("fillColor");
		    if(e.getAttributeValue("lineWidth") != null)
		    	defaultlineWidth = e.getAttributeValue("lineWidth");
		    if(e.getAttributeValue("lineDashPattern") != null)
		    	defaultlineDashPattern = e.getAttributeValue("lineDashPattern");
			
			this.defaultDpm = new DrawParametersModel(defaultstroke, 
													    	   defaultfill, 
													    	   defaultstrokeColor, 
													           defaultfillColor,  
													           defaultlineWidth,
													           defaultlineDashPattern
													      	);
			
			if(e.getAttributeValue("regex-field") != null)
				this.setRegexField(e.getAttributeValue("regex-field"));
			
			//parcours des enfants de l'element pour associer 
			//les regex aux parametres de style
			for(Element r: e.getChildren()){
				
				// Children with any other name are skipped. Each rule gets its own model, so its
				// overrides do not leak into the defaults or into other rules.
				if(r.getName().equals("regex")){
					DrawParametersModel dm = new DrawParametersModel(defaultstroke, 
														    	    defaultfill, 
														    	    defaultstrokeColor, 
														    	    defaultfillColor,  
														    	    defaultlineWidth,
														    	    defaultlineDashPattern
														      );
					// The model is stored before its overrides are applied. This works because the
					// map holds the same object that the following setters change.
					this.drawRegex.put(r.getAttributeValue("regex"),dm);
					if(r.getAttributeValue("stroke") != null)
						dm.setStroke(r.getAttributeValue("stroke"));
				    if(r.getAttributeValue("fill") != null)
				    	dm.setFill(r.getAttributeValue("fill"));
				    if(r.getAttributeValue("strokeColor") != null)
				    	dm.setStrokeColor(r.getAttributeValue("strokeColor"));
				    if(r.getAttributeValue("fillColor") != null)
				    	dm.setFillColor(r.getAttributeValue("fillColor"));
				    if(r.getAttributeValue("lineWidth") != null)
				    	dm.setLineWidth(r.getAttributeValue("lineWidth"));
				    if(r.getAttributeValue("lineDashPattern") != null)
				    	dm.setLineDashPattern(r.getAttributeValue("lineDashPattern"));						   
				}
			}
						
	}
	
	/**
	 * A ConcurrentHashMap does not iterate its keys in insertion order, so when several regexes
	 * match, the XML order does not decide which style wins. String.matches needs the whole text
	 * to match: with the key srv.* the text srv01 matches, but my-srv01 does not. A null match
	 * throws once any rule exists, and an invalid regex throws PatternSyntaxException here at
	 * lookup rather than at load.
	 */
	public DrawParametersModel getDrawParametersModel(String match){
		
		 for(String r : this.drawRegex.keySet()){
	    	
			 if( match.matches(r)){
	    		if(this.drawRegex.get(r) != null){
	    			return this.drawRegex.get(r);
	    		}
	    			
	    	}
		 }
		
		// Reached when nothing matches or there are no rules; it is null for an instance built
		// without XML.
		return this.defaultDpm;
	}
		
	/**
	 * Builds a new fixed style on each call, independent of the XML: stroke on, fill off, line
	 * width 1f and dash pattern 1-0.
	 */
	public DrawParametersModel getNotAssociatedDrawParametersModel(){
		DrawParametersModel dpm = new DrawParametersModel("true","false","#FFFFFFFF","#00000000","1f","1-0");
		return dpm;
	}

	public String getRegexField() {
		return regexField;
	}

	public void setRegexField(String regexField) {
		this.regexField = regexField;
	}
}
