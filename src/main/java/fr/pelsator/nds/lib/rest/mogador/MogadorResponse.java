package fr.pelsator.nds.lib.rest.mogador;

public class MogadorResponse {

	public String status;
	public String message;
	
	public void print() {
		System.out.println(status + " = " + message);
	}
}
