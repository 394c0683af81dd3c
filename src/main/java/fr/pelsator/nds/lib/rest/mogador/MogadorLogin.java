package fr.pelsator.nds.lib.rest.mogador;

public class MogadorLogin {

	public String login;
	public String password;
}
