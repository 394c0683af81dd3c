package fr.pelsator.nds.lib.rest.centreon;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class CentreonLogin {

	@JsonIgnore
	public Object contact;
	public CentreonLoginSecurity security  = new CentreonLoginSecurity();
	
}
