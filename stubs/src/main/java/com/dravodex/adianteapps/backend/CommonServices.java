package com.dravodex.adianteapps.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The backend stand-in's calls for other clients of the backend (the drafts clients): sign-in
 * (POST /services/common/authenticate2), the user's apps (GET /services/common/user_apps2), search
 * (GET /services/common/search) and the whole description in one call (GET
 * /services/common/app_description/{code}). Users are listed in stubs/data/users.json ("email",
 * "password", optional "user_id" and "code", and the codes of their "apps"); apps are the files of
 * stubs/data/apps.
 */
class CommonServices {

	private final BackendServer server;

	CommonServices(BackendServer server) {
		this.server = server;
	}

	/** A plain stand-in of a sign-in service: a listed user with the right password. */
	JsonElement authenticate2(BackendServer.Request request) throws Exception {
		JsonObject user = user("email", request.params.get("email"));
		if (user == null || !user.get("password").getAsString().equals(request.params.get("password"))) {
			throw new BackendServer.ApiError(5, "Wrong email or password");
		}
		JsonObject data = new JsonObject();
		for (String key : new String[] {"email", "user_id", "code"}) {
			if (user.has(key)) {
				data.add(key, user.get(key));
			}
		}
		return data;
	}

	/** The user by user_id, else by email; a code, when sent, must be the user's. */
	JsonElement userApps2(BackendServer.Request request) throws Exception {
		JsonObject user = request.params.containsKey("user_id") ? user("user_id", request.params.get("user_id")) : user("email", request.params.get("email"));
		String code = request.params.get("code");
		if (user == null || (code != null && !(user.has("code") && user.get("code").getAsString().equals(code)))) {
			throw new BackendServer.ApiError(6, "Unknown user");
		}
		List<String> codes = new ArrayList<>();
		for (JsonElement app : user.getAsJsonArray("apps")) {
			codes.add(app.getAsString());
		}
		return summaries(codes);
	}

	/** The apps whose title holds the query, ignoring case; an empty query matches every app. */
	JsonElement search(BackendServer.Request request) throws Exception {
		String query = request.params.getOrDefault("query_string", "").toLowerCase(Locale.ROOT);
		List<String> codes = new ArrayList<>();
		String[] files = new File(server.dataDir(), "apps").list();
		Arrays.sort(files);
		for (String file : files) {
			String code = file.replace(".json", "");
			if (file.endsWith(".json") && server.app(code).getAsJsonObject("app_description").get("title").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
				codes.add(code);
			}
		}
		return summaries(codes);
	}

	/** The description with its whole module tree, built from ancestry and position. */
	JsonElement appDescription(BackendServer.Request request) throws Exception {
		JsonObject app = server.app(request.tail("/services/common/app_description/"));
		JsonObject description = app.getAsJsonObject("app_description");
		JsonObject root = BackendServer.rootModule(app.getAsJsonArray("modules")).deepCopy();
		description.add("root_module", withChildren(root, root.get("id").getAsString(), app.getAsJsonArray("modules")));
		return description;
	}

	private static JsonObject withChildren(JsonObject module, String path, JsonArray modules) {
		List<JsonObject> children = new ArrayList<>();
		for (JsonElement element : modules) {
			JsonElement ancestry = element.getAsJsonObject().get("ancestry");
			if (ancestry != null && !ancestry.isJsonNull() && ancestry.getAsString().equals(path)) {
				children.add(element.getAsJsonObject().deepCopy());
			}
		}
		children.sort((a, b) -> Integer.compare(a.get("position").getAsInt(), b.get("position").getAsInt()));
		JsonArray array = new JsonArray();
		for (JsonObject child : children) {
			array.add(withChildren(child, path + "/" + child.get("id").getAsString(), modules));
		}
		module.add("children_modules", array);
		return module;
	}

	private JsonObject user(String key, String value) throws Exception {
		for (JsonElement element : server.readJson("users.json").getAsJsonArray("users")) {
			JsonObject user = element.getAsJsonObject();
			if (value != null && user.has(key) && user.get(key).getAsString().equalsIgnoreCase(value)) {
				return user;
			}
		}
		return null;
	}

	private JsonObject summaries(List<String> codes) throws Exception {
		JsonArray list = new JsonArray();
		for (String code : codes) {
			JsonObject description = server.app(code).getAsJsonObject("app_description");
			JsonObject summary = new JsonObject();
			summary.add("code", description.get("code"));
			summary.add("title", description.get("title"));
			summary.add("icon_url", description.get("icon_url"));
			list.add(summary);
		}
		JsonObject data = new JsonObject();
		data.add("app_description_summary_list", list);
		return data;
	}
}
