/*
 * Sends one acknowledgment request listing every stored id, each with the same author and comment,
 * and returns true once the write succeeds. No reply is read. The deprecated constructor puts a
 * single id into the same list that the list constructor fills, so call() treats both alike.
 */
package fr.pelsator.nds.nvs.Collector.NagiosCallables;

import fr.fenvavio.com.socket.SSLClient;
import fr.fenvavio.common.Xml2Utils;
import fr.pelsator.nds.nvs.Data.CollectorConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetAcknowledgeCallable implements Callable<Boolean>
{
	private static final Logger _log = LoggerFactory.getLogger(SetAcknowledgeCallable.class);
	/**
	 * Filled by copying the caller's ids at construction, so later changes to that list do not
	 * reach the request. Duplicates are kept and produce repeated ack elements.
	 */
	private final List<String>	_ids = new ArrayList<>();
	private final String 				_author;
	private final String 				_comment;
	private final CollectorConfiguration _config;
	private final SSLClient 			_sslClient = new SSLClient();
	
	
	@Deprecated
	public SetAcknowledgeCallable(String id, 
			String author,
			String comment,
			CollectorConfiguration config)
	{
		_ids.add(id);
		_author = author;
		_comment = comment;
		_config = config;
	}
	
	public SetAcknowledgeCallable(List<String> ids, 
			String author,
			String comment,
			CollectorConfiguration config)
	{
		_ids.addAll(ids);
		_author = author;
		_comment = comment;
		_config = config;
	}

	@Override
	public Boolean call() throws Exception
	{
		_log.info("Acknowledge {}", _ids);
		Element root = new Element("nds");
		root.setAttribute("type", "request");
		root.setAttribute("request", "acknowledgment");
		root.setAttribute("compress","true");
		for(String id: _ids)
		{
			Element ack = new Element("ack");
			ack.setAttribute("id", id);
			ack.setAttribute("author", _author);
			ack.setAttribute("comment", _comment);
			root.addContent(ack);
		}
		// An empty id list still opens a connection and sends a request with no ack children.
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
