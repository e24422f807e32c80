package com.dravodex.adianteapps.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the maker's backend, which is not here: a small HTTP server that serves the API as
 * the app calls it, each answer computed from the request and the data files in stubs/data (read
 * anew on each request, so a change shows at once). "{base}" in a data file is this server's own
 * address.
 *
 * Run: java ... BackendServer [port] [data folder]   (default 8089 and stubs/data)
 */
public class BackendServer {

	public static final int DEFAULT_PORT = 8089;
	/** How many modules one page of app_description2 carries. */
	static final int MODULES_PAGE_SIZE = 4;

	private final HttpServer server;
	private final File dataDir;
	private final String base;
	/** Push registrations received, one per device id: the last one wins. */
	private final Map<String, JsonObject> registrations = new ConcurrentHashMap<>();

	public BackendServer(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		this.base = "http://localhost:" + port;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		route("/services/common/app_description2/", this::appDescription2);
		route("/services/common/app_version/", this::appVersion);
		route("/modules/", new ModuleData(this)::handle);
		route("/services/notifications/send_android_device_info", this::sendAndroidDeviceInfo);
		CommonServices common = new CommonServices(this);
		route("/services/common/authenticate2", common::authenticate2);
		route("/services/common/user_apps2", common::userApps2);
		route("/services/common/search", common::search);
		route("/services/common/app_description/", common::appDescription);
		route("/html/", new HtmlData(this)::handle);
		server.createContext("/files/", this::file);
		server.createContext(YoutubeApi.PREFIX, new YoutubeApi(this)::handle);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		new BackendServer(port, data).start();
		System.out.println("Backend stand-in on http://localhost:" + port + " serving " + data.getAbsolutePath());
	}

	/** The data folder when run from the project's root or from one of its modules. */
	public static File defaultDataDir() {
		File here = new File("stubs/data");
		return here.isDirectory() ? here : new File("../stubs/data");
	}

	public BackendServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	String base() {
		return base;
	}

	File dataDir() {
		return dataDir;
	}

	// ******************************************************************************************
	// Requests and answers
	// ******************************************************************************************
	/** A JSON endpoint: returns the "data" of a successful answer, or throws ApiError. */
	interface Api {
		JsonElement answer(Request request) throws Exception;
	}

	/** An answer with a code other than 1. */
	static class ApiError extends Exception {
		final int code;

		ApiError(int code, String description) {
			super(description);
			this.code = code;
		}
	}

	static class Request {
		final String method;
		final String path;
		final Map<String, String> params;

		Request(String method, String path, Map<String, String> params) {
			this.method = method;
			this.path = path;
			this.params = params;
		}

		/** The path's segment after the given prefix, e.g. the app code. */
		String tail(String prefix) {
			return path.substring(prefix.length());
		}

		int intParam(String name, int fallback) {
			String value = params.get(name);
			return value == null || value.isEmpty() ? fallback : Integer.parseInt(value);
		}
	}

	void route(final String prefix, final Api api) {
		server.createContext(prefix, exchange -> {
			JsonObject envelope = new JsonObject();
			int status = 200;
			try {
				Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params(exchange));
				JsonElement data = api.answer(request);
				envelope.addProperty("code", 1);
				envelope.addProperty("description", "OK");
				envelope.add("data", data);
			} catch (ApiError e) {
				envelope.addProperty("code", e.code);
				envelope.addProperty("description", e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				status = 500;
				envelope.addProperty("code", 0);
				envelope.addProperty("description", String.valueOf(e));
			}
			log(exchange, status);
			send(exchange, status, "application/json", new Gson().toJson(envelope).getBytes(StandardCharsets.UTF_8));
		});
	}

