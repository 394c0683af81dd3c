/*
 * Pairs a token with a user and an expiration time for one session. Only token and expiration
 * carry the shared key tags; userModel has neither a MyAnnotation tag nor a JsonProperty name.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.LocalDateTime;

public class SessionModel {

	public static final String TOKEN = "token";
	public static final String EXPIRATION = "expiration";
	
	@MyAnnotation(name=TOKEN)
	protected String token;
	
	@MyAnnotation(name=EXPIRATION)
	protected String expiration;
	
    protected UserModel userModel;
	
	/**
	 * Leaves token, expiration and userModel all null.
	 */
	public SessionModel() {
		super();
	}

	public SessionModel(String token, UserModel userModel) {
		super();
		this.token = token;
		this.userModel = userModel;
		// Expiration is one hour after construction in local time, stored as LocalDateTime text,
		// so a session built at 10:15 expires at 11:15 with no zone recorded.
		this.expiration = LocalDateTime.now().plusHours(1).toString();
	}

	@JsonProperty(TOKEN)
	public final String getToken() {
		return token;
	}

	@JsonProperty(EXPIRATION)
	public final String getExpiration() {
		return expiration;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public final UserModel getUserModel() {
		return userModel;
	}

	public final void setUserModel(UserModel userModel) {
		this.userModel = userModel;
	}
	
}
