/*
 * Describes one topology entry by id, controller, action and description, all strings that start
 * null. Unlike the other models its getters are not final, so a subclass may override what Jackson
 * reads, while the setters stay final. Each field and its getter share one key constant.
 */
package fr.pelsator.nds.lib.nas.models;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TopologyModel {

	public static final String TOPOLOGY_ID = "topology_id";
	public static final String TOPOLOGY_CONTROLLER = "topology_controller";
	public static final String TOPOLOGY_ACTION = "topology_action";
	public static final String TOPOLOGY_DESCRIPTION = "topology_description";
	
	@MyAnnotation(name=TOPOLOGY_ID)
	protected String id;
	
	@MyAnnotation(name=TOPOLOGY_CONTROLLER)
	protected String controller;
	
	@MyAnnotation(name=TOPOLOGY_ACTION)
	protected String action;
	
	@MyAnnotation(name=TOPOLOGY_DESCRIPTION)
	protected String description;
	
	@JsonProperty(TOPOLOGY_ID)
	public String getId() {
		return this.id;
	}

	/**
	 * Setters store the value as given, with no trimming or check.
	 */
	public final void setId(String sId) {
		this.id = sId;
	}

	@JsonProperty(TOPOLOGY_CONTROLLER)
	public String getController() {
		return this.controller;
	}

	public final void setController(String sController) {
		this.controller = sController;
	}
	
	@JsonProperty(TOPOLOGY_ACTION)
	public String getAction() {
		return this.action;
	}

	public final void setAction(String sAction) {
		this.action = sAction;
	}
	
	@JsonProperty(TOPOLOGY_DESCRIPTION)
	public String getDescription() {
		return this.description;
	}

	public final void setDescription(String sDescription) {
		this.description = sDescription;
	}

}
