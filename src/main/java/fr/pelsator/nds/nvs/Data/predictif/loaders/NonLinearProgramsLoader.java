/*
 * Keeps a parsed XML copy of the nonlinear programs from PredictifServiceClient and refetches it
 * only when the server's data version has grown. collect must run first: it asks for the latest
 * version and, when that version is higher, parses the programs into the field and records the
 * version. load then returns that document, which is null until a collect has fetched data.
 */
package fr.pelsator.nds.nvs.Data.predictif.loaders;

import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.predictif.PredictifServiceClient;

import java.io.IOException;

import org.jdom2.Document;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NonLinearProgramsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(NonLinearProgramsLoader.class);

	private Document nonLinearProgramsDocument;
	private long precedentDataVersion = 0;

	@Override
	public boolean collect() throws JDOMException, IOException
	{
		_log.debug("look for new nonlinear programs data");
		long lastDataVersion = PredictifServiceClient.getInstance().getLastNonLinearProgramsDataVersion();
		// Version 0 is the start state, so the first positive server version counts as new.
		if (lastDataVersion > precedentDataVersion) {
			_log.debug("nonlinear programs data are not up to date, going to collect fresh data");
			// Any version increase refetches the programs before storing the new version.
			nonLinearProgramsDocument = Xml2Utils.getDocument(PredictifServiceClient.getInstance().getNonLinearPrograms());
			// The version is stored only after parsing succeeds, so a failed fetch keeps the old
			// version and the next collect tries again.
			precedentDataVersion = lastDataVersion;
			return true;
		}
		_log.debug("nonlinear programs data are already up to date ({})", lastDataVersion);
		return false;
	}

	@Override
	public Document load() throws Exception
	{
		return nonLinearProgramsDocument;
	}

}
