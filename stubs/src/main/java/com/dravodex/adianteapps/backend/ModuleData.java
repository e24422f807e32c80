package com.dravodex.adianteapps.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The backend stand-in's module data endpoints: GET /modules/{name}/version and
 * /modules/{name}/data, computed from stubs/data/modules/{name}.json.
 *
 * That file holds "items", each with the version it was added in ("added_in", default 1) and,
 * when it happened, the versions it was changed ("modified_in") or removed ("removed_in") in; the
 * module's data version is the highest of them. A FULL download pages through the items that
 * stand now, as ADD; an INCREMENTAL one through what changed since the app's
 * current_data_version, as ADD, MODIFY or REMOVE. The version check asks an app with data for an
 * INCREMENTAL download, unless its version is below "full_since" (the data was rebuilt then), and
 * an app without data for a FULL one. Pages hold "page_size" items (default 20) from
 * "offset"; "first_page" adds its fields to the page at offset 0, "every_page" to each page. With
 * "numbered": "key", the items that stand are numbered 1..N under that key in file order (IMAGES
 * needs its positions 1..N), and an item whose number moved since the app's version is sent as
 * MODIFY.
 */
class ModuleData {

	private static final String[] BOOKKEEPING = {"added_in", "modified_in", "removed_in"};

	private final BackendServer server;

	ModuleData(BackendServer server) {
		this.server = server;
	}

	JsonElement handle(BackendServer.Request request) throws Exception {
		String[] parts = request.tail("/modules/").split("/");
		if (parts.length != 2 || !parts[0].matches("[\\w-]+")) {
			throw new BackendServer.ApiError(404, "Unknown module path " + request.path);
		}
		JsonObject module = server.readJson("modules/" + parts[0] + ".json");
		JsonObject data = new JsonObject();
		data.addProperty("current_timestamp", Instant.now().toString());
		data.addProperty("data_version", dataVersion(module));
		if (parts[1].equals("version")) {
			int current = request.intParam("current_data_version", 0);
			data.addProperty("download_type", current > 0 && current >= version(module, "full_since", 0) ? "INCREMENTAL" : "FULL");
			return data;
		}
		if (!parts[1].equals("data")) {
			throw new BackendServer.ApiError(404, "Unknown module path " + request.path);
		}
		List<JsonObject> items = "INCREMENTAL".equals(request.params.get("download_type"))
				? changesSince(module, request.intParam("current_data_version", 0))
				: standing(module);
		if (module.has("numbered")) {
			number(items, module, request.intParam("current_data_version", 0));
		}
		int offset = request.intParam("offset", 0);
		int pageSize = module.has("page_size") ? module.get("page_size").getAsInt() : 20;
		JsonArray page = new JsonArray();
		for (int i = offset; i < Math.min(offset + pageSize, items.size()); i++) {
			page.add(items.get(i));
		}
		data.addProperty("total_items", items.size());
		data.add("items", page);
		if (offset == 0 && module.has("first_page")) {
			for (Map.Entry<String, JsonElement> entry : module.getAsJsonObject("first_page").entrySet()) {
				data.add(entry.getKey(), entry.getValue());
			}
		}
		if (module.has("every_page")) {
			for (Map.Entry<String, JsonElement> entry : module.getAsJsonObject("every_page").entrySet()) {
				data.add(entry.getKey(), entry.getValue());
			}
		}
		return data;
	}

	static int dataVersion(JsonObject module) {
		int version = 1;
		for (JsonElement item : module.getAsJsonArray("items")) {
			for (String key : BOOKKEEPING) {
				version = Math.max(version, version(item.getAsJsonObject(), key, 0));
			}
		}
		return version;
	}

	private static List<JsonObject> standing(JsonObject module) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement element : module.getAsJsonArray("items")) {
			JsonObject item = element.getAsJsonObject();
			if (version(item, "removed_in", 0) == 0) {
				items.add(asSent(item, "ADD"));
			}
		}
		return items;
	}

	private static List<JsonObject> changesSince(JsonObject module, int current) {
		List<JsonObject> items = new ArrayList<>();
		for (JsonElement element : module.getAsJsonArray("items")) {
			JsonObject item = element.getAsJsonObject();
			int added = version(item, "added_in", 1);
			int removed = version(item, "removed_in", 0);
			if (removed > current) {
				if (added <= current) {
					items.add(asSent(item, "REMOVE"));
				}
			} else if (removed == 0 && added > current) {
				items.add(asSent(item, "ADD"));
			} else if (removed == 0 && (version(item, "modified_in", 0) > current || moved(module, item, current))) {
				items.add(asSent(item, "MODIFY"));
			}
		}
		return items;
	}

	/** Numbers the items to send: REMOVE entries as they stood at the app's version, others as now. */
	private static void number(List<JsonObject> sent, JsonObject module, int current) {
		Map<String, Integer> now = numbers(module, Integer.MAX_VALUE);
		Map<String, Integer> then = numbers(module, current);
		for (JsonObject item : sent) {
			String id = item.get("id").getAsString();
			boolean removed = "REMOVE".equals(item.get("incremental_type").getAsString());
			item.addProperty(module.get("numbered").getAsString(), (removed ? then : now).get(id));
		}
	}

	/** Whether a numbered item's number is another than at the given version. */
	private static boolean moved(JsonObject module, JsonObject item, int since) {
		if (!module.has("numbered")) {
			return false;
		}
		String id = item.get("id").getAsString();
		return !numbers(module, Integer.MAX_VALUE).get(id).equals(numbers(module, since).get(id));
	}

	/** The place 1..N of each item that stands at a version, by id. */
	private static Map<String, Integer> numbers(JsonObject module, int at) {
		Map<String, Integer> numbers = new HashMap<>();
		for (JsonElement element : module.getAsJsonArray("items")) {
			JsonObject item = element.getAsJsonObject();
			int removed = version(item, "removed_in", 0);
			if (version(item, "added_in", 1) <= at && (removed == 0 || removed > at)) {
				numbers.put(item.get("id").getAsString(), numbers.size() + 1);
			}
		}
		return numbers;
	}

	private static int version(JsonObject item, String key, int fallback) {
		return item.has(key) ? item.get(key).getAsInt() : fallback;
	}

	private static JsonObject asSent(JsonObject item, String incrementalType) {
		JsonObject sent = item.deepCopy();
		for (String key : BOOKKEEPING) {
			sent.remove(key);
		}
		sent.addProperty("incremental_type", incrementalType);
		return sent;
	}
}
