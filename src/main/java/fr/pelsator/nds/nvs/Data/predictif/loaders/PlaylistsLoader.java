/*
 * Caches the Predictif playlists as a parsed XML document and fetches them only when the service's
 * playlist data version exceeds the last one fetched. load returns the cached document, which is
 * null until a collect has fetched data.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaylistsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(PlaylistsLoader.class);
	
	private Document playlistDocument;
	/**
	 * Starts at 0, so the first collect fetches whenever the remote version is positive; with 5
	 * stored and remote 5, nothing is fetched.
	 */
	private long precedentDataVersion = 0;

	@Override
	public Document load() throws IOException 
	{
		return playlistDocument;
	}

	@Override
	public boolean collect() throws JDOMException, IOException 
	{
		_log.debug("look for new playlist data");
		long lastDataVersion = PredictifServiceClient.getInstance().getLastPlaylistDataVersion();
		if (lastDataVersion > precedentDataVersion) {
			_log.debug("playlist data are not up to date, going to collect fresh data");
			playlistDocument = Xml2Utils.getDocument(PredictifServiceClient.getInstance().getPlaylists());
			precedentDataVersion = lastDataVersion;
			return true;
		}
		_log.debug("playlist data are already up to date");
		return false;
	}

}
