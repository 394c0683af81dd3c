/*
 * Remote SOAP port contract listing the operations the service exposes; each call is a remote
 * round trip that can fail with RemoteException. The operations fall into groups: text payloads
 * (workflows, playlists, non-linear programs, urgent alerts, channel counters), each paired with a
 * Long data-version getter; lists of existing identifiers; typed bean arrays; and Boolean flags
 * for the last collect runs.
 */
package fr.fenvavio.predictif.services;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;

/**
 * Extends java.rmi.Remote, so every operation must declare RemoteException, which JAX-RPC stubs
 * use to report transport and SOAP faults.
 */
public interface PredictifWSInterfacePortType extends java.rmi.Remote {
    public Boolean getLastConductorCollectSuceeded() throws java.rmi.RemoteException;

    public String getNonLinearChannelCounters() throws java.rmi.RemoteException;

    public String[] getElementPositioningRuleListKeys() throws java.rmi.RemoteException;

    public ChannelBean[] getExistingNonLinearChannels() throws java.rmi.RemoteException;

    public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws java.rmi.RemoteException;

    public String getUrgentAlertsOnSubtitleMetrics() throws java.rmi.RemoteException;

    public String[] getExistingIndicatorIdSet() throws java.rmi.RemoteException;

    public Long getUrgentAlertsOnHrMetricsDataVersion() throws java.rmi.RemoteException;

    /**
     * One of the keyed operations; the argument selects which rule list's output stack ids come
     * back.
     */
    public String[] getExistingOutputStackIds(String elementPositioningRuleListKey) throws java.rmi.RemoteException;

    public Long getWorkflowsDataVersion() throws java.rmi.RemoteException;

    public String getWorkflows() throws java.rmi.RemoteException;

    public Long getUrgentAlertsOnSubtitleMetricsDataVersion() throws java.rmi.RemoteException;

    public String[] getExistingPlaylistEventCategories() throws java.rmi.RemoteException;

    public Long getPlaylistsDataVersion() throws java.rmi.RemoteException;

    public String getPlaylists() throws java.rmi.RemoteException;

    public Long getNonLinearProgramsDataVersion() throws java.rmi.RemoteException;

    public String getUrgentAlertsOnHrMetrics() throws java.rmi.RemoteException;

    public String getIngestElementWorkflows(String ingestElementPositioningRuleListKey) throws java.rmi.RemoteException;

    public Long getNonLinearChannelCountersDataVersion() throws java.rmi.RemoteException;

    public String[] getExistingPlaylistChannels() throws java.rmi.RemoteException;

    public Boolean getLastPlaylistCollectSuceeded() throws java.rmi.RemoteException;

    public String[] getExistingNonLinearChannelCounters() throws java.rmi.RemoteException;

    public String getNonLinearPrograms() throws java.rmi.RemoteException;

    /**
     * The version is looked up per key, just as getIngestElementWorkflows fetches its payload per
     * key.
     */
    public Long getIngestElementWorkflowsDataVersion(String elementPositioningRuleListKey) throws java.rmi.RemoteException;

    public Boolean getLastIngestCollectSuceeded() throws java.rmi.RemoteException;
}
