/*
 * Pairs a path with a byte array for one piece of data, mapped to data_path and data_byte. The
 * array is stored and returned by reference, so callers share it with the model.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ModelData {
	
	public static final String DATA_PATH = "data_path";
	public static final String DATA_BYTE = "data_byte";
	
	@MyAnnotation(name = DATA_PATH)
	protected String dataPath = "";
	
	@MyAnnotation(name = DATA_BYTE)
	protected byte[] dataByte;
	
	@JsonProperty(DATA_PATH)
	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String image_Path) {
		this.dataPath = image_Path;
	}
	
	@JsonProperty(DATA_BYTE)
	public byte[] getDataByte() {
		return dataByte;
	}

	public void setDataByte(byte[] image_Byte) {
		this.dataByte = image_Byte;
	}

}
