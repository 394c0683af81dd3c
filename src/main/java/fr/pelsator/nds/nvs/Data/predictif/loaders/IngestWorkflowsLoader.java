/*
 * Keeps one parsed XML document of ingest workflows for each element positioning rule list key,
 * and refreshes a key only when the service reports a newer version for it. collect asks the
 * shared client for the key list and compares each key's remote version with the one stored in
 * precedentDataVersion. When the remote version is newer, it fetches, parses and sorts that key's
 * document by broadcastDate. load hands back the map that collect fills.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IngestWorkflowsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(IngestWorkflowsLoader.class);

	/**
	 * Maps a rule list key to its sorted document; keys whose latest payload was empty are
	 * removed.
	 */
	private HashMap<String, Document> ingestWorkflowDocument = new HashMap<String, Document>();
	/**
	 * Last fetched version per key, seeded with 0 the first time a key is seen, so any positive
	 * remote version triggers a fetch.
	 */
	private HashMap<String, Long> precedentDataVersion = new HashMap<String, Long>();
	
	@Override
	public HashMap<String, Document> load() throws IOException 
	{
		return ingestWorkflowDocument;
	}

	@Override
	public boolean collect() throws JDOMException, IOException 
	{
		// Becomes true when at least one key receives a new non-empty document; removals alone
		// leave it false.
		boolean result = false;
		String[] elementPositioningRuleListKeys = PredictifServiceClient.getInstance().getElementPositioningRuleListKeys();
		for (int i = 0; i < elementPositioningRuleListKeys.length; i++) {
			if ( !precedentDataVersion.containsKey(elementPositioningRuleListKeys[i]) )
				precedentDataVersion.put(elementPositioningRuleListKeys[i], Long.valueOf(0));
			
			_log.debug("look for new ingest workflow data");
			long lastDataVersion = PredictifServiceClient.getInstance().getLastIngestElementWorkflowsDataVersion(elementPositioningRuleListKeys[i]);
			
			if (lastDataVersion > precedentDataVersion.get(elementPositioningRuleListKeys[i])) {
				_log.debug("ingest workflow data with the key {} are not up to date, going to collect fresh data", elementPositioningRuleListKeys[i]);
				String data = PredictifServiceClient.getInstance().getIngestElementWorkflows(elementPositioningRuleListKeys[i]);
				// An empty payload drops both entries, so on the next collect the key is reseeded
				// with 0 and fetched again whenever its remote version is above 0.
				if (data == null || data.isEmpty()) {
					ingestWorkflowDocument.remove(elementPositioningRuleListKeys[i]);
					precedentDataVersion.remove(elementPositioningRuleListKeys[i]);
				} else {
					Document xmlDocument = Xml2Utils.getDocument(data);
					// Root children are reordered in place by ascending broadcastDate before the
					// document is cached.
					xmlDocument.getRootElement().sortChildren(new MyElementComparable());
					ingestWorkflowDocument.put(elementPositioningRuleListKeys[i], xmlDocument);
					precedentDataVersion.put(elementPositioningRuleListKeys[i], lastDataVersion);
					result = true;
				}
			} else {
				_log.debug("ingest workflow data with the key {} are already up to date", elementPositioningRuleListKeys[i]);
			}
		}
		return result;
	}
	
	public class MyElementComparable implements Comparator<Element>
	{
	       @Override
	       public int compare(Element e1, Element e2)
	        {
	                // broadcastDate is parsed as a long on each comparison; for values 100 and 200
	                // this returns -1. A child without broadcastDate yields null text, and
	                // Long.parseLong then throws NumberFormatException.
	                return (Long.parseLong(e1.getChildText("broadcastDate")) < Long.parseLong(e2.getChildText("broadcastDate")) ? -1 :
	                                (Long.parseLong(e1.getChildText("broadcastDate")) == Long.parseLong(e2.getChildText("broadcastDate")) ?  0 : 1));
	        }
	}
}
