/*
 * Sends one delete-downtime request to the collector over SSL, listing every id-to-downtime-id
 * pair held by the instance, and returns true once the write finishes without an exception. Both
 * constructors fill the same map, and call() turns each entry into a child element. No reply is
 * read.
 */
package fr.pelsator.nds.nvs.Collector.NagiosCallables;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;

import java.util.HashMap;
import java.util.concurrent.Callable;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteDowntimeCallable implements Callable<Boolean>
{

	private static final Logger _log = LoggerFactory.getLogger(DeleteDowntimeCallable.class);
	
	/**
	 * Keyed by id, so a repeated id keeps only its last downtime id, and the request carries one
	 * element per distinct key.
	 */
	private final HashMap<String,String> _downtimeIds = new HashMap<>();
	private final CollectorConfiguration _config;
	private final SSLClient _sslClient = new SSLClient();
	
	public DeleteDowntimeCallable(String id, String downtimeId, CollectorConfiguration config)
	{
		_downtimeIds.put(id, downtimeId);
		_config = config;
	}
	
	public DeleteDowntimeCallable(HashMap<String,String> ids, CollectorConfiguration config)
	{
		_downtimeIds.putAll(ids);
		_config = config;
	}
	
	@Override
	public Boolean call() throws Exception
	{
		_log.info("Delete downtime {}", _downtimeIds);
		Element root = new Element("nds");
		root.setAttribute("type", "request");
		root.setAttribute("request", "deletedowntime");
		root.setAttribute("compress", "true");
		// HashMap iteration order is unspecified, so the order of elements in the request is not
		// fixed.
		for(String id: _downtimeIds.keySet())
		{
			Element downtime = new Element("downtime");
			downtime.setAttribute("id", id);
			downtime.setAttribute("downtimeId", _downtimeIds.get(id));
			root.addContent(downtime);
		}
		_sslClient.connect(_config.keyStorePath, _config.keyStorePass, _config.keyPass, _config.address, _config.port, 5000);
		try
		{
			_sslClient.write(Xml2Utils.toString(root));
		}
		finally
		{
			_sslClient.close();
		}
		return true;
	}

}
