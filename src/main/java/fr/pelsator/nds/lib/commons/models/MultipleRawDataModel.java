/*
 * Holds an array of BasicRawDataModel records behind a plain getter and setter pair.
 */
package fr.pelsator.nds.lib.commons.models;

public class MultipleRawDataModel {
	private BasicRawDataModel[] basics;
	
	
	public BasicRawDataModel[] getBasics() {
		return basics;
	}
	public void setBasics(BasicRawDataModel[] basics) {
		this.basics = basics;
	}
}
