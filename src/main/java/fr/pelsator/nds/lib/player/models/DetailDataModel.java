/*
 * Detail data returned to the player for one element: its name, description, uid, acknowledgement,
 * info, total time, state and SLA reaction/execution values. Every field is kept as a String, so
 * each can be written straight into a "detail" XML element by getXml under the same attribute
 * names as its @NDS key. Defaults are "" for the descriptive fields, "n/a" for SLA dates and
 * texts, and "-1" for SLA progress values. setOptions reads nothing, so instances are filled only
 * through the setters.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;

import org.jdom2.Element;

/**
 * Data details model for detail response to player.
 */
public class DetailDataModel extends AbstractComponentModel {
	@NDS(name = "DETAILSNAME")
	private String name = "";
	@NDS(name = "DETAILSDESCRIPTION")
	private String description = "";
	@NDS(name = "DETAILSMOREDESCRIPTION")
	private String moredescription = ""; // not use yet
	@NDS(name = "uid")
	private String elementUID = "";
	/**
	 * Stored as the text "false" or "true" rather than a boolean, so it can be written directly as
	 * an XML attribute value.
	 */
	@NDS(name = "DETAILSACKNOWLEDGED")
	private String acknownledged = "false"; // string for xml response !
	@NDS(name = "DETAILSINFO")
	private String info = "";
	@NDS(name = "DETAILSTOTALTIME")
	private String time = "";
	@NDS(name = "DETAILSSTATE")
	private String state = "";
	/** sla */
	@NDS(name = "SLA_REACTIONDATE")
	private String slaReactionDate = "n/a";
	@NDS(name = "SLA_REACTIONTEXT")
	private String slaReactionText = "n/a";
	@NDS(name = "SLA_REACTIONPROGRESS")
	private String slaReactionProgress = "-1";
	@NDS(name = "SLA_EXECUTIONDATE")
	private String slaExecutionDate = "n/a";
	@NDS(name = "SLA_EXECUTIONTEXT")
	private String slaExecutionText = "n/a";
	@NDS(name = "SLA_EXECUTIONCOMMENT")
	private String slaExecutionComment = "n/a";
	@NDS(name = "SLA_EXECUTIONPROGRESS")
	private String slaExecutionProgress = "-1";
	
	public Element getXml() {
		Element detail = new Element("detail");
		detail.setAttribute("DETAILSNAME", name);
		detail.setAttribute("DETAILSDESCRIPTION", description);
		detail.setAttribute("uid", elementUID);
		detail.setAttribute("DETAILSACKNOWLEDGED", acknownledged);
		detail.setAttribute("DETAILSINFO", info);
		detail.setAttribute("DETAILSTOTALTIME", time);
		detail.setAttribute("SLA_REACTIONDATE", slaReactionDate);
		detail.setAttribute("SLA_REACTIONTEXT", slaReactionText);
		detail.setAttribute("SLA_EXECUTIONDATE", slaExecutionDate);
		detail.setAttribute("SLA_EXECUTIONTEXT", slaExecutionText);
		detail.setAttribute("SLA_EXECUTIONCOMMENT", slaExecutionComment);
		detail.setAttribute("SLA_REACTIONPROGRESS", slaReactionProgress);
		detail.setAttribute("SLA_EXECUTIONPROGRESS", slaExecutionProgress);
		detail.setAttribute("DETAILSSTATE", state);
		
		return detail;
	}
	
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
	public String getElementUID() {
		return elementUID;
	}
	public void setElementUID(String elementUID) {
		this.elementUID = elementUID;
	}
	public String getAcknownledged() {
		return acknownledged;
	}
	public void setAcknownledged(String acknownledged) {
		this.acknownledged = acknownledged;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getState() {
		return state;
	}
	public void setState(String state) {
		this.state = state;
	}
	public String getSlaReactionDate() {
		return slaReactionDate;
	}
	public void setSlaReactionDate(String slaReactionDate) {
		this.slaReactionDate = slaReactionDate;
	}
	public String getSlaReactionText() {
		return slaReactionText;
	}
	public void setSlaReactionText(String slaReactionText) {
		this.slaReactionText = slaReactionText;
	}
	public String getSlaReactionProgress() {
		return slaReactionProgress;
	}
	public void setSlaReactionProgress(String slaReactionProgress) {
		this.slaReactionProgress = slaReactionProgress;
	}
	public String getSlaExecutionDate() {
		return slaExecutionDate;
	}
	public void setSlaExecutionDate(String slaExecutionDate) {
		this.slaExecutionDate = slaExecutionDate;
	}
	public String getSlaExecutionText() {
		return slaExecutionText;
	}
	public void setSlaExecutionText(String slaExecutionText) {
		this.slaExecutionText = slaExecutionText;
	}
	public String getSlaExecutionComment() {
		return slaExecutionComment;
	}
	public void setSlaExecutionComment(String slaExecutionComment) {
		this.slaExecutionComment = slaExecutionComment;
	}
	public String getSlaExecutionProgress() {
		return slaExecutionProgress;
	}
	public void setSlaExecutionProgress(String slaExecutionProgress) {
		this.slaExecutionProgress = slaExecutionProgress;
	}
	/**
	 * Detail data takes no options from an XML element, so this does nothing.
	 */
	@Override
	public void setOptions(Element options) {
	}
}
