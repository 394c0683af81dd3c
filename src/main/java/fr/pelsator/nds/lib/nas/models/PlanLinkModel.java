/*
 * Links a plan to one of its elements, a view and a sub-plan, each given as an id string that
 * starts empty. Fields and getters share the key constants. plan_id, view_id and sub_plan_id have
 * the same values as in PlanViewRelationModel, so matching keys line up between the two.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlanLinkModel {
	
	public static final String PLAN_PLAN_ID = "plan_id";
	/**
	 * element_id is the one key this class has beyond PlanViewRelationModel.
	 */
	public static final String PLAN_LINK_ELEMENT_ID = "element_id";
	public static final String PLAN_LINK_VIEW_ID = "view_id";
	public static final String PLAN_LINK_SUB_PLAN_ID = "sub_plan_id";
	
	
	@MyAnnotation(name = PLAN_PLAN_ID)
	protected String planId = "";
	
	@MyAnnotation(name = PLAN_LINK_SUB_PLAN_ID)
	protected String subPlanId = "";
	
	@MyAnnotation(name = PLAN_LINK_ELEMENT_ID)
	protected String elementId = "";
	
	@MyAnnotation(name = PLAN_LINK_VIEW_ID)
	protected String viewId = "";
	
	
	@JsonProperty(PLAN_PLAN_ID)
	public final String getPlanId() {
		return planId;
	}

	@JsonProperty(PLAN_LINK_SUB_PLAN_ID)
	public final String getSubPlanId() {
        return subPlanId;
    }
	
	@JsonProperty(PLAN_LINK_ELEMENT_ID)
	public final String getElementId() {
        return elementId;
    }
	
	@JsonProperty(PLAN_LINK_VIEW_ID)
	public final String getViewId() {
        return viewId;
    }
	
    /**
     * Setters store their argument unchanged, so a null can replace the empty default.
     */
    public final void setPlanId(String sPlanId) {
        planId = sPlanId;
    }

    public final void setSubPlanId(String sSubPlanId) {
         subPlanId = sSubPlanId;
    }
    
    public final void setElementId(String sElementId) {
         elementId = sElementId;
    }
    
    public final void setViewId(String sViewId) {
    	viewId = sViewId;
   }

}
