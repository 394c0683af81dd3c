package fr.pelsator.nds.lib.predictif.models.mogador;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A platform (channel) of the exposure service; its key is the channelKey of the exposure query.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MogadorPlatform {

	public Integer key;
	public String name;

	public void print() {
		System.out.println(key + " = " + name);
	}
}
