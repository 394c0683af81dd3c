package fr.pelsator.nds.lib.rest.mogador;

public class MogadorLoginResponse {

	public String status;
	public String token;
	public Boolean should_set_totp;
}
