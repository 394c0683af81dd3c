/*
 * Holds a user's identity, login data, admin flags and group, plus a session token and a cached
 * display name. Keyed fields map through MyAnnotation and JsonProperty as in the other models.
 * isAdminGroup reuses GroupModel's group_is_admin key, so a user record can carry its group's
 * flag. The super-user flag, the cached name and the token carry no key tag, and getUserName
 * builds the name once from the first and last names and keeps it.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class UserModel {
	
	public static final String USER_ID = "user_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String USER_LOGIN = "login";
	public static final String USER_PASS = "password";
	public static final String IS_ADMIN = "is_admin";
	public static final String GROUP_GROUP_ID = "group_group_id";
	
	
	@MyAnnotation(name = USER_ID)
	protected int userId = -1;
	
	@MyAnnotation(name = FIRST_NAME)
	protected String firstName;
	
	@MyAnnotation(name = LAST_NAME)
	protected String lastName;
	
	@MyAnnotation(name = USER_LOGIN)
	protected String login;
	
	@MyAnnotation(name = USER_PASS)
	protected String password;
	
	@MyAnnotation(name = IS_ADMIN)
	protected boolean isAdmin;
	
	@MyAnnotation(name = GROUP_GROUP_ID)
	protected String groupId;
	
	@MyAnnotation(name = GroupModel.GROUP_IS_ADMIN)
	protected boolean isAdminGroup;
	
	/**
	 * These three have no MyAnnotation tag; m_sUserName is filled only by getUserName.
	 */
	private boolean m_bIsSuperUser;
	private String m_sUserName="";
	private String token = "";

	
	@JsonProperty(USER_ID)
	public final int getUserId() {
		return userId;
	}

	@JsonProperty(FIRST_NAME)
	public final String getFirstName() {
        return firstName;
    }

	@JsonProperty(LAST_NAME)
    public final String getLastName() {
        return lastName;
    }

	@JsonProperty(USER_LOGIN)
    public final String getLogin() {
        return login;
    }

	@JsonProperty(USER_PASS)
    public final String getPassword() {
        return password;
    }

	@JsonProperty(IS_ADMIN)
    public final boolean isAdmin() {
        return isAdmin;
    }
	
	public boolean isSuperUser() {
        return m_bIsSuperUser;
    }
	
	@JsonProperty(GROUP_GROUP_ID)
    public final String getGroupId() {
        return groupId;
    }
	
    public final void setUserId(int userId) {
        this.userId = userId;
    }

    public final void setFirstName(String firstname) {
         this.firstName = firstname;
    }
    
    public final void setLastName(String lastname) {
         this.lastName = lastname;
    }
    
    public final void setLogin(String login) {
         this.login = login;
    }
    
    public final void setPassword(String password) {
         this.password = password;
    }
	
    /**
     * Sets the user's own flag; the group's flag is set separately through setIsAdminGroup.
     */
    public final void setIsAdmin(boolean isAdmin) {
         this.isAdmin = isAdmin;
    }     
    
    @JsonProperty(GroupModel.GROUP_IS_ADMIN)
    public boolean isAdminGroup() {
        return isAdminGroup;
    }
    
    public final void setGroupId(String groupId) {
        this.groupId = groupId;
    }
    
    public final void setIsAdminGroup(boolean isAdminGroup) {
        this.isAdminGroup = isAdminGroup;
    }
	
    public void setIsSuperUser(boolean bIsSuperUser) {
    	m_bIsSuperUser = bIsSuperUser;
    }
    
    public final String getUserName() {
        // The empty check is the cache test: once built, the name is not rebuilt, so later
        // setFirstName or setLastName calls do not change it.
        if (m_sUserName.isEmpty()) {
            StringBuilder users_name=new StringBuilder();
            
            // A null part is appended as the text null, so first name "Jo" with a null last name
            // gives "Jo null".
            users_name.append(this.getFirstName());
            users_name.append(' ');
            users_name.append(this.getLastName());
            m_sUserName=users_name.toString();
        }
		return m_sUserName;
    }

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
    
}
