// Stand-in for the app's back end (the server at the baseurl string resource), which can't be had
// here: a small HTTP server that does that back end's work from what it is sent and keeps it in
// memory. From the data folder named on its command line it reads the promo HTML of each app
// (promo_<app id>.html), the users it knows (users.properties, username=password) and the app's
// images (any other path). Start: java stubs/server/BackEnd.java <port> <data folder>
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackEnd implements HttpHandler {

	private static final String OK = "{\"result\":\"ok\"}";
	/** Each registered device's appsbuilderid, with the form it last sent. */
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
	public final List<String> mailingList = new CopyOnWriteArrayList<>();
	/** The logged-in users, by the appsbuilderid that logged them in. */
	public final Map<String, String> logins = new ConcurrentHashMap<>();
	private final Map<String, String> facebookUsers = new ConcurrentHashMap<>();
	private final File data;
	private final HttpServer server;

	public BackEnd(int port, File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		new BackEnd(Integer.parseInt(args[0]), new File(args[1]));
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
		String answer;
		switch (path[0]) {
			case "register_device":
				String id = form.getOrDefault("appsbuilderid", "");
				if (!devices.containsKey(id)) {
					id = UUID.randomUUID().toString();
				}
				devices.put(id, form);
				answer = "{\"appsbuilderid\":" + quote(id) + "}";
				break;
			case "mailing_list_register":
				mailingList.add(form.get("email"));
				answer = OK;
				break;
			case "get_promo_popup":
				File promo = new File(data, "promo_" + path[1] + ".html");
				answer = "{\"message\":" + quote(promo.isFile() ? Files.readString(promo.toPath()) : "") + "}";
				break;
			case "facebook_register":
				String userId = facebookUsers.computeIfAbsent(form.get("token"), token -> "fb" + (facebookUsers.size() + 1));
				answer = "{\"user_profile\":{\"id\":" + quote(userId) + "}}";
				break;
			case "login":
				Properties users = new Properties();
				try (FileReader reader = new FileReader(new File(data, "users.properties"), UTF_8)) {
					users.load(reader);
				}
				String username = form.get("username");
				if (username != null && !username.isEmpty() && form.get("password").equals(users.getProperty(username))) {
					logins.put(form.getOrDefault("appsbuilderid", ""), username);
					answer = "{\"user_profile\":{\"username\":" + quote(username) + "}}";
				} else {
					answer = "{\"error\":\"Wrong username or password\"}";
				}
				break;
			case "logout":
				logins.remove(form.getOrDefault("appsbuilderid", ""));
				answer = OK;
				break;
			default:
				File file = new File(data, exchange.getRequestURI().getPath());
				if (!file.isFile()) {
					exchange.sendResponseHeaders(404, -1);
					exchange.close();
					return;
				}
				send(exchange, Files.readAllBytes(file.toPath()));
				return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, answer.getBytes(UTF_8));
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) {
				form.put(URLDecoder.decode(pair[0], UTF_8), URLDecoder.decode(pair[1], UTF_8));
			}
		}
		return form;
	}

	private static String quote(String text) {
		StringBuilder quoted = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			if (c == '"' || c == '\\') {
				quoted.append('\\').append(c);
			} else if (c < ' ') {
				quoted.append(String.format("\\u%04x", (int) c));
			} else {
				quoted.append(c);
			}
		}
		return quoted.append('"').toString();
	}
}
