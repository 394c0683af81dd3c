/*
 * Holds one group's id, name and admin flag. Each field is tagged with the same key string for
 * MyAnnotation, and its getter with that key for Jackson, so both mappings share one set of
 * constants. The setters store their argument unchanged; groupName starts empty and groupId starts
 * null.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GroupModel {
	
	public static final String GROUP_ID = "group_id";
	public static final String GROUP_NAME = "group_name";
	public static final String GROUP_IS_ADMIN = "group_is_admin";
	public static final String GROUP_OBJECT_RELATION_DATA_UUID = "data_uid";
	
	@MyAnnotation(name = GROUP_ID)
	protected String groupId;
	
	@MyAnnotation(name = GROUP_NAME)
	protected String groupName = "";
	
	@MyAnnotation(name = GROUP_IS_ADMIN)
	protected boolean isAdmin;
	
	@JsonProperty(GROUP_ID)
	public final String getGroupId() {
		return groupId;
	}

	@JsonProperty(GROUP_NAME)
	public final String getGroupName() {
        return groupName;
    }

	@JsonProperty(GROUP_IS_ADMIN)
	public final boolean IsAdmin() {
		return isAdmin;
    }
	
    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public final void setGroupName(String groupName) {
         this.groupName = groupName;
    }
    
    public final void setIsAdmin(boolean isAdmin) {
         this.isAdmin = isAdmin;
    }
	
}
