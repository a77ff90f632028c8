/*
 * A small HTTP server for tests. It serves a folder's files on the loopback address at a port the
 * system picks, and counts every request. pointApp swaps ServerConfig's defaultHost and hostList
 * to point at this server, and close stops the server and restores them. Tests can then drive the
 * app's network code without leaving the global settings changed.
 */
package com.evdario.ads;

import com.evdario.data.ServerConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

/** Test helper: serves the files of a folder on 127.0.0.1 at a free port (404 otherwise) and counts the requests. */
public class Loopback implements Closeable {
	public final File dir;
	public final AtomicInteger requests = new AtomicInteger();
	private final HttpServer server;
	private String[] appHosts;

	public Loopback(File dir) throws IOException {
		this.dir = dir;
		// Port 0 lets the system choose a free port, and host() reads the real port back after
		// binding.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				requests.incrementAndGet();
				// The request path is resolved under dir. A missing file or a folder gives 404
				// with no body.
				File f = new File(Loopback.this.dir, ex.getRequestURI().getPath());
				byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
				// A length of -1 tells HttpExchange that no response body follows.
				ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
				if (body != null) {
					OutputStream out = ex.getResponseBody();
					out.write(body);
					out.close();
				}
				ex.close();
			}
		});
		server.start();
	}

	/** "127.0.0.1:port", for ServerConfig.defaultHost and hostList. */
	public String host() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Points the app's server settings (ServerConfig.defaultHost and hostList) here until close. */
	public Loopback pointApp() {
		// The old values are saved before they are overwritten so that close can put them back.
		appHosts = new String[] { ServerConfig.defaultHost, ServerConfig.hostList };
		ServerConfig.defaultHost = ServerConfig.hostList = host();
		return this;
	}

	/** Writes a file to serve at path (relative to the folder). */
	public void put(String path, String text) throws IOException {
		File f = new File(dir, path);
		// Parent folders are created so that nested paths such as NetUtil's update and word paths
		// can be served.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Override
	public void close() {
		// A delay of 0 stops the server at once, without waiting for exchanges still in progress.
		server.stop(0);
		// When pointApp was never called there is nothing to restore.
		if (appHosts != null) {
			ServerConfig.defaultHost = appHosts[0];
			ServerConfig.hostList = appHosts[1];
		}
	}
}
