/*
 * Pairs two element ids as one relation, serialised under element1 and element2 through the field
 * tags and getter annotations. Both ids start null, and the setters store their argument
 * unchanged.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupRelation {
	
	public static final String ELEMENT1 = "element1";
	public static final String ELEMENT2 = "element2";
	
	@MyAnnotation(name = ELEMENT1)
	protected String elementId1;
	
	@MyAnnotation(name = ELEMENT2)
	protected String elementId2;
	
	@JsonProperty(ELEMENT1)
	public final String getElementId1() {
		return elementId1;
	}

	@JsonProperty(ELEMENT2)
	public final String getElementId2() {
        return elementId2;
    }
	
    public final void setElementId1(String sElementId1) {
        elementId1 = sElementId1;
    }

    public final void setElementId2(String sElementId2) {
         elementId2 = sElementId2;
    }
	
}
