/*
 * Holds a plan's id, name and home view id, plus a super-plan marker, serialised under the plan_
 * keys. The marker is an int rather than a boolean: Jackson writes the raw number through
 * getIsSuperPlan, while isIsSuperPlan reports it as a boolean.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PlanDataModel {
	
	public static final String PLAN_ID = "plan_id";
	public static final String PLAN_NAME = "plan_name";
	public static final String PLAN_IS_SUPER_PLAN = "plan_is_superplan";
	public static final String PLAN_HOME_VIEW_ID = "plan_home_view_id";
	
	
	@MyAnnotation(name = PLAN_ID)
	protected String planId = "";
	
	@MyAnnotation(name = PLAN_NAME)
	protected String planName = "";
	
	@MyAnnotation(name = PLAN_HOME_VIEW_ID)
	protected String viewIdHome = "";
	
	/**
	 * Starts at 0, which isIsSuperPlan reads as false.
	 */
	@MyAnnotation(name = PLAN_IS_SUPER_PLAN)
	protected int isSuperPlan;
	
	@JsonProperty(PLAN_ID)
	public final String getPlanId() {
		return planId;
	}

	@JsonProperty(PLAN_NAME)
	public final String getPlanName() {
        return planName;
    }
	
	@JsonProperty(PLAN_HOME_VIEW_ID)
	public final String getViewIdHome() {
        return viewIdHome;
    }
	
	@JsonProperty(PLAN_IS_SUPER_PLAN)
	public final int getIsSuperPlan() {
        return isSuperPlan;
    }
	
    public final void setPlanId(String sPlanId) {
        planId = sPlanId;
    }

    public final void setPlanName(String sPlanName) {
         planName = sPlanName;
    }
    
    public final void setViewIdHome(String sViewIdHome) {
         viewIdHome = sViewIdHome;
    }
    
    public final void setIsSuperPlan(int iIsSuperPlan) {
    	isSuperPlan = iIsSuperPlan;
   }
    
    public boolean isIsSuperPlan() {
        // Only the value 1 counts as a super plan; 0, 2 and -1 all give false.
        return isSuperPlan == 1;
    }

}
