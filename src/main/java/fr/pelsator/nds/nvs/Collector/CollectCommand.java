/*
 * Carries one unit of work from a collector thread to whoever drains the shared queue: a command
 * type, a collector id, and at most one payload (an XML document, a JSON string or a parsed
 * CollectorModel), plus an optional key. Each constructor sets only its own payload, so the other
 * payload getters return null. CollectorT builds the NAGIOSMODELUPDATE form with a model and the
 * NAGIOSMODELDELETE form with no payload.
 */
package fr.pelsator.nds.nvs.Collector;

import fr.pelsator.nds.lib.ncas.models.CollectorModel;

import org.jdom2.Document;

public class CollectCommand {

    public enum CmdType {
        @Deprecated
        XMLUPDATE,
        @Deprecated
        XMLDELETE,
        XML_INGEST_WORKFLOWS_UPDATE,
        XML_PLAYLISTS_UPDATE,
        XML_PLAYLIST_ALERTS_UPDATE,
        XML_NON_LINEAR_PROGRAMS_UPDATE,
        XML_WORKFLOW_SUBTITLE_ALERTS_UPDATE,
        JSON_NEWS_CONDUTORS_UPDATE,
        NAGIOSMODELUPDATE,
        NAGIOSMODELDELETE
    }

    private CmdType _cmdType;
    private Document _xmlNode;
    private String _jsonData;
    private CollectorModel _model;
    private String _collectId;
    /**
     * Constructors without a key argument leave this initial value, so getKey returns null only
     * when a caller passes a null key.
     */
    private String _key = "";

    public CollectCommand(CmdType cmdType, String collectId, Document xmlNode) {
        _cmdType = cmdType;
        _collectId = collectId;
        _xmlNode = xmlNode;
    }

    public CollectCommand(CmdType cmdType, String collectId, String jsonData) {
        _cmdType = cmdType;
        _collectId = collectId;
        _jsonData = jsonData;
    }

    public CollectCommand(CmdType cmdType, String collectId, Document xmlNode, String key) {
        _cmdType = cmdType;
        _collectId = collectId;
        _xmlNode = xmlNode;
        _key = key;
    }

    /**
     * Payload-less form: getXmlNode, getJsonData and getModel all return null. CollectorT passes
     * the configured collector name as the id here.
     */
    public CollectCommand(CmdType cmdType, String collectId) {
        _cmdType = cmdType;
        _collectId = collectId;
    }

    public CollectCommand(CmdType cmdType, String collectId, fr.pelsator.nds.lib.ncas.models.CollectorModel model) {
        _cmdType = cmdType;
        _collectId = collectId;
        _model = model;
    }

    public CollectCommand(CmdType cmdType, String collectId, fr.pelsator.nds.lib.ncas.models.CollectorModel model, String key) {
        _cmdType = cmdType;
        _collectId = collectId;
        _model = model;
        _key = key;
    }

    public CmdType getCmdType() {
        return _cmdType;
    }

    public Document getXmlNode() {
        return _xmlNode;
    }

    public String getJsonData() { return _jsonData; }

    public String getCollectId() {
        return _collectId;
    }

    public String getKey() {
        return _key;
    }

    public CollectorModel getModel() {
        return _model;
    }
}
