/*
 * Display record holding an id, remote id, size, plan id and a mode that is stored as two booleans
 * but exchanged as text. The id, remote id, size and plan id map to database columns through
 * MyAnnotation. JSON exposes them under the same names plus the derived display_mode.
 * setDisplayMode sets both booleans together, whereas setModeView and setModePlan set one each, so
 * only setDisplayMode keeps them opposite.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DisplayModel {
	
	public static final String DISPLAY_ID = "display_id";
	public static final String DISPLAY_REMOTE_ID = "display_remote_id";
	public static final String DISPLAY_HEIGHT = "display_height";
	public static final String DISPLAY_WIDTH = "display_width";
	public static final String DISPLAY_MODE = "display_mode";
	public static final String DISPLAY_DEVICE_UUID = "display_device_uuid";
	public static final String DISPLAY_PLAN_ID = "plan_id";
	
	// object property
	@MyAnnotation(name=DISPLAY_ID)
	protected String displayId;
	@MyAnnotation(name=DISPLAY_HEIGHT)
	protected int displayHeight;
	@MyAnnotation(name=DISPLAY_WIDTH)
	protected int displayWidth;
	@MyAnnotation(name=DISPLAY_REMOTE_ID)
	protected String displayRemoteId;
	/**
	 * Defaults put the display in view mode. getDisplayMode reads only modeView.
	 */
	protected boolean modeView = true;
	protected boolean modePlan =false;
	/**
	 * Carries no MyAnnotation column name, unlike the fields around it.
	 */
	protected String wallDisplayWallUUID;
	@MyAnnotation(name=DISPLAY_PLAN_ID)
	protected String planId;

	
	// json property
	//"display_mode ==> String
	
	public DisplayModel() {
	}
	
	
    @JsonProperty(DISPLAY_ID)
    public final String getDisplayId() {
        return displayId;
    }

    @JsonProperty(DISPLAY_HEIGHT)
    public final int getDisplayHeight() {
        return displayHeight;
    }

    @JsonProperty(DISPLAY_WIDTH)
    public final int getDisplayWidth() {
        return displayWidth;
    }

    /**
     * Derived only from modeView: true gives "view" and false gives "plan". modePlan is never
     * read, so after setModeView(false) the text is "plan" even while modePlan is still false.
     */
    @JsonProperty(DISPLAY_MODE)
    public final String getDisplayMode() {
    	String sModePlan = "plan";
    	String sModeView = "view";
    	
    	if (modeView)
    		return sModeView;
    	else
    		return sModePlan;    	
    }

    @JsonProperty(DISPLAY_REMOTE_ID)
    public final String getDisplayRemoteId () {
        return displayRemoteId;
    }

    public final boolean isModeView() {
        return modeView;
    }

    public final boolean isModePlan() {
        return modePlan;
    }
    
    public final void setDisplayId (String id) {
        this.displayId = id;
    }
    
    public final void setDisplayHeight(int displayHeight) {
        this.displayHeight = displayHeight;
    }
    
    public final void setDisplayWidth(int displayWidth) {
        this.displayWidth = displayWidth;
    }

    public final void setDisplayRemoteId (String id) {
        this.displayRemoteId = id;
    }
    
    public final void setModeView(boolean value) {
        this.modeView=value;
    }

    public final void setModePlan(boolean value) {
        this.modePlan=value;
    }
    
    
    /**
     * A null mode leaves both flags unchanged. Only the exact, case-sensitive text "plan" selects
     * plan mode, and "view", "Plan" or any other text selects view mode. For example, "plan" gives
     * modeView false and modePlan true.
     */
    public final void setDisplayMode(String mode) {
    	String sModePlan = "plan";
    	
    	if (null==mode)
    		return;
    	
    	boolean bModePlan;
    	bModePlan = sModePlan.equals(mode);
    	modeView = !bModePlan;
    	modePlan = bModePlan;
    }


	public final String getWallDisplayWallUUID() {
		return wallDisplayWallUUID;
	}


	public final void setWallDisplayWallUUID(String wallDisplayWallUUID) {
		this.wallDisplayWallUUID = wallDisplayWallUUID;
	}


	@JsonProperty(DISPLAY_PLAN_ID)
	public final String getPlanId() {
		return planId;
	}


	public final void setPlanId(String planId) {
		this.planId = planId;
	}

}
