/*
 * Models a rectangle component's display and alert state: which image, color treatment and sound
 * to use for a given label, which actions it offers, and the last known maintenance and
 * acknowledgement states with their change times. Configuration arrives as a JDOM element through
 * setOptions, which builds the image, action and sound models. The actions map is keyed by label,
 * and setAction and the setActionX helpers add or remove entries using labels taken from the
 * language bundle. toXml goes the other way, writing each @NDS field of a supported type found
 * across the class hierarchy, plus a FONT attribute.
 */
package fr.pelsator.nds.lib.player.models.rectangle;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;
import fr.pelsator.nds.lib.languages.LanguageLoader;
import fr.pelsator.nds.lib.player.models.AbstractComponentModel;
import fr.pelsator.nds.lib.player.models.ActionsModels.ActionModel;
import fr.pelsator.nds.lib.player.models.DetailDataModel;
import fr.pelsator.nds.lib.player.models.NotificationSoundsModel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.ResourceBundle;
import java.util.UUID;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RectangleModel extends AbstractComponentModel {
    protected static final Logger _log = LoggerFactory.getLogger(RectangleModel.class);

    /**
     * Consulted only when mode is ADVANCED; SIMPLE always uses defaultImagePath.
     */
    protected MultiImageModel imageModel;        //Liste des images disponible en fonction du label

    protected NotificationSoundsModel soundsModel;

    /**
     * Keyed by the action's label, so a second action with the same label replaces the first.
     */
    protected final HashMap<String, RectangleActionModel> actions = new HashMap<>();

    protected DetailDataModel detail = null;        //Detail du service

    @SQL(name="component_icon")
    protected String defaultImagePath = "";        //Image par default

    @NDS(name="ColorChangeDest")
    public String ColorChangeDest="";
    @NDS(name="ColorChangeMask")
    public String ColorChangeMask="";
    @NDS(name="ColorChangeIsDomain")
    public Boolean ColorChangeIsDomain=false;

    protected boolean notified = false;                                  //Statut de la dernière notification

    /**
     * Epoch 0 in the system zone marks a timestamp that was never set. setLogInitialized(true)
     * replaces these markers with the current time.
     */
    protected ZonedDateTime lastStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
    protected boolean lastDWState = false;                          //Si une maintenance est en cours (dernier état connu)
    protected ZonedDateTime lastDWStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
    protected boolean lastACKState = false;                          //Si un acquittement est en cours (dernier état connu)
    protected ZonedDateTime lastACKStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());

    protected float lastElementValue = 0f;         //Valeur de la source associé aux données techniques
    @NDS(name="_CHANGE")
    public boolean updated = false;                            //Indique si la ligne à été modifiée ou non
    protected boolean initialized = false;                            //Indique si la ligne à été initialisée
    protected boolean logInitialized = false;                            //Indique si les évènements sont initialisé
    protected int lastNumberOfProblem = 0;                            //Le nombre de PB d'un rectangle. Les "OK" ne sont pas vu comme un PB

    protected MODE mode = MODE.SIMPLE;

    protected boolean colorizable = true;

    /**
     * SIMPLE ignores the regex image rules; ADVANCED consults them before falling back to the
     * default image.
     */
    public static enum MODE {SIMPLE, ADVANCED}

    @SQL(name="component_text")
    @NDS(name="TEXT")
    public String text = "";        //Label (label modifiable)

    protected ResourceBundle lang;

    /**
     * Uses the built-in action-label bundle and empty image and sound models, so every lookup
     * falls back to defaults.
     */
    public RectangleModel() {
        lang = LanguageLoader.RECTANGLEMODELACTIONS;
        imageModel = new MultiImageModel();
        soundsModel = new NotificationSoundsModel(null, null);
    }

    public RectangleModel(ResourceBundle lang) {
        this.lang = lang;
        imageModel = new MultiImageModel();
        soundsModel = new NotificationSoundsModel(null, null);
    }

    /**
     * setOptions assigns both imageModel and soundsModel on every path, so neither stays null.
     * Field initializers, including the actions map, have already run when it is called.
     */
    public RectangleModel(ResourceBundle lang, Element model) {
        this.lang = lang;
        setOptions(model);
    }

    public String getDefaultImagePath() {
        return defaultImagePath;
    }

    public void setDefaultImagePath(String defaultImagePath) {
        this.defaultImagePath = defaultImagePath;
    }

    public String getImagePath() {
        return getDefaultImagePath();
    }

    /**
     * Tries the regex rules in ADVANCED mode, then the default path, then "". For example, in
     * SIMPLE mode with a null default path (possible when the images element has no defaultPath),
     * the result is "".
     */
    public String getImagePath(String match) {
        String retour = null;
        switch (mode) {
            case ADVANCED:
                retour = imageModel.getImage(match);
                break;
            case SIMPLE:
            default:
                break;

        }
        if (retour == null)
            retour = getDefaultImagePath();
        if (retour == null)
            retour = "";
        return retour;
    }

    /**
     * Falls back from the sound for this label, to the default problem sound, to "". The match is
     * consulted regardless of mode.
     */
    public String getSoundPath(String match) {
        String retour = soundsModel.getSounds(match);
        if (retour == null)
            retour = getDefaultProblemSoundPath();
        if (retour == null)
            retour = "";
        return retour;
    }

    public String getDefaultProblemSoundPath() {
        return soundsModel.getDefaultProblemSounds();
    }

    public String getDefaultRecoverySoundPath() {
        return soundsModel.getDefaultRecoverySounds();
    }

    public MODE getMode() {
        return mode;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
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

    /**
     * Serializes the actions as action children. For types that built an ActionModel, the arg
     * attribute carries that model's UUID instead of the raw argument; other types write arg as
     * given.
     */
    public Element getActionModel() {
        Element retour = new Element("actions");
        for (RectangleActionModel ram : actions.values()) {
            Element action = new Element("action");
            action.setAttribute("type", ram.getType());
            action.setAttribute("name", ram.getName());
            if (ram.getActionModel() != null) {
                action.setAttribute("arg", ram.getActionModel().getUuid().toString());
            } else {
                action.setAttribute("arg", ram.getArg());
            }
            retour.addContent(action);
        }
        return retour;
    }

    /**
     * Indexes only the actions that built an ActionModel, keyed by that model's UUID; actions of
     * other types are absent.
     */
    public HashMap<UUID, ActionModel> getActionModelMap() {
        HashMap<UUID, ActionModel> retour = new HashMap<>();
        for (RectangleActionModel ram : actions.values()) {
            if (ram.getActionModel() != null) {
                retour.put(ram.getActionModel().getUuid(), ram.getActionModel());
            }
        }
        return retour;
    }

    /**
     * Adding puts or replaces the entry under the label; removing drops it by label. If the
     * RectangleActionModel constructor throws, the error is logged and the map is left as it was,
     * so an older entry with that label survives.
     */
    protected void setAction(boolean active, String type, String text, String arg) {
        if (active) {
            try {
                actions.put(text, new RectangleActionModel(text, type, arg));
            } catch (Exception e) {
                _log.error("RectangleActions", e);
            }
        } else {
            actions.remove(text);
        }
    }

    public void setActionAcknowledge(boolean active, String uuid) {
        // The label comes from the language bundle, so a later removal finds the entry only if it
        // uses the same label. getString throws MissingResourceException if the key is absent.
        String text = lang.getString("text_acknowledge");
        setAction(active, "acknowledge", text, uuid);
    }

    public void setActionDowntime(boolean active, String uuid) {
        String text = lang.getString("text_downtime");
        setAction(active, "downtime", text, uuid);
    }

    public void setActionPreparedDowntime(boolean active, String uuid) {
        String text = lang.getString("text_preparedDowntime");
        setAction(active, "preparedDowntime", text, uuid);
    }

    public void setActionPreparedDowntime3h(boolean active, String uuid) {
        String text = lang.getString("text_preparedDowntime3h");
        setAction(active, "preparedDowntime3h", text, uuid);
    }

    public void setActionPreparedDowntime24h(boolean active, String uuid) {
        String text = lang.getString("text_preparedDowntime24h");
        setAction(active, "preparedDowntime24h", text, uuid);
    }

    public void setActionDisableDowntime(boolean active, String uuid) {
        String text = lang.getString("text_deleteDowntime");
        setAction(active, "deleteDowntime", text, uuid);
    }

    public void setActionDetail(boolean active) {
        String text = lang.getString("text_detail");
        // The detail action takes no argument, so it is stored with an empty arg.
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

    /**
     * Turning logging on replaces each of the three timestamps still at the epoch marker with the
     * same current time, leaving timestamps set earlier untouched. Turning it off only clears the
     * flag.
     */
    public void setLogInitialized(boolean logInitialized) {
        if (logInitialized) {
            ZonedDateTime def = ZonedDateTime.now();
            // Built the same way as the field initializers, so equals, which compares both instant
            // and zone, matches a field that was never changed.
            ZonedDateTime ref = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());
            if (getLastStateChange().equals(ref))
                setLastStateChange(def);
            if (getLastACKStateChange().equals(ref))
                setLastACKStateChange(def);
            if (getLastDWStateChange().equals(ref))
                setLastDWStateChange(def);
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

    public void deleteDetail() {
        detail = null;
    }

    public void setDetail(DetailDataModel model) {
        this.detail = model;
    }

    public DetailDataModel getDetail() {
        return this.detail;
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

    public boolean isColorizable() {
        return colorizable;
    }

    public void setColorizable(boolean colorizable) {
        this.colorizable = colorizable;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public float getLastElementValue() {
        return lastElementValue;
    }

    public void setLastElementValue(float lastElementValue) {
        this.lastElementValue = lastElementValue;
    }

    @Override
    public void setOptions(Element model) {
        // A present images element rebuilds the regex rules and resets mode and colorizable on
        // each call.
        Element images = model.getChild("images");
        if (images != null) {
            imageModel = new MultiImageModel(images);
            // Null when the attribute is absent; getImagePath(match) turns that into "".
            String defaultImage = images.getAttributeValue("defaultPath");

            // Only the exact value "advanced" selects ADVANCED; any other or missing value gives
            // SIMPLE.
            if (images.getAttributeValue("mode") != null && images.getAttributeValue("mode").equals("advanced")) {
                setMode(MODE.ADVANCED);
            } else {
                setMode(MODE.SIMPLE);
            }

            // Re-colorizing is turned off only by the exact value "0"; an absent or different
            // value keeps it on.
            if (images.getAttributeValue("re-colorize") != null && images.getAttributeValue("re-colorize").equals("0")) {
                setColorizable(false);
            } else {
                setColorizable(true);
            }

            setDefaultImagePath(defaultImage);
        } else {
            // Without an images element, the image model is replaced by an empty one while mode,
            // colorizable and defaultImagePath keep their current values.
            imageModel = new MultiImageModel();
        }

        Element actions = model.getChild("actions");
        if (actions != null) {
            // Actions are merged into the existing map rather than replacing it. An entry whose
            // name matches an existing label overwrites it, and one with a missing type throws in
            // the constructor and is logged and skipped.
            for (Element action : actions.getChildren("action")) {
                String name = action.getAttributeValue("name");
                String type = action.getAttributeValue("type");
                String arg = action.getAttributeValue("arg");

                try {
                    this.actions.put(name, new RectangleActionModel(name, type, arg));
                } catch (Exception e) {
                    _log.error("RectangleActions", e);
                }
            }
        }

        Element sounds = model.getChild("sounds");
        if (sounds != null) {
            // Missing problem or recovery attributes pass null, just as the no-sounds default
            // does.
            soundsModel = new NotificationSoundsModel(sounds.getAttributeValue("problem"), sounds.getAttributeValue("recovery"));
        } else {
            soundsModel = new NotificationSoundsModel(null, null);
        }

    }

    public int getLastNumberOfProblem() {
        return lastNumberOfProblem;
    }

    public void setLastNumberOfProblem(int lastNumberOfProblem) {
        this.lastNumberOfProblem = lastNumberOfProblem;
    }

    public Element toXml() {
        Element retour = new Element(getType());
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            for (Field f : type.getDeclaredFields()) {
                if (f.getAnnotationsByType(NDS.class).length > 0) {
                    Annotation a = f.getAnnotationsByType(NDS.class)[0];
                    try {
                        // A null value, such as an unset String field, produces no attribute. Any
                        // exception while reading a field is printed and that field is skipped.
                        if (f.get(this) != null) {
                            String fieldName = ((NDS) a).name().replaceAll("=", "");
                            try {
                                // Only int, long, boolean and String fields are written, matched
                                // by type name. A field of any other type, including wrapper types
                                // such as Boolean or primitives such as double, is left out
                                // without notice.
                                switch (f.getGenericType().getTypeName()) {
                                    case "int":
                                        retour.setAttribute(fieldName, Integer.toString(f.getInt(this)));
                                        break;
                                    case "long":
                                        retour.setAttribute(fieldName, Long.toString(f.getLong(this)));
                                        break;
                                    case "boolean":
                                        retour.setAttribute(fieldName, Boolean.toString(f.getBoolean(this)));
                                        break;
                                    case "java.lang.String":
                                        retour.setAttribute(fieldName, (String) f.get(this));
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Joins font, style and size with hyphens, e.g. Serif, 1 and 12 give "Serif-1-12". It is
        // added after the reflected fields, so it overwrites any attribute of that name.
        retour.setAttribute("FONT", getFont() + "-" + getFontStyle() + "-" + getFontSize());
        return retour;
    }
}
