package com.dravodex.adianteapps.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

/**
 * The backend stand-in's HTML module endpoints: GET /html/{name}/version and /html/{name}/data,
 * computed from stubs/data/html/{name}.json, which holds the page's "data_version" and its
 * "contents" (a body for HTML modules, a whole document for FULL_HTML ones). Raising
 * data_version (and changing contents) is a new version of the page.
 */
class HtmlData {

	private final BackendServer server;

	HtmlData(BackendServer server) {
		this.server = server;
	}

	JsonElement handle(BackendServer.Request request) throws Exception {
		String[] parts = request.tail("/html/").split("/");
		if (parts.length != 2 || !parts[0].matches("[\\w-]+")) {
			throw new BackendServer.ApiError(404, "Unknown html path " + request.path);
		}
		JsonObject page = server.readJson("html/" + parts[0] + ".json");
		JsonObject data = new JsonObject();
		data.add("data_version", page.get("data_version"));
		if (parts[1].equals("version")) {
			data.addProperty("current_timestamp", Instant.now().toString());
			data.addProperty("download_type", "FULL");
		} else if (parts[1].equals("data")) {
			data.add("contents", page.get("contents"));
		} else {
			throw new BackendServer.ApiError(404, "Unknown html path " + request.path);
		}
		return data;
	}
}
