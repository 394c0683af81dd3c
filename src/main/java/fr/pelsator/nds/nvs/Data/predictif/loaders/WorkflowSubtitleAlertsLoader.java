/*
 * Caches urgent alerts on subtitle metrics as a parsed XML document and refetches it only when the
 * service reports a higher data version than the one last stored. load returns that document,
 * which is null before the first successful fetch.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowSubtitleAlertsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(WorkflowSubtitleAlertsLoader.class);

	private Document alertsXml;
	private long precedentDataVersion = 0;
	
	@Override
	public boolean collect() throws IOException, JDOMException
	{
		_log.debug("look for new alerts on subtitle metrics data");
		long lastDataVersion = PredictifServiceClient.getInstance().getLastUrgentAlertsOnSubtitleMetricsDataVersion();
		if (lastDataVersion > precedentDataVersion) {
			_log.debug("alerts on subtitle workflows data is not up to date, going to collect fresh data");
			alertsXml = Xml2Utils.getDocument(PredictifServiceClient.getInstance().getUrgentAlertsOnSubtitleMetrics()); 
			// Stored only after parsing succeeds, so a parse failure keeps the old version and the
			// next collect tries again.
			precedentDataVersion = lastDataVersion;
			return true;
		}
		_log.debug("alerts on subtitle workflows data are already up to date");
		return false;
	}

	@Override
	public Document load() throws Exception 
	{
		return alertsXml;
	}

}
