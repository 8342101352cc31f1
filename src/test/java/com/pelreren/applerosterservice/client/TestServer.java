package com.pelreren.applerosterservice.client;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 for the tests: it records every request and answers each with the
 * next queued answer, as JSON.
 */
class TestServer implements AutoCloseable {
	static class Request {
		final String method;
		final URI uri;
		final Headers headers;
		final String body;

		Request(String method, URI uri, Headers headers, String body) {
			this.method = method;
			this.uri = uri;
			this.headers = headers;
			this.body = body;
		}
	}

	private static class Answer {
		final int status;
		final String body;
		final String[] headers;

		Answer(int status, String body, String[] headers) {
			this.status = status;
			this.body = body;
			this.headers = headers;
		}
	}

	final List<Request> requests = new CopyOnWriteArrayList<>();
	private final Queue<Answer> answers = new ConcurrentLinkedQueue<>();
	private final HttpServer server;

	TestServer() throws IOException {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	int port() {
		return server.getAddress().getPort();
	}

	String baseUrl() {
		// The client appends each kind's path to this base, giving for example /v1/class.
		return "http://127.0.0.1:" + port() + "/v1/";
	}

	/**
	 * Queues the answer to the next request: a status, a body or null, and header name and value
	 * pairs.
	 */
	void answer(int status, String body, String... headers) {
		// Names sit at even indexes and values at odd ones. An odd count makes handle throw
		// ArrayIndexOutOfBoundsException.
		answers.add(new Answer(status, body, headers));
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The "\\A" delimiter reads the whole body as one token; an empty body has no token, hence
		// "".
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		String body = scanner.hasNext() ? scanner.next() : "";
		requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body));
		// Polled after recording, so a request is logged even when no answer was queued.
		Answer answer = answers.poll();
		if (answer == null) {
			answer = new Answer(500, null, new String[0]);
		}
		// set replaces, so a queued Content-Type header overrides this default.
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		for (int i = 0; i < answer.headers.length; i += 2) {
			exchange.getResponseHeaders().set(answer.headers[i], answer.headers[i + 1]);
		}
		byte[] bytes = answer.body == null ? null : answer.body.getBytes(StandardCharsets.UTF_8);
		// A length of -1 sends no body, as used for answers such as 401 and 429.
		exchange.sendResponseHeaders(answer.status, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		}
		// Ends the exchange even when no body stream was opened.
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
