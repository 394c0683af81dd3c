/*
 * Requests events for one element between two instants. call() turns both dates into epoch seconds
 * on a "monitoring events" request and exchanges it with the collector over a new SSL connection,
 * closed in a finally block. It returns detached copies of the content under the reply's events
 * element. The reply is parsed only after the connection is closed.
 */
package fr.pelsator.nds.nvs.Collector.NagiosCallables;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdom2.Content;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLogCallable implements Callable<List<Content>>
{
	private static final Logger _log = LoggerFactory.getLogger(GetLogCallable.class);

	private final String 				_elementUUID;
	private final Date 					_begin;
	private final Date 					_end;
	private final CollectorConfiguration _config;
	private final SSLClient 			_sslClient = new SSLClient();
	
	public GetLogCallable(String elementUUID, Date begin, Date end, CollectorConfiguration config)
	{
		this._elementUUID = elementUUID;
		this._begin = begin;
		this._end = end;
		this._config = config;
	}

	@Override
	public List<Content> call() throws Exception
	{
		Element root = new Element("nds");
		root.setAttribute("type", "request");
		root.setAttribute("request", "monitoring events");
		root.setAttribute("compress","true");
		Element events = new Element("events");
		events.setAttribute("id", _elementUUID);
		// Milliseconds are divided by 1000 and truncated, so a begin of 3,500 ms is sent as "3".
		// The end bound goes through the same conversion.
		events.setAttribute("start_time", Long.toString(_begin.getTime()/1000));
		events.setAttribute("end_time", Long.toString(_end.getTime()/1000));
		root.addContent(events);
		_log.debug("Get events {}", _elementUUID);
		_log.debug("  -> from {} to {}", _begin.getTime()/1000, _end.getTime()/1000);
		_sslClient.connect(_config.keyStorePath, _config.keyStorePass, _config.keyPass, _config.address, _config.port, 5000);
		String xmlResponse;
		try
		{
			_sslClient.write(Xml2Utils.toString(root));
			_sslClient.enableCompression(true);
			xmlResponse = _sslClient.read();
		}
		finally
		{
			_sslClient.close();
		}
		Element node = Xml2Utils.getRootElement(xmlResponse).getChild("events");
		// If the reply root has no events child, getChild returns null and this line throws.
		// Otherwise the children serve only the debug count.
		List<Element> childs = node.getChildren(); 
		_log.debug("   - Qte = {}", childs.size());
		return node.cloneContent();
	}
}