	static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		parseForm(exchange.getRequestURI().getRawQuery(), params);
		if ("POST".equals(exchange.getRequestMethod())) {
			parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
		}
		return params;
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	static void log(HttpExchange exchange, int status) {
		System.out.println("[backend] " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
	}

	/** A data file as JSON, with "{base}" replaced by this server's address. */
	JsonObject readJson(String relativePath) throws IOException, ApiError {
		File file = new File(dataDir, relativePath);
		if (!file.isFile()) {
			throw new ApiError(404, "Not found: " + relativePath);
		}
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("{base}", base);
		return JsonParser.parseString(text).getAsJsonObject();
	}

	// ******************************************************************************************
	// App descriptions
	// ******************************************************************************************
	/** An app of the data, by its code; an unknown code answers code 2. */
	JsonObject app(String code) throws IOException, ApiError {
		if (!code.matches("\\d+") || !new File(dataDir, "apps/" + code + ".json").isFile()) {
			throw new ApiError(2, "Unknown app " + code);
		}
		JsonObject app = readJson("apps/" + code + ".json");
		app.getAsJsonObject("app_description").addProperty("code", Integer.parseInt(code));
		return app;
	}

	private JsonElement appDescription2(Request request) throws Exception {
		JsonObject app = app(request.tail("/services/common/app_description2/"));
		JsonArray modules = app.getAsJsonArray("modules");
		JsonObject description = app.getAsJsonObject("app_description").deepCopy();
		description.add("root_module_id", rootModule(modules).get("id"));
		if (!description.has("module_count")) {
			description.addProperty("module_count", modules.size());
		}
		int offset = request.intParam("module_offset", 0);
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(offset + MODULES_PAGE_SIZE, modules.size()); i++) {
			page.add(modules.get(i));
		}
		JsonObject data = new JsonObject();
		data.add("app_description", description);
		data.add("modules", page);
		return data;
	}

	private JsonElement appVersion(Request request) throws Exception {
		JsonObject app = app(request.tail("/services/common/app_version/"));
		JsonObject data = new JsonObject();
		data.add("version", app.getAsJsonObject("app_description").get("version"));
		return data;
	}

	/** The module without ancestry. */
	static JsonObject rootModule(JsonArray modules) throws ApiError {
		for (JsonElement module : modules) {
			JsonElement ancestry = module.getAsJsonObject().get("ancestry");
			if (ancestry == null || ancestry.isJsonNull()) {
				return module.getAsJsonObject();
			}
		}
		throw new ApiError(3, "The app has no root module");
	}

	// ******************************************************************************************
	// Push registrations
	// ******************************************************************************************
	private JsonElement sendAndroidDeviceInfo(Request request) throws Exception {
		app(request.params.getOrDefault("application_code", ""));
		String device = request.params.get("device_id");
		if (device == null || device.isEmpty()) {
			throw new ApiError(4, "No device_id");
		}
		JsonObject registration = new JsonObject();
		registration.addProperty("application_code", request.params.get("application_code"));
		registration.addProperty("registration_id", request.params.get("registration_id"));
		JsonObject before = registrations.get(device);
		registration.addProperty("received", before == null ? 1 : before.get("received").getAsInt() + 1);
		registrations.put(device, registration);
		System.out.println("[backend] device " + device + " of app " + request.params.get("application_code") + " registered with " + request.params.get("registration_id"));
		return new JsonObject();
	}

	/** The push registrations by device id: application_code, registration_id, and how many times it was received. */
	public Map<String, JsonObject> registrations() {
		return registrations;
	}

	// ******************************************************************************************
	// Files (images, audio, feeds) that the data names
	// ******************************************************************************************
	private void file(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/files/".length());
		File file = new File(new File(dataDir, "files"), name);
		if (name.contains("..") || !file.isFile()) {
			log(exchange, 404);
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String type = Files.probeContentType(file.toPath());
		if (name.endsWith(".xml") || name.endsWith(".html") || name.endsWith(".json")) {
			body = new String(body, StandardCharsets.UTF_8).replace("{base}", base).getBytes(StandardCharsets.UTF_8);
		}
		log(exchange, 200);
		send(exchange, 200, type != null ? type : "application/octet-stream", body);
	}
}
