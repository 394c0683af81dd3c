package fr.pelsator.nds.ncas.session;

import java.io.Serializable;

/**
 * One scheduled generic collector, stored in ConfigurationModel.getGenericCollectors() under its
 * name. Each job type has its own subclass holding what the job needs.
 */
public abstract class AbstractGenericCollectorConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum GCOLLECTORJOBTYPE {
		SQLQuesryJob
	}

	public enum GCOLLECTORTRIGGER {
		cronly
	}

	private String name = "";
	private String description = "";
	private GCOLLECTORJOBTYPE type;
	private GCOLLECTORTRIGGER trigger;
	private String cronExpression = "";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public GCOLLECTORJOBTYPE getType() {
		return type;
	}

	public void setType(GCOLLECTORJOBTYPE type) {
		this.type = type;
	}

	public GCOLLECTORTRIGGER getTrigger() {
		return trigger;
	}

	public void setTrigger(GCOLLECTORTRIGGER trigger) {
		this.trigger = trigger;
	}

	public String getCronExpression() {
		return cronExpression;
	}

	public void setCronExpression(String cronExpression) {
		this.cronExpression = cronExpression;
	}
}
