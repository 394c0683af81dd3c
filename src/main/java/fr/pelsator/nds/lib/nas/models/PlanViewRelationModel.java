/*
 * Ties a plan to a view and a sub-plan by id, all three starting empty and serialised as plan_id,
 * view_id and sub_plan_id. The constants keep a PLAN_LINK prefix and have the same values as in
 * PlanLinkModel, which adds an element id on top of these three.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlanViewRelationModel {
	
	public static final String PLAN_PLAN_ID = "plan_id";
	public static final String PLAN_LINK_VIEW_ID = "view_id";
	public static final String PLAN_LINK_SUB_PLAN_ID = "sub_plan_id";
	
	
	@MyAnnotation(name = PLAN_PLAN_ID)
	protected String planId = "";
	
	@MyAnnotation(name = PLAN_LINK_VIEW_ID)
	protected String viewId = "";
	
	@MyAnnotation(name = PLAN_LINK_SUB_PLAN_ID)
	protected String subPlanId = "";
	
	
	@JsonProperty(PLAN_PLAN_ID)
	public final String getPlanId() {
		return planId;
	}

	@JsonProperty(PLAN_LINK_SUB_PLAN_ID)
	public final String getSubPlanId() {
        return subPlanId;
    }
	
	@JsonProperty(PLAN_LINK_VIEW_ID)
	public final String getViewId() {
        return viewId;
    }
	
    public final void setPlanId(String sPlanId) {
        planId = sPlanId;
    }

    public final void setSubPlanId(String sSubPlanId) {
         subPlanId = sSubPlanId;
    }
    
    public final void setViewId(String sViewId) {
    	viewId = sViewId;
   }

}
