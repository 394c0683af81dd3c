/*
 * Holds the workflow XML from PredictifServiceClient and refreshes it only when the workflow data
 * version rises. collect compares the server version with the stored one and returns true after a
 * refetch. load just returns the cached document, which is null before the first refetch.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the XML returned by getWorkflows, keyed on the workflow data version.
 */
public class PlaylistAlertsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(PlaylistAlertsLoader.class);
	
	private Document playlistAlertsDocument = null;
	private long precedentDataVersion = 0;
	
	@Override
	public Document load() throws Exception
	{
		return playlistAlertsDocument;
	}

	@Override
	public boolean collect() throws JDOMException, IOException
	{
		_log.debug("look for new playlist alert data");
		long lastDataVersion = PredictifServiceClient.getInstance().getLastWorkflowDataVersion();
		// An equal or lower version, such as server 5 with 5 stored, returns false and keeps the
		// current document.
		if (lastDataVersion > precedentDataVersion) {
			_log.debug("playlist alert data are not up to date, going to collect fresh data");
			// Any version increase refetches the workflows before storing the new version.
			playlistAlertsDocument = Xml2Utils.getDocument(PredictifServiceClient.getInstance().getWorkflows());
			// This is set after parsing, so an exception leaves the old version in place and the
			// next collect retries.
			precedentDataVersion = lastDataVersion;
			return true;
		}
		_log.debug("playlist alert data are already up to date ({})", lastDataVersion);
		return false;
	}
}
