package fr.pelsator.nds.nvs.Data.predictif.loaders;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches the news conductors JSON served by the Predictif host (GET /predictif/newsConductors, on
 * the HTTPS port of its web service; the JVM trust store must hold its certificate), refreshed
 * when its content changes.
 */
public class NewsConductorsLoader implements LoaderInterface
{
	private static final Logger _log = LoggerFactory.getLogger(NewsConductorsLoader.class);

	private final String url;
	private String newsConductorsJson = null;

	public NewsConductorsLoader(String address, int port)
	{
		url = "https://" + address + ":" + port + "/predictif/newsConductors";
	}

	@Override
	public boolean collect() throws IOException
	{
		_log.debug("look for new news conductors data");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("News conductors answered " + connection.getResponseCode());
			String json;
			try (InputStream in = connection.getInputStream())
			{
				json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			if (json.equals(newsConductorsJson))
			{
				_log.debug("news conductors data are already up to date");
				return false;
			}
			newsConductorsJson = json;
			return true;
		}
		finally
		{
			connection.disconnect();
		}
	}

	@Override
	public String load() throws Exception
	{
		return newsConductorsJson;
	}
}
