// Small working replacement for the campaign server (not to be had here): see README, "Stand-ins".
package campaignserver;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * The campaign server's API on this machine, under /api/v01/:
 * <ul>
 * <li>POST config {"platform","version"}: the campaign's state and the commercial's address
 * from the settings; NeedNewVersion when the version sent is below "latestVersion".</li>
 * <li>POST form: the user's journey; every field must be there and both images valid Base64,
 * else 400. An accepted journey is kept under "entriesDir" (entry-N/fields.json, img1.jpg,
 * img2.jpg) and answered with its id.</li>
 * <li>POST gallery: the users' videos listed in the settings.</li>
 * </ul>
 * Settings: a JSON file with activeCampaign, latestVersion, commercialUrl, entriesDir, videos.
 */
public class CampaignServer {

	public static final String API_PATH = "/api/v01/";
	static final String[] FORM_FIELDS = { "img1b64", "img2b64", "platform", "fbid", "stext", "ltext",
			"fbstatus", "fullname", "fbfullname", "phone", "email", "approve", "adult" };

	private final HttpServer server;
	private final JsonObject settings;
	private final File entriesDir;
	private int entries;

	public CampaignServer(int port, File settingsFile) throws IOException {
		settings = JsonParser.parseString(
				new String(Files.readAllBytes(settingsFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		entriesDir = new File(settings.get("entriesDir").getAsString());
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(API_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** Starts the server: CampaignServer PORT SETTINGS_FILE. */
	public static void main(String[] args) throws IOException {
		CampaignServer server = new CampaignServer(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("campaign server at " + server.apiUrl());
	}

	/** The API's address, as the app's api_url setting takes it. */
	public String apiUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + API_PATH;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String call = exchange.getRequestURI().getPath().substring(API_PATH.length());
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, null);
			return;
		}
		JsonObject body;
		try {
			body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			send(exchange, 400, null);
			return;
		}
		if (call.equals("config")) {
			JsonObject config = new JsonObject();
			config.addProperty("ActiveCampaign", settings.get("activeCampaign").getAsBoolean());
			config.addProperty("NeedNewVersion",
					body.get("version").getAsDouble() < settings.get("latestVersion").getAsDouble());
			config.addProperty("URL", settings.get("commercialUrl").getAsString());
			send(exchange, 200, config);
		} else if (call.equals("form")) {
			Integer id = keepJourney(body);
			if (id == null) {
				send(exchange, 400, null);
			} else {
				JsonObject entry = new JsonObject();
				entry.addProperty("id", id);
				send(exchange, 200, entry);
			}
		} else if (call.equals("gallery")) {
			send(exchange, 200, settings.get("videos").getAsJsonArray());
		} else {
			send(exchange, 404, null);
		}
	}

	/** Stores a complete journey; null when a field is missing or an image isn't Base64. */
	private synchronized Integer keepJourney(JsonObject journey) throws IOException {
		byte[] img1, img2;
		try {
			for (String field : FORM_FIELDS) {
				if (!journey.has(field) || journey.get(field).isJsonNull()) {
					return null;
				}
			}
			img1 = Base64.getDecoder().decode(journey.remove("img1b64").getAsString());
			img2 = Base64.getDecoder().decode(journey.remove("img2b64").getAsString());
		} catch (IllegalArgumentException e) {
			return null;
		}
		int id = ++entries;
		File dir = new File(entriesDir, "entry-" + id);
		dir.mkdirs();
		Files.write(new File(dir, "fields.json").toPath(), journey.toString().getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "img1.jpg").toPath(), img1);
		Files.write(new File(dir, "img2.jpg").toPath(), img2);
		return id;
	}

	private static void send(HttpExchange exchange, int status, JsonElement response) throws IOException {
		byte[] bytes = new byte[0];
		if (response != null) {
			JsonObject answer = new JsonObject();
			answer.add("response", response);
			bytes = new GsonBuilder().disableHtmlEscaping().create().toJson(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		}
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
