/*
 * Schedules downtime for a set of ids by sending one "downtime" request over a new SSL connection.
 * It returns true when the write completes without an exception, and the reply is not read. Every
 * id gets the same author, comment, start time and end time. The deprecated constructor stores one
 * id in the list that the list constructor fills.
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

public class SetDowntimeCallable implements Callable<Boolean>
{
	private static final Logger _log = LoggerFactory.getLogger(SetDowntimeCallable.class);
	
	private final List<String>	_ids = new ArrayList<>();
	/**
	 * Kept as strings and written to the request unchanged, with no conversion or checking here.
	 * GetLogCallable, by contrast, turns Date milliseconds into seconds.
	 */
	private final String 				_start_time;
	private final String 				_end_time;
	private final String 				_author;
	private final String 				_comment;
	private final CollectorConfiguration _config;
	private final SSLClient 			_sslClient = new SSLClient();
	@Deprecated
	public SetDowntimeCallable(String id, 
			String start_time,
			String end_time,
			String author,
			String comment,
			CollectorConfiguration config)
	{
		_ids.add(id);
		_start_time = start_time;
		_end_time = end_time;
		_author = author;
		_comment = comment;
		_config = config;
	}
	
	public SetDowntimeCallable(List<String> ids, 
			String start_time,
			String end_time,
			String author,
			String comment,
			CollectorConfiguration config)
	{
		_ids.addAll(ids);
		_start_time = start_time;
		_end_time = end_time;
		_author = author;
		_comment = comment;
		_config = config;
	}

	@Override
	public Boolean call() throws Exception
	{
		_log.debug("Downtime {}", _ids);
		Element root = new Element("nds");
		root.setAttribute("type", "request");
		root.setAttribute("request", "downtime");
		root.setAttribute("compress","true");
		for(String id: _ids)
		{
			Element downtime = new Element("downtime");
			downtime.setAttribute("id", id);
			downtime.setAttribute("author", _author);
			downtime.setAttribute("comment", _comment);
			downtime.setAttribute("start_time", _start_time);
			downtime.setAttribute("end_time", _end_time);
			root.addContent(downtime);
		}
		// The connection opens only after the whole request is built. If the write throws, the
		// finally block still closes it, the exception propagates and true is not returned.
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
