/*
 * Wraps a SOAP stub for the Predictif web service behind one shared instance, so every loader
 * reaches the same endpoint. A caller first gets the instance, then calls init once with host,
 * port and a JKS store. init builds a TLS engine config, resolves the stub from the locator and
 * marks the client initialized. Each remaining method forwards one call to the stub and rethrows
 * its RemoteException. Most data sets come as a pair: a getter for the payload and a getter for a
 * version number, which loaders compare with the last version they fetched before pulling the
 * payload again.
 */
package fr.pelsator.nds.nvs.Data.predictif;

import fr.fenvavio.predictif.data.nonlinear.xsd.ChannelBean;
import fr.fenvavio.predictif.data.nonlinear.xsd.NonLinearProgramFieldTypeBean;
import fr.fenvavio.predictif.services.PredictifWSInterfaceLocator;
import fr.fenvavio.predictif.services.PredictifWSInterfaceSoap11BindingStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.net.ssl.KeyManagerFactory;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.SSLClientAxisEngineConfig;

/**
 * Using PredictifWSInterfaceSoap11BindingStub to interface with Predictif WebService
 * 
 */
public class PredictifServiceClient 
{
	/**
	 * Created lazily by getInstance and never replaced, so init applies to the one client that the
	 * loaders reach through getInstance.
	 */
	private static PredictifServiceClient instance;
	
	/**
	 * Stays null until init succeeds; every forwarding method dereferences it, so init must run
	 * first.
	 */
	private PredictifWSInterfaceSoap11BindingStub stub;
	/**
	 * Reports only whether init reached its last step; it does not track whether the remote side
	 * is reachable.
	 */
	private boolean initialized = false;
	
	public static PredictifServiceClient getInstance()
	{
		if (instance == null)
		{
			instance = new PredictifServiceClient();
		}
		return instance;
	}

	private PredictifServiceClient() {}
	
	/**
	 * A failure while building the URL or resolving the endpoint throws before setInitialized,
	 * leaving the flag unchanged and the stub as it was.
	 */
	public void init(String ipAddress, int port, String keyStorePath, String keyStorePass) throws AxisFault, MalformedURLException, ServiceException
	{
		SSLClientAxisEngineConfig axisConfig = new SSLClientAxisEngineConfig();
		axisConfig.setProtocol("TLS");
		// Uses the platform's default key manager algorithm rather than a fixed name, so the JVM
		// settings decide it.
		axisConfig.setAlgorithm(KeyManagerFactory.getDefaultAlgorithm());
		//KEY STORE FOR CLIENT CERTIFICATE
		axisConfig.setKeyStore(keyStorePath);
		axisConfig.setKeyStoreType("JKS");
		axisConfig.setKeyStorePassword(keyStorePass);
		//TRUST STORE FOR ROOT CA
		axisConfig.setTrustStore(keyStorePath);
		axisConfig.setTrustStoreType("JKS");
		axisConfig.setTrustStorePassword(keyStorePass);
		
		String url = "https://" + ipAddress + ":" + port + "/predictif/services/PredictifWSInterface";
		PredictifWSInterfaceLocator locator = new PredictifWSInterfaceLocator(axisConfig);
		// The locator returns the generic port type; the cast relies on it being the SOAP 1.1
		// binding stub built with the TLS config above.
		stub = (PredictifWSInterfaceSoap11BindingStub)locator.getPredictifWSInterfaceHttpSoap11Endpoint(new URL(url));
		// Set last, so the flag becomes true only after the stub has been assigned.
		setInitialized(true);
	}
	
	public String getPlaylists() throws RemoteException
	{
		return stub.getPlaylists();
	}
	
	/**
	 * Version counterpart of getPlaylists; PlaylistsLoader compares it with its stored version to
	 * decide whether to fetch.
	 */
	public long getLastPlaylistDataVersion() throws RemoteException 
	{
		return stub.getPlaylistsDataVersion();
	}
	
	public String[] getExistingPlaylistChannels() throws RemoteException 
	{
		return stub.getExistingPlaylistChannels();
	}

	public String[] getExistingPlaylistEventCategories() throws RemoteException
	{
		return stub.getExistingPlaylistEventCategories();
	}

	/**
	 * Retrieve playlist alerts from predictif
	 */
	public String getWorkflows() throws RemoteException
	{
		return stub.getWorkflows();
	}
	
	/**
	 * @see PredictifServiceClient#getWorkflows()
	 * 
	 * @return Workflow data version
	 * @throws RemoteException
	 */
	public long getLastWorkflowDataVersion() throws RemoteException
	{
		return stub.getWorkflowsDataVersion();
	}
	
	public String getUrgentAlertsOnSubtitleMetrics() throws RemoteException
	{
		return stub.getUrgentAlertsOnSubtitleMetrics();
	}
	
	public long getLastUrgentAlertsOnSubtitleMetricsDataVersion() throws RemoteException
	{
		return stub.getUrgentAlertsOnSubtitleMetricsDataVersion();
	}
	
	public String[] getExistingIndicatorIds() throws RemoteException
	{
		return stub.getExistingIndicatorIdSet();
	}
	
	public String[] getElementPositioningRuleListKeys() throws RemoteException
	{
		return stub.getElementPositioningRuleListKeys();
	}
	
	public String[] getExistingOutputStackIds(String ruleListId) throws RemoteException
	{
		return stub.getExistingOutputStackIds(ruleListId);
	}

	public String getIngestElementWorkflows(String ruleListId) throws RemoteException
	{
		return stub.getIngestElementWorkflows(ruleListId);
	}
	
	/**
	 * Versioned per rule list; IngestWorkflowsLoader keeps a separate last-seen version for each
	 * key returned by getElementPositioningRuleListKeys.
	 */
	public long getLastIngestElementWorkflowsDataVersion(String ruleListId) throws RemoteException
	{
		return stub.getIngestElementWorkflowsDataVersion(ruleListId);
	}
	
	public ChannelBean[] getExistingNonLinearChannels() throws RemoteException
	{
		return stub.getExistingNonLinearChannels();
	}
	
	public String getNonLinearPrograms() throws RemoteException
	{
		return stub.getNonLinearPrograms();
	}
	
	public long getLastNonLinearProgramsDataVersion() throws RemoteException
	{
		return stub.getNonLinearProgramsDataVersion();
	}
	
	public NonLinearProgramFieldTypeBean[] getExistingNonLinearProgramFieldTypes() throws RemoteException
	{
		return stub.getExistingNonLinearProgramFieldTypes();
	}

	public String getNonLinearChannelCounters() throws RemoteException
	{
		return stub.getNonLinearChannelCounters();
	}
	
	public long getLastNonLinearChannelCountersDataVersion() throws RemoteException
	{
		return stub.getNonLinearChannelCountersDataVersion();
	}

	public String[] getExistingNonLinearChannelCounters() throws RemoteException
	{
		return stub.getExistingNonLinearChannelCounters();
	}
	
	public boolean isInitialized()
	{
		return initialized;
	}

	/**
	 * Public, so callers can clear the flag, but clearing it leaves the stub assigned.
	 */
	public void setInitialized(boolean initialized)
	{
		this.initialized = initialized;
	}
	
}
