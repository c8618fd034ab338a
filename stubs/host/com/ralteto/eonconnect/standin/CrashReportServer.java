/*
 * Stand-in for the crash-report server, which cannot be had here: a small HTTP server on loopback
 * that takes ACRA's PUT report on any path, keeps its JSON body and answers 201.
 */
package com.ralteto.eonconnect.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportServer {
	/** The JSON bodies of the reports received, in order. */
	public final List<String> reports = new CopyOnWriteArrayList<>();
	private HttpServer server;

	/** Starts on the loopback address; port 0 takes a free port. */
	public CrashReportServer start(int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = exchange.getRequestBody()) {
				in.transferTo(body);
			}
			boolean put = "PUT".equals(exchange.getRequestMethod());
			exchange.sendResponseHeaders(put ? 201 : 405, -1);
			exchange.close();
			// Kept once answered, so a test that sees it may stop the server.
			if (put) {
				reports.add(body.toString(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return this;
	}

	/** The address to give ACRA.getConfig().setFormUri(...). */
	public String getUri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/acra-reports/report";
	}

	public void stop() {
		server.stop(0);
	}
}
