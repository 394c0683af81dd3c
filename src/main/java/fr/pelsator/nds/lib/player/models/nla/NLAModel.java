/*
 * Holds the display state of one monitored component: text, tooltip, state code, timestamps and
 * flags for downtime and acknowledgement, a notification flag, sounds and named actions. Built
 * from XML, it reads its actions from "actions" and its sounds from "sounds". The setAction*
 * methods later add or remove one action, keyed by its localised label from the resource bundle.
 * getActionModel writes the current actions back out as XML. setLogInitialized(true) replaces any
 * timestamp still at the epoch with the current time.
 */
package fr.pelsator.nds.lib.player.models.nla;

import fr.pelsator.nds.lib.annotations.SQL;
import fr.pelsator.nds.lib.languages.LanguageLoader;
import fr.pelsator.nds.lib.player.models.AbstractComponentModel;
import fr.pelsator.nds.lib.player.models.NotificationSoundsModel;
import fr.pelsator.nds.lib.player.models.rectangle.RectangleActionModel;

import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NLAModel extends AbstractComponentModel {

	private final static Logger _log = LoggerFactory.getLogger(NLAModel.class);
	
	/**
	 * The setAction* methods read their labels from this bundle, so it must be non-null before
	 * they are called.
	 */
	private ResourceBundle lang=null;
	
	private final NotificationSoundsModel soundsModel;
	/**
	 * Keyed by action name, so two actions with the same name keep only the later one.
	 */
	private final HashMap<String,RectangleActionModel> actions = new HashMap<String,RectangleActionModel>();
	
	@SQL(name="component_xml_external_id")
	private int virtualHostId;
	private boolean notified = false;
	/**
	 * The epoch, time 0, marks a timestamp as not yet set; setLogInitialized replaces it.
	 */
	private Date lastStateChange = new Date(0);
	private boolean lastDWState = false;
	private Date lastDWStateChange = new Date(0);
	private boolean lastACKState = false;
	private Date lastACKStateChange = new Date(0);
	private String lastCheckString = "";

	private boolean updated = false;
	private boolean initialized=false;
	private boolean logInitialized=false;
	
	private String originaltext="";
	private String text = "";
	private int state = 3;
	private String tooltip="";
	
	public NLAModel() {
		super();
		soundsModel = new NotificationSoundsModel(null,null);
		lang = LanguageLoader.RECTANGLEMODELACTIONS;
	}

	public NLAModel(final ResourceBundle lang) {
		super();
		soundsModel = new NotificationSoundsModel(null,null);
		this.lang = lang;
	}

	public NLAModel(final ResourceBundle lang,final Element model) {
		super();
		
		Element actions = model.getChild("actions");
		
		this.lang = lang;
		if (actions != null) {
			for (Element action: actions.getChildren("action")) {
				String name = action.getAttributeValue("name");
				String type = action.getAttributeValue("type");
				String arg = action.getAttributeValue("arg");
				// An action that fails to build is logged and skipped, so the other actions still
				// load.
				try {
					this.actions.put(name,new RectangleActionModel(name,type,arg));
				}catch(final Exception e) {
					_log.error("NlaActions",e);
				}
			}
		}

		Element sounds = model.getChild("sounds");
		if (sounds != null) {
			soundsModel = new NotificationSoundsModel(sounds.getAttributeValue("problem"),sounds.getAttributeValue("recovery"));
		}else {
			soundsModel = new NotificationSoundsModel(null,null);
		}
	}
	
	/**
	 * Tries the sound for this match, then the default problem sound, then an empty string, so the
	 * result is never null.
	 */
	public String getSoundPath(final String match) {
		String retour = soundsModel.getSounds(match);
		if (retour == null) {
			retour = getDefaultProblemSoundPath();
		}
		if (retour == null) {
			retour = "";
		}
		return retour;
	}

	public String getDefaultProblemSoundPath() {
		return soundsModel.getDefaultProblemSounds();
	}

	public String getDefaultRecoverySoundPath() {
		return soundsModel.getDefaultRecoverySounds();
	}

	public boolean isNotified() {
		return notified;
	}
	public void setNotified(boolean notified) {
		this.notified = notified;
	}

	public Date getLastStateChange() {
		return lastStateChange;
	}
	public void setLastStateChange(final Date lastStateChange) {
		this.lastStateChange = lastStateChange;
	}

	/**
	 * Rebuilds the element from the map on each call; action order follows the HashMap, not the
	 * order in which actions were added.
	 */
	public Element getActionModel() {
		Element retour = new Element("actions");
		
		for (RectangleActionModel ram:actions.values()) {
			Element action = new Element("action");
			action.setAttribute("type", ram.getType());
			action.setAttribute("name", ram.getName());
			action.setAttribute("arg", ram.getArg());
			retour.addContent(action);
		}
		
		return retour;
	}
	
	/**
	 * Adding under an existing label replaces that action, and removing an absent label does
	 * nothing. If construction fails, the error is logged and nothing is stored.
	 */
	private void setAction(final boolean active,final String type,final String text,final String arg) {
		if (active) {
			try {
				actions.put(text,new RectangleActionModel(text,type,arg));
			} catch (final Exception e) {
				_log.error("NlaActions",e);
			}
		}else {
			actions.remove(text);
		}
	}

	public void setActionAcknowledge(final boolean active,final String uuid){
		// The localised label is the map key, so a removal must use the same bundle that added the
		// action.
		final String text = lang.getString("text_acknowledge");
		setAction(active, "acknowledge", text, uuid);
	}
	
	public void setActionDowntime(final boolean active,final String uuid){
		final String text = lang.getString("text_downtime");
		setAction(active, "downtime", text, uuid);
	}
	
	public void setActionPreparedDowntime(final boolean active,final String uuid){
		final String text = lang.getString("text_preparedDowntime");
		setAction(active, "preparedDowntime", text, uuid);
	}
	
	public void setActionDisableDowntime(final boolean active,final String uuid){
		final String text = lang.getString("text_deleteDowntime");
		setAction(active, "deleteDowntime", text, uuid);
	}

	public void setActionDetail(final boolean active){
		final String text = lang.getString("text_detail");
		// The detail action carries an empty argument, unlike the others, which take a uuid.
		setAction(active, "detail", text, "");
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

	public void setLogInitialized(final boolean logInitialized) {
		if (logInitialized) {// replace still unset (epoch) dates with now
			Date def = new Date();
			Date ref = new Date(0);
			
			// equals compares milliseconds, so only dates still exactly at 0 are replaced; calling
			// with false leaves every date unchanged.
			if (getLastStateChange().equals(ref)) {
				setLastStateChange(def);
			}
			if (getLastACKStateChange().equals(ref)) {
				setLastACKStateChange(def);
			}
			if (getLastDWStateChange().equals(ref)) {
				setLastDWStateChange(def);
			}
		}
		this.logInitialized = logInitialized;
	}

	/**
	 * Options are ignored; this model takes its settings only from its constructors and setters.
	 */
	@Override
	public void setOptions(Element options) {	
	}

	public Date getLastDWStateChange() {
		return lastDWStateChange;
	}

	public void setLastDWStateChange(Date lastDWStateChange) {
		this.lastDWStateChange = lastDWStateChange;
	}

	public Date getLastACKStateChange() {
		return lastACKStateChange;
	}

	public void setLastACKStateChange(Date lastACKStateChange) {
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

	@Override
	public String getOriginaltext() {
		return originaltext;
	}

	@Override
	public void setOriginaltext(String originaltext) {
		this.originaltext = originaltext;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getTooltip() {
		return tooltip;
	}

	public void setTooltip(String tooltip) {
		this.tooltip = tooltip;
	}

	public String getLastCheckString() {
		return lastCheckString;
	}

	public void setLastCheckString(final String lastCheckString) {
		this.lastCheckString = lastCheckString;
	}

	
	
}
