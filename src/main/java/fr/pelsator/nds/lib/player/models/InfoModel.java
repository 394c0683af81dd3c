/*
 * Component model holding the display state of an info element: its text, last value, problem
 * count, update and initialization flags, a mode and an optional detail model. The constructors
 * only store the language bundle; the one taking an XML element also calls setOptions, which does
 * nothing here, so a subclass overriding it runs its version during construction, before that
 * subclass's own field initializers.
 */
package fr.pelsator.nds.lib.player.models;

import fr.pelsator.nds.lib.annotations.NDS;
import fr.pelsator.nds.lib.annotations.SQL;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ResourceBundle;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoModel extends AbstractComponentModel {

    protected final static Logger _log = LoggerFactory.getLogger(InfoModel.class);

    protected DetailDataModel detail = null;

    /**
     * Starts at the epoch in the system time zone, so any real change time is later than this
     * initial value.
     */
    protected ZonedDateTime lastStateChange = ZonedDateTime.ofInstant(Instant.ofEpochSecond(0), ZoneId.systemDefault());

    protected float lastElementValue = 0f;
    @NDS(name = "_CHANGE")

    public boolean updated = false;

    protected boolean initialized = false;

    /**
     * Has no setter here, so it stays false unless code in this package or a subclass sets it.
     */
    protected boolean logInitialized = false;

    protected int lastNumberOfProblem = 0;

    public enum MODE {
        SIMPLE, ADVANCED
    }

    public MODE getMode() {
        return mode;
    }

    public void setMode(MODE mode) {
        this.mode = mode;
    }

    /**
     * Declared after its accessors but initialized with the other fields, so every instance starts
     * in SIMPLE mode.
     */
    protected MODE mode = MODE.SIMPLE;

    protected boolean colorizable = true;

    public InfoModel() {
    }

    public InfoModel(ResourceBundle lang) {
        this.lang = lang;
    }

    public InfoModel(ResourceBundle lang, Element model) {
        this.lang = lang;
        this.setOptions(model);
    }

    @Override
    public void setOptions(Element options) {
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

    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    /**
     * Drops the reference; getDetail then returns null, as it does before any setDetail.
     */
    public void deleteDetail() {
        detail = null;
    }

    public void setDetail(DetailDataModel model) {
        detail = model;
    }

    public DetailDataModel getDetail() {
        return detail;
    }

    public boolean isColorizable() {
        return colorizable;
    }

    public void setColorizable(boolean colorizable) {
        this.colorizable = colorizable;
    }

    @SQL(name = "component_text")
    @NDS(name = "TEXT")
    public String text = "";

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

    public int getLastNumberOfProblem() {
        return lastNumberOfProblem;
    }

    public void setLastNumberOfProblem(int lastNumberOfProblem) {
        this.lastNumberOfProblem = lastNumberOfProblem;
    }

    /**
     * Stays null when built with the no-argument constructor.
     */
    protected ResourceBundle lang;
}
