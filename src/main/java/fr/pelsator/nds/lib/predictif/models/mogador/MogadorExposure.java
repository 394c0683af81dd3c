package fr.pelsator.nds.lib.predictif.models.mogador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One exposure of a program on a platform, between start and end (UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MogadorExposure {

	public Integer key;
	public Integer platform;
	public String title;
	public String start;
	public String end;

	public void print() {
		System.out.println(start + " - " + end + " [" + platform + "] " + title);
	}
}
