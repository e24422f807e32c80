/*
 * Reads YouTube settings from the "custom_parameters" object of the wrapped module's JSON. The url
 * falls back to an empty string, and the playlist to null when it is absent or JSON null. A
 * missing list type or user throws a RuntimeException, and because the type checks call
 * getYoutubeListType, they throw in that case too.
 */
package com.dravodex.adianteapps.lib.youtube.model;

import com.dravodex.adianteapps.lib.core.model.AppModule;

import org.json.JSONException;

public class AppModuleYoutube extends AppModule {
    public static String YOUTUBE_LIST_TYPE_UPLOADED = "UPLOADED";
    public static String YOUTUBE_LIST_TYPE_PLAYLIST = "PLAYLIST";

    public AppModuleYoutube(AppModule parentAppModule) {
        super(parentAppModule);
    }

    public String getUrl() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("url");
        } catch (JSONException e) {
            // An empty url makes YoutubeApiProxy.playlistForUserChannel look the channel up by id
            // rather than by username.
            return "";
        }
    }

    public String getYoutubeListType() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("youtube_list_type");
        } catch (JSONException e) {
            throw new RuntimeException("youtube_list_type is required in JSON app_module.custom_parameters");
        }
    }

    public boolean isTypeUploaded() {
        return YOUTUBE_LIST_TYPE_UPLOADED.equals(getYoutubeListType());
    }

    public boolean isTypePlaylist() {
        return YOUTUBE_LIST_TYPE_PLAYLIST.equals(getYoutubeListType());
    }

    public String getUser() {
        try {
            return appModuleJson.getJSONObject("custom_parameters").getString("user");
        } catch (JSONException e) {
            throw new RuntimeException("user is required in JSON app_module.custom_parameters");
        }
    }

    public String getPlaylist() {
        try {
            // isNull is true both for a missing key and for an explicit JSON null, so a module
            // without a playlist yields null and YoutubeClient then resolves the uploads playlist
            // from the user.
            if (appModuleJson.getJSONObject("custom_parameters").isNull("playlist")) {
                return null;
            }
            return appModuleJson.getJSONObject("custom_parameters").getString("playlist");
        } catch (JSONException e) {
            throw new RuntimeException("playlist is required in JSON app_module.custom_parameters");
        }
    }
}
