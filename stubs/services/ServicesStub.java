/*
 * Stand-in for the app's services server (I7A_RequestHandler's BASE_URL_INFO7), which can't be
 * reached here. A small HTTP server on 127.0.0.1 that answers services/apps/android/check_reg.php,
 * by GET query or POST form fields, with a JSON object made from them: the uid it got and whether
 * that uid was checked before (it remembers each uid it saw).
 * On its own: java stubs/services/ServicesStub.java 8080, and the app takes
 * -Dservices.url=http://127.0.0.1:8080/
 */
package services;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesStub {

	private final Set<String> seen = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public ServicesStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/services/apps/android/check_reg.php", exchange -> {
			// the request line was read as ISO-8859-1: its bytes are taken back as UTF-8
			String query = exchange.getRequestURI().getRawQuery();
			byte[] form = "POST".equals(exchange.getRequestMethod()) ? exchange.getRequestBody().readAllBytes()
					: query == null ? new byte[0] : query.getBytes(StandardCharsets.ISO_8859_1);
			String uid = field(new String(form, StandardCharsets.UTF_8), "uid");
			boolean registered = !seen.add(uid);
			byte[] body = ("{\"uid\":\"" + uid.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\",\"registered\":" + registered + "}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "";
	}

	/** Whether a check for this uid has arrived. */
	public boolean saw(String uid) {
		return seen.contains(uid);
	}

	/** The value for services.url. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		ServicesStub stub = new ServicesStub(Integer.parseInt(args[0]));
		System.out.println("services stand-in at " + stub.url());
	}
}
