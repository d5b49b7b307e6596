/* Stand-in for a PE server: runs each context posted by a RemoteService through a controller and answers
   with the context's data (com.sun.net.httpserver). */
package com.melvitix.pe.core;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Map;

public class CoreServer implements HttpHandler {
	private final HttpServer server;
	private final ServiceBasedCoreController controller;

	public CoreServer(InetSocketAddress address, ServiceBasedCoreController controller) throws IOException {
		this.controller = controller;
		server = HttpServer.create(address, 0);
		server.createContext("/", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		Context context = new Context();
		try {
			context.getDataMap().putAll((Map<String, Object>) new ObjectInputStream(exchange.getRequestBody()).readObject());
			controller.execute(context);
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, 0);
		ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
		out.writeObject(context.getDataMap());
		out.close();
	}
}
