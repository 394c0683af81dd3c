package stubs.rest;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the live imaging service read by
 * fr.pelsator.nds.lib.rest.synapsense.SynapsenseRestClient: plain HTTP on 127.0.0.1 (port 8097
 * unless given). GET liveimaging?path=P&amp;contains=C draws a 320x240 PNG map labelled with P and C;
 * without path it answers 400.
 *
 * Run: java -cp ... stubs.rest.SynapsenseStandIn [port]
 */
public class SynapsenseStandIn implements AutoCloseable {
	private static final Logger _log = LoggerFactory.getLogger(SynapsenseStandIn.class);

	private final HttpServer server;

	public SynapsenseStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/liveimaging", this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public SynapsenseStandIn start() {
		server.start();
		_log.info("Live imaging stand-in on http://127.0.0.1:{}/", getPort());
		return this;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = null, contains = "";
		String raw = ex.getRequestURI().getRawQuery();
		if (raw != null)
			for (String p : raw.split("&")) {
				String[] kv = p.split("=", 2);
				String v = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
				if (kv[0].equals("path")) path = v;
				if (kv[0].equals("contains")) contains = v;
			}
		_log.info("GET {}", ex.getRequestURI());
		if (path == null || path.isEmpty()) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x20, 0x40, 0x80));
		g.fillRect(0, 0, 320, 240);
		g.setColor(Color.WHITE);
		g.drawString(path, 10, 20);
		g.drawString(contains, 10, 40);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		try (OutputStream out = ex.getResponseBody()) {
			png.writeTo(out);
		}
	}

	public static void main(String[] args) throws IOException {
		new SynapsenseStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8097).start();
	}
}
