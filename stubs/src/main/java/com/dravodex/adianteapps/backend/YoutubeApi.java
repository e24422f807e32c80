/*
 * Answers the YouTube Data API channels and playlistItems calls from a local JSON file; page
 * tokens here are "page" plus an offset, where YouTube's are opaque strings.
 */
package com.dravodex.adianteapps.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Map;

/**
 * Stand-in for the two YouTube Data API v3 calls the app makes (the real API is not here), served
 * by the backend stand-in at /youtube/v3, computed from stubs/data/youtube.json:
 * GET /youtube/v3/channels?key&part&(forUsername|id)  the channel's uploads playlist;
 * GET /youtube/v3/playlistItems?key&part&playlistId&maxResults[&pageToken]  one page of videos,
 * with nextPageToken while more remain. Answers are bare JSON as the real API's (no envelope).
 * A video's publishedAt is "hours_ago" before now; thumbnails are the playlist's.
 */
class YoutubeApi {

	static final String PREFIX = "/youtube/v3/";
	private static final DateTimeFormatter PUBLISHED_AT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final BackendServer server;

	YoutubeApi(BackendServer server) {
		this.server = server;
	}

	void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		JsonObject answer;
		try {
			Map<String, String> params = BackendServer.params(exchange);
			JsonObject data = server.readJson("youtube.json");
			String call = exchange.getRequestURI().getPath().substring(PREFIX.length());
			// The key and part parameters are never read, so no key is checked and the same fields
			// come back whatever part asks for; YouTube needs a valid key or OAuth token.
			if (call.equals("channels")) {
				answer = channels(data, params);
			} else if (call.equals("playlistItems")) {
				answer = playlistItems(data, params);
			} else {
				throw new BackendServer.ApiError(404, "Not found: " + call);
			}
		} catch (BackendServer.ApiError e) {
			status = e.code;
			JsonObject error = new JsonObject();
			error.addProperty("code", e.code);
			error.addProperty("message", e.getMessage());
			answer = new JsonObject();
			answer.add("error", error);
		}
		BackendServer.log(exchange, status);
		BackendServer.send(exchange, status, "application/json", new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
	}

	/** Looks the channel up by its username or its id; no match gives no items. */
	private JsonObject channels(JsonObject data, Map<String, String> params) {
		String byUsername = params.get("forUsername");
		String byId = params.get("id");
		JsonArray items = new JsonArray();
		for (JsonElement element : data.getAsJsonArray("channels")) {
			JsonObject channel = element.getAsJsonObject();
			if (channel.get("username").getAsString().equalsIgnoreCase(byUsername) || channel.get("id").getAsString().equals(byId)) {
				JsonObject related = new JsonObject();
				related.add("uploads", channel.get("uploads"));
				JsonObject contentDetails = new JsonObject();
				contentDetails.add("relatedPlaylists", related);
				JsonObject item = new JsonObject();
				item.add("id", channel.get("id"));
				item.add("contentDetails", contentDetails);
				items.add(item);
			}
		}
		JsonObject answer = new JsonObject();
		answer.add("items", items);
		return answer;
	}

	/** A page of maxResults (default 5) videos from the offset the page token names. */
	private JsonObject playlistItems(JsonObject data, Map<String, String> params) throws BackendServer.ApiError {
		JsonObject playlist = null;
		for (JsonElement element : data.getAsJsonArray("playlists")) {
			if (element.getAsJsonObject().get("id").getAsString().equals(params.get("playlistId"))) {
				playlist = element.getAsJsonObject();
			}
		}
		if (playlist == null) {
			throw new BackendServer.ApiError(404, "The playlist identified with the request's playlistId parameter cannot be found.");
		}
		// No upper limit is put on maxResults here, unlike YouTube, which accepts 0 to 50 for
		// playlistItems.
		int maxResults = isEmpty(params.get("maxResults")) ? 5 : Integer.parseInt(params.get("maxResults"));
		String pageToken = params.get("pageToken");
		int offset = isEmpty(pageToken) ? 0 : Integer.parseInt(pageToken.substring(4));
		String channelTitle = channelTitle(data, playlist.get("channel").getAsString());
		JsonArray videos = playlist.getAsJsonArray("videos");
		JsonArray items = new JsonArray();
		for (int i = offset; i < Math.min(offset + maxResults, videos.size()); i++) {
			items.add(item(videos.get(i).getAsJsonObject(), playlist, channelTitle));
		}
		JsonObject answer = new JsonObject();
		if (offset + maxResults < videos.size()) {
			answer.addProperty("nextPageToken", "page" + (offset + maxResults));
		}
		answer.add("items", items);
		return answer;
	}

	private static JsonObject item(JsonObject video, JsonObject playlist, String channelTitle) {
		JsonObject thumbnails = new JsonObject();
		for (Map.Entry<String, JsonElement> entry : playlist.getAsJsonObject("thumbnails").entrySet()) {
			JsonObject thumbnail = new JsonObject();
			thumbnail.add("url", entry.getValue());
			thumbnails.add(entry.getKey(), thumbnail);
		}
		Instant published = Instant.now().minus(video.get("hours_ago").getAsLong(), ChronoUnit.HOURS);
		JsonObject snippet = new JsonObject();
		snippet.addProperty("publishedAt", PUBLISHED_AT.format(published));
		snippet.add("title", video.get("title"));
		snippet.add("description", video.get("description"));
		snippet.add("thumbnails", thumbnails);
		snippet.addProperty("channelTitle", channelTitle);
		JsonObject contentDetails = new JsonObject();
		contentDetails.add("videoId", video.get("id"));
		JsonObject item = new JsonObject();
		item.add("snippet", snippet);
		item.add("contentDetails", contentDetails);
		return item;
	}

	private static String channelTitle(JsonObject data, String channelId) {
		for (JsonElement element : data.getAsJsonArray("channels")) {
			if (element.getAsJsonObject().get("id").getAsString().equals(channelId)) {
				return element.getAsJsonObject().get("title").getAsString();
			}
		}
		return "";
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}
}
