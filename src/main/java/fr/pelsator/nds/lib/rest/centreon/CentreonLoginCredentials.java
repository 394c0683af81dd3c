package fr.pelsator.nds.lib.rest.centreon;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("credentials") 
public class CentreonLoginCredentials {
	public String login;
	public String password;
}
