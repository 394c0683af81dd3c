/*
 * Starts an embedded HTTP server on port 1234 on all interfaces and publishes ACUWebservice as a
 * JAX-WS endpoint on its /acu context, with requests handled by a cached thread pool.
 */
package fr.pelsator.com.ACU;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import fr.sollafen.blackmagic.NameableThreadFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.xml.ws.Endpoint;

public class ACU2WS {
	public static void main(String[] args) throws IOException, InterruptedException {
		int port = 1234;
		
		HttpServer s = HttpServer.create(new InetSocketAddress("0.0.0.0",port),port);

		// Pool de threads
		ThreadFactory tf = new NameableThreadFactory("HTTP-SRV");
		s.setExecutor(Executors.newCachedThreadPool(tf));
		HttpContext c = s.createContext("/acu");

		Endpoint endpoint = Endpoint.create(new ACUWebservice());
		// The endpoint is bound to the context before start, so the first requests already reach
		// it.
		endpoint.publish(c);

		s.start();
		// Temporisation pour ne pas occuper 100% CPU
		while(true){
			Thread.sleep(1000);
		}
	}
}
