/*
 * Requests the most recent events for one element. call() builds a "monitoring events" request
 * with a size limit, writes it over a new SSL connection and reads the reply. It returns detached
 * copies of everything inside the reply's events element. Unlike GetLogCallable, it sends no time
 * bounds, only the count.
 */
package fr.pelsator.nds.nvs.Collector.NagiosCallables;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;

import java.util.List;
import java.util.concurrent.Callable;

import org.jdom2.Content;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetLogBySizeCallable implements Callable<List<Content>>
{
	private static final Logger _log = LoggerFactory.getLogger(GetLogBySizeCallable.class);

	private final String 				_elementUUID;
	private final int					_size;
	private final CollectorConfiguration _config;
	private final SSLClient 			_sslClient = new SSLClient();
	
	public GetLogBySizeCallable(String elementUUID, int size, CollectorConfiguration config)
	{
		this._elementUUID = elementUUID;
		this._size = size;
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
		// The size is sent as given, with no check here for zero or negative values.
		events.setAttribute("size", Integer.toString(_size));
		root.addContent(events);
		_log.debug("Get last {} events for {}", _size, _elementUUID);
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
		// The children are read only to log how many came back. The returned list comes from
		// cloneContent and may also hold text nodes that sit between the elements.
		List<Element> childs = node.getChildren(); 
		_log.debug("   - Qte = {}", childs.size());
		return node.cloneContent();
	}
}
