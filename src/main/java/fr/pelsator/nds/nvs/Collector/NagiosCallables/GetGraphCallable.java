/*
 * Fetches data for one graph id over a time window. call() builds a "monitoring graphs" request
 * and sends it over a fresh SSL connection, which a finally block closes. It then reads the whole
 * reply and returns copies of the content under the reply's graph element.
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

public class GetGraphCallable implements Callable<List<Content>>
{
	private static final Logger _log = LoggerFactory.getLogger(GetGraphCallable.class);

	private final String 				_graphId;
	private final Date 					_begin;
	private final Date 					_end;
	private final long 					_step;
	private final CollectorConfiguration _config;
	private final SSLClient 			_sslClient = new SSLClient();
	
	public GetGraphCallable(String graphId, Date begin, Date end, long step, CollectorConfiguration config)
	{
		_graphId = graphId;
		_begin = begin;
		_end = end;
		_step = step;
		_config = config;
	}

	@Override
	public List<Content> call() throws Exception
	{
		Element root = new Element("nds");
		root.setAttribute("type", "request");
		root.setAttribute("request", "monitoring graphs");
		root.setAttribute("compress","true");
		Element graph = new Element("graph");
		graph.setAttribute("id", _graphId);
		// Date.getTime() is in milliseconds, and dividing by 1000 truncates to whole seconds, so
		// 90,999 ms is sent as "90".
		graph.setAttribute("start_time", Long.toString(_begin.getTime()/1000));
		graph.setAttribute("end_time", Long.toString(_end.getTime()/1000));
		graph.setAttribute("step", Long.toString(_step));
		root.addContent(graph);
		_log.debug("Get graph {}", _graphId);
		_log.debug("  -> from {} to {}", _begin.getTime()/1000, _end.getTime()/1000);
		_log.debug("  -> step {}", _step);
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
		Element node = Xml2Utils.getRootElement(xmlResponse).getChild("graph");
		// This block only logs the first metric child, the last one and their count. A missing
		// metric element or an empty list throws here, and the empty catch lets the method still
		// return the graph content.
		try
		{
			List<Element> childs = node.getChild("metric").getChildren(); 
			_log.debug("   - First {}", Xml2Utils.toString(childs.get(0)));
			_log.debug("   - Last  {}", Xml2Utils.toString(childs.get(childs.size()-1)));
			_log.debug("   - Qte = {}", childs.size());
		}
		catch(Exception e) {}
		// cloneContent returns detached clones, so the result is not tied to the parsed reply
		// document.
		return node.cloneContent();
	}
}
