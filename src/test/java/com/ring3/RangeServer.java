/*
 * Serves registered byte arrays over HTTP on a free loopback port. handle() answers HEAD with the
 * length only, and GET with the bytes in 1 KiB writes. It honours "bytes=start-end" Range requests
 * with status 206 while lengthKnown is true. GETs are counted in gets, and chunkDelayMs slows each
 * write. The settings are volatile so a test can change them while the server's pooled threads are
 * answering.
 */
package com.ring3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

// The tests' own HTTP server on 127.0.0.1: serves registered bytes and honours Range requests.
public class RangeServer {
	/**
	 * Counts GET requests only; HEAD requests and 404 answers are left out.
	 */
	public final AtomicInteger gets = new AtomicInteger();
	// a pause before each 1 KiB that a GET sends, to make a download slow
	public volatile int chunkDelayMs = 0;
	// false: no length is told, and Range is not honoured
	public volatile boolean lengthKnown = true;
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
	private final HttpServer server;

	public RangeServer() throws IOException {
		// Port 0 lets the system pick a free port, which serve() reads back into the URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String serve(String strPath, byte[] data) {
		files.put(strPath, data);
		return "http://127.0.0.1:" + server.getAddress().getPort() + strPath;
	}

	public void stop() {
		server.stop(0);
	}

	public static byte[] bytes(int iLength) {
		byte[] data = new byte[iLength];
		for (int i = 0; i < iLength; i++) {
			// 31 is odd, so each run of 256 bytes holds every byte value once, and the i / 256
			// term shifts each block, so a misplaced range shows up as different bytes.
			data[i] = (byte) (i * 31 + i / 256);
		}
		return data;
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] data = files.get(exchange.getRequestURI().getPath());
		if (data == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		int iStart = 0;
		int iEnd = data.length - 1;
		String strRange = lengthKnown ? exchange.getRequestHeaders().getFirst("Range") : null;
		if (strRange != null) {
			// "bytes=3335-6670" splits into two numbers; "bytes=100-" splits into one, because
			// split drops trailing empty strings, so the end stays at the last byte.
			String[] range = strRange.substring("bytes=".length()).split("-");
			iStart = Integer.parseInt(range[0]);
			if (range.length > 1) {
				iEnd = Integer.parseInt(range[1]);
			}
		}
		int iStatus = strRange != null ? 206 : 200;
		int iLength = iEnd - iStart + 1;
		if ("HEAD".equals(exchange.getRequestMethod())) {
			if (lengthKnown) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(iLength));
			}
			exchange.sendResponseHeaders(iStatus, -1);
			exchange.close();
			return;
		}
		gets.incrementAndGet();
		// With HttpServer a length of 0 means a chunked body of untold length, which is how the
		// unknown-length case reaches the client.
		exchange.sendResponseHeaders(iStatus, lengthKnown ? iLength : 0);
		try (OutputStream out = exchange.getResponseBody()) {
			// Range 0..2499 is sent as 1024, 1024 and then 452 bytes, the last size from the min.
			for (int i = iStart; i <= iEnd; i += 1024) {
				if (chunkDelayMs > 0) {
					Thread.sleep(chunkDelayMs);
				}
				out.write(data, i, Math.min(1024, iEnd + 1 - i));
				out.flush();
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag that sleep cleared, so the pool thread still sees it.
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away
		}
	}
}
