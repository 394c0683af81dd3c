/*
 * Client-side delegate for the SOAP port: it gets a stub from PredictifWSInterfaceLocator, keeps
 * that stub and its endpoint address in two fields, and forwards each port operation to the stub
 * unchanged. The stub is created in the constructor and again whenever a call finds it null,
 * because a ServiceException during creation is swallowed. The address flows both ways: a
 * caller-supplied address is written onto the stub's standard endpoint property, and when none is
 * given the stub's default is read back, so getEndpoint reports the address in effect.
 */
package fr.fenvavio.predictif.services;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;

public class PredictifWSInterfacePortTypeProxy implements PredictifWSInterfacePortType {
    /**
     * Endpoint address; null until a caller supplies it or it is copied from the stub, and it
     * stays null if the stub could not be created and none was supplied.
     */
    private String _endpoint = null;
    /**
     * Delegate stub; null while creation has failed, which every accessor below checks before use
     * so that creation is retried.
     */
    private PredictifWSInterfacePortType predictifWSInterfacePortType = null;

    public PredictifWSInterfacePortTypeProxy() {
        _initPredictifWSInterfacePortTypeProxy();
    }

    /**
     * Assigns the address before initialization so that the init step pushes it onto the stub
     * instead of replacing it with the default; the no-arg constructor takes the other branch and
     * adopts the stub's default.
     */
    public PredictifWSInterfacePortTypeProxy(String endpoint) {
        _endpoint = endpoint;
        _initPredictifWSInterfacePortTypeProxy();
    }

    /**
     * Builds a new locator on each call and asks it for the SOAP 1.1 port stub; the casts below
     * require that stub to implement javax.xml.rpc.Stub.
     */
    private void _initPredictifWSInterfacePortTypeProxy() {
    	// On ServiceException the assignment never happens, so the stub field keeps its previous
    	// value (null on first use), and no exception reaches the caller.
    	try {
            predictifWSInterfacePortType = (new PredictifWSInterfaceLocator()).getPredictifWSInterfaceHttpSoap11Endpoint();
            if (predictifWSInterfacePortType != null) {
                // Example: with _endpoint set to address A, the stub's
                // javax.xml.rpc.service.endpoint.address becomes A; with _endpoint null, _endpoint
                // instead takes the stub's built-in address.
                if (_endpoint != null)
                    ((javax.xml.rpc.Stub) predictifWSInterfacePortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
                else
                    _endpoint = (String) ((javax.xml.rpc.Stub) predictifWSInterfacePortType)._getProperty("javax.xml.rpc.service.endpoint.address");
            }
        }
        catch (javax.xml.rpc.ServiceException serviceException) {}
    }

    /**
     * Returns null if no address was supplied and the stub has not been created.
     */
    public String getEndpoint() { return _endpoint; }

    /**
     * If the stub is still null, the address is only stored; the next lazy initialization then
     * sees a non-null _endpoint and applies it to the new stub, so the setting carries over.
     */
    public void setEndpoint(String endpoint) {
        _endpoint = endpoint;
        if (predictifWSInterfacePortType != null) ((javax.xml.rpc.Stub) predictifWSInterfacePortType)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    }

    /**
     * Exposes the underlying stub after the same lazy creation the operations use; it can still
     * return null if creation fails again.
     */
    public PredictifWSInterfacePortType getPredictifWSInterfacePortType() {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType;
    }

    /**
     * Each operation repeats this pattern: retry creation when the stub is null, then make one
     * remote call and pass back its result, or its RemoteException, as is.
     */
    public Boolean getLastConductorCollectSuceeded() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getLastConductorCollectSuceeded();
    }

    public String getNonLinearChannelCounters() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getNonLinearChannelCounters();
    }

    public String[] getElementPositioningRuleListKeys() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getElementPositioningRuleListKeys();
    }

    public ChannelBean[] getExistingNonLinearChannels() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingNonLinearChannels();
    }

    public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingNonLinearProgramFieldTypes();
    }

    public String getUrgentAlertsOnSubtitleMetrics() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getUrgentAlertsOnSubtitleMetrics();
    }

    public String[] getExistingIndicatorIdSet() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingIndicatorIdSet();
    }

    public Long getUrgentAlertsOnHrMetricsDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getUrgentAlertsOnHrMetricsDataVersion();
    }

    /**
     * The key is passed through untouched; no null or empty check happens on the client side.
     */
    public String[] getExistingOutputStackIds(String elementPositioningRuleListKey) throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingOutputStackIds(elementPositioningRuleListKey);
    }

    public Long getWorkflowsDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getWorkflowsDataVersion();
    }

    public String getWorkflows() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getWorkflows();
    }

    public Long getUrgentAlertsOnSubtitleMetricsDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getUrgentAlertsOnSubtitleMetricsDataVersion();
    }

    public String[] getExistingPlaylistEventCategories() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingPlaylistEventCategories();
    }

    public Long getPlaylistsDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getPlaylistsDataVersion();
    }

    public String getPlaylists() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getPlaylists();
    }

    public Long getNonLinearProgramsDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getNonLinearProgramsDataVersion();
    }

    public String getUrgentAlertsOnHrMetrics() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getUrgentAlertsOnHrMetrics();
    }

    /**
     * The argument is forwarded as is; the matching version comes from the keyed version getter
     * further down.
     */
    public String getIngestElementWorkflows(String ingestElementPositioningRuleListKey) throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getIngestElementWorkflows(ingestElementPositioningRuleListKey);
    }

    public Long getNonLinearChannelCountersDataVersion() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getNonLinearChannelCountersDataVersion();
    }

    public String[] getExistingPlaylistChannels() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingPlaylistChannels();
    }

    public Boolean getLastPlaylistCollectSuceeded() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getLastPlaylistCollectSuceeded();
    }

    public String[] getExistingNonLinearChannelCounters() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getExistingNonLinearChannelCounters();
    }

    public String getNonLinearPrograms() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getNonLinearPrograms();
    }

    /**
     * Versions are tracked per key, so a caller comparing versions must pass the same key it used
     * for the workflow fetch.
     */
    public Long getIngestElementWorkflowsDataVersion(String elementPositioningRuleListKey) throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getIngestElementWorkflowsDataVersion(elementPositioningRuleListKey);
    }

    /**
     * The boxed Boolean is returned exactly as the stub produced it; no unboxing or default value
     * is applied here.
     */
    public Boolean getLastIngestCollectSuceeded() throws java.rmi.RemoteException {
        if (predictifWSInterfacePortType == null) _initPredictifWSInterfacePortTypeProxy();
        return predictifWSInterfacePortType.getLastIngestCollectSuceeded();
    }
}
