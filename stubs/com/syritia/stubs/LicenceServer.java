package com.syritia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Vector;

/**
 * Stand-in for the licence server: a loopback HTTP server that refuses every license.php request
 * (it never answers AUTHORIZED). The app's URL stays as written; the JVM's http.proxyHost and
 * http.proxyPort send its request here.
 */
public class LicenceServer {
	public final List<String> requests = new Vector<String>();
	protected HttpServer server;

	public LicenceServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = "REFUSED".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}
}
