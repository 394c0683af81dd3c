package fr.pelsator.nds.lib.player.models.draw;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.jdom2.Element;

//classe de definition de l'affichage d'un 
//element sur une ligne
public class DrawModel {
	
	//definition des parametres d'affichage en fonction des regex
	private final DrawParametersRegexModel parametersModel;
	
	//indique que l'item a ete notifie
	private boolean notified = false;
	
	//date de derniere mise a jour de l'etat
	private ZonedDateTime lastStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
	
	//dernier etat downtime connu de l'element
	private boolean lastDWState = false;
	
	//date de derniere mise a jour du status downtime
	private ZonedDateTime lastDWStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
	
	//dernier etat d'acquittement connu de l'element
	private boolean lastACKState = false;
	
	//date de derniere mise a jour du status acknowledged
	private ZonedDateTime lastACKStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
		
	//memorise la derniere valeur connue de l'element
	private float lastElementValue = 0;
	
	//indique si l'element a ete mis a jour
	private boolean updated = false;
	
	//indique si l'item est initialisé
	private boolean initialized = false;
	
	//indique si les dates de changement d'etat de l'item sont initialisees
	private boolean logInitialized = false;
	
	//valeur de l'element au format texte 
	private String text = "";
	
	//texte d'origine de l'element
	private String originaltext = "";

	/**
	 * Empty regex model whose default style is null, so style lookups that match nothing return
	 * null.
	 */
	public DrawModel() {
		this.parametersModel = new DrawParametersRegexModel();
	}

	
	/**
	 * Only the "parameters" child is read; without it this falls back to the same empty model as
	 * the no-arg constructor, with a null default style.
	 */
	public DrawModel(Element model) {
		
		Element parameters = model.getChild("parameters");
		if(parameters != null)
			this.parametersModel = new DrawParametersRegexModel(parameters);
		else
			this.parametersModel = new DrawParametersRegexModel();
	}


	public boolean isNotified() {
		return notified;
	}


	public void setNotified(boolean notified) {
		this.notified = notified;
	}


	public ZonedDateTime getLastStateChange() {
		return lastStateChange;
	}


	public void setLastStateChange(ZonedDateTime lastStateChange) {
		this.lastStateChange = lastStateChange;
	}


	public boolean isInitialized() {
		return initialized;
	}


	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	public boolean isLogInitialized() {
		return logInitialized;
	}


	/**
	 * Setting true replaces any change date still at the epoch default with the current time;
	 * setting false only clears the flag and leaves the dates as they are.
	 */
	public void setLogInitialized(boolean logInitialized) {
		if(logInitialized){
			//les dates encore a l'epoch sont remplacees par la date courante
			ZonedDateTime def = ZonedDateTime.now();
			// Built the same way as the field defaults. ZonedDateTime.equals also compares the
			// zone, so a date at the epoch in another zone is not replaced.
			ZonedDateTime ref = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
			
			
			// Each date is checked on its own, so one already set keeps its value while the others
			// are filled in.
			if(this.getLastStateChange().equals(ref))
				this.setLastStateChange(def);
			if(this.getLastACKStateChange().equals(ref))
				this.setLastACKStateChange(def);
			if(this.getLastDWStateChange().equals(ref))
				this.setLastDWStateChange(def);
			
		}	
		this.logInitialized = logInitialized;
	}


	public ZonedDateTime getLastDWStateChange() {
		return lastDWStateChange;
	}


	public void setLastDWStateChange(ZonedDateTime lastDWStateChange) {
		this.lastDWStateChange = lastDWStateChange;
	}


	public ZonedDateTime getLastACKStateChange() {
		return lastACKStateChange;
	}


	public void setLastACKStateChange(ZonedDateTime lastACKStateChange) {
		this.lastACKStateChange = lastACKStateChange;
	}


	public boolean isUpdated() {
		return updated;
	}


	public void setUpdated(boolean updated) {
		this.updated = updated;
	}


	public boolean isLastDWState() {
		return lastDWState;
	}


	public void setLastDWState(boolean lastDWState) {
		this.lastDWState = lastDWState;
	}


	public boolean isLastACKState() {
		return lastACKState;
	}


	public void setLastACKState(boolean lastACKState) {
		this.lastACKState = lastACKState;
	}

	public String getText() {
		return text;
	}


	public void setText(String text) {
		this.text = text;
	}


	public String getOriginaltext() {
		return originaltext;
	}


	public void setOriginaltext(String originalText) {
		this.originaltext = originalText;
	}


	public float getLastElementValue() {
		return lastElementValue;
	}


	public void setLastElementValue(float lastElementValue) {
		this.lastElementValue = lastElementValue;
	}



	public DrawParametersRegexModel getParametersModel() {
		return parametersModel;
	}
	
		
}
