/*
 * Day program record with an id and a name, each mapped to a database column by MyAnnotation and
 * to a JSON key by JsonProperty through the same constant.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DisplayDayModel extends ChangeModel {
	
	public static final String DEVICE_DAY_PROGRAM_ID = "display_day_program_id";
	public static final String DEVICE_DAY_PROGRAM_NAME = "display_day_program_name";
	
	@MyAnnotation(name=DisplayDayModel.DEVICE_DAY_PROGRAM_ID)
	protected int displayDayProgramId = -1;
	@MyAnnotation(name=DisplayDayModel.DEVICE_DAY_PROGRAM_NAME)
	protected String displayDayProgramName = "";

	
	// this is for json output
	@JsonProperty(DEVICE_DAY_PROGRAM_ID)
	public final int getDisplayDayProgramId() {
		return displayDayProgramId;
	}

	@JsonProperty(DEVICE_DAY_PROGRAM_NAME)
	public final String getDisplayDayProgramName() {
		return displayDayProgramName;
	}

	public final void setDisplayDayProgramId(int id)
	{
		this.displayDayProgramId = id;
	}

    public final void setDisplayDayProgramName(String programName)
    {
        this.displayDayProgramName = programName;
    }

}
