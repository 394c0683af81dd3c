/*
 * Serves a motion JPEG stream over HTTP at /stream on the given port, pulling JPEG bytes from a
 * JpegImageSource. Each client is handled on a daemon thread from a cached pool and loops writing
 * one multipart part per frame. getFrame caches the last image for one frame interval, so clients
 * polling together share one fetch. stop halts the server and interrupts the client threads, whose
 * sleep then ends the loop.
 */
package fr.pelsator.nds.player.views;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MjpegStreamer {
	private final static int fps = 10;
	/**
	 * 1000 / 10 = 100 ms between frames.
	 */
	private static final long FRAME_INTERVAL = 1000L / fps;

	private final JpegImageSource imageSource;
	private final HttpServer server;
	private final ExecutorService executor;

	private byte[] lastFrame = null;
	private long lastFrameTime = 0;

	public MjpegStreamer(JpegImageSource source, int serverPort) throws IOException {

		this.imageSource = source;

		this.server = HttpServer.create(new InetSocketAddress(serverPort), 0);
		server.createContext("/stream", new streamHandler());
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "MjpegStreamer-" + serverPort);
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.start();
	}
	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * Synchronized so concurrent clients read a consistent frame and timestamp, and at most one
	 * fetch happens per interval.
	 */
	private synchronized byte[] getFrame() {
		long now = System.currentTimeMillis();
		if (lastFrame == null || now - lastFrameTime >= FRAME_INTERVAL) {
			lastFrame                = imageSource.getImage();
			lastFrameTime            = now;
		}
		return lastFrame;
	}
	
	private class streamHandler implements HttpHandler {
		private final static String NL = "\r\n";
		private final static String BOUNDARY = "--myboundary";
		private final static String HEAD = BOUNDARY + NL
				+ "Content-Type: image/jpeg" + NL
				+ "Content-Length: ";

		public void handle(HttpExchange exchange) throws IOException {
			Headers headers = exchange.getResponseHeaders();
			headers.set("Cache-Control", "no-cache");
			headers.set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
			// A length of 0 makes the server send the body chunked with no fixed size, which lets
			// the loop keep writing.
			exchange.sendResponseHeaders(200, 0);

			OutputStream os = exchange.getResponseBody();

			long frameStart = System.currentTimeMillis();
			long frameEnd = System.currentTimeMillis();

			while(true) {
				frameStart = System.currentTimeMillis();
				byte[] img = getFrame();
				os.write((HEAD + img.length + NL + NL).getBytes());
				os.write(img);
				frameEnd = System.currentTimeMillis();
				// The sleep subtracts the time spent writing: a 30 ms write leaves a 70 ms sleep,
				// and a write over 100 ms leaves none. A write error on a closed client ends the
				// loop through the IOException instead.
				try{ Thread.sleep(Math.max(0, FRAME_INTERVAL - (frameEnd - frameStart))); } catch (InterruptedException e) { os.close(); break; }
			}
		}
	}
}
