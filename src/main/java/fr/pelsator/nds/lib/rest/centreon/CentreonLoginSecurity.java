package fr.pelsator.nds.lib.rest.centreon;

import com.fasterxml.jackson.annotation.JsonRootName;

@JsonRootName("security") 
public class CentreonLoginSecurity {
	public CentreonLoginCredentials credentials = new CentreonLoginCredentials();
	public String token;
}
