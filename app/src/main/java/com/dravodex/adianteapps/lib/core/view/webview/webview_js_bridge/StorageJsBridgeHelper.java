/*
 * Gives the page a key-value store under the bridge class name "storage", kept in
 * SharedPreferencesHelper. Page keys are prefixed so they cannot clash with other app preferences:
 * "user" is stored as "WebviewJsBridge.Storage.user". get answers {"returnValue": text}, or {}
 * when the key is absent. set and remove answer null, which the interface sends as "{}". Setting a
 * null or empty value deletes the key instead of storing it.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import com.dravodex.adianteapps.lib.core.helper.SharedPreferencesHelper;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;

import org.json.JSONObject;

public class StorageJsBridgeHelper extends JsBridgeHelperBase {
    public static String WJB_CLASS_NAME = "storage";

    public static String SHARED_PREFERENCES_PREFIX = "WebviewJsBridge.Storage";

    public static String METHOD_NAME_GET = "get";
    public static String METHOD_NAME_SET = "set";
    public static String METHOD_NAME_REMOVE = "remove";


    public StorageJsBridgeHelper(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {
        super(webViewJsBridgeJsInterface, wjbClassName, method, params, requestId);
    }

    @Override
    public JSONObject processNativeFromJs() {
        if( this.isMethod(METHOD_NAME_GET) ) {
            return this.processGet();
        } else if( this.isMethod(METHOD_NAME_SET)) {
            return this.processSet();
        } else if( this.isMethod(METHOD_NAME_REMOVE) ) {
            return this.processRemove();
        } else {
            return null;
        }
    }

    private String buildFinalKey(String appKey) {
        return SHARED_PREFERENCES_PREFIX + "." + appKey;
    }

    private JSONObject processGet() {
        // optString gives "" for a missing key, so a call without "key" hits the empty check and
        // returns null without reading storage.
        String key = this.params.optString("key");

        if(StringHelper.isNullOrEmpty(key)) {
            return null;
        }
        else {
            return this.generateResultWithObject(this._get(key));
        }
    }

    private String _get(String key) {
        String finalKey = this.buildFinalKey(key);
        // A null default makes an absent key yield null, which generateResultWithObject turns into
        // an empty object.
        return SharedPreferencesHelper.getString(finalKey, null);
    }

    private JSONObject processSet() {
        String key = this.params.optString("key");
        // isNull is true both for a missing "value" and for a JSON null, so both become Java null;
        // other values go through optString, so a number 5 is stored as "5".
        String value = !this.params.isNull("value") ? this.params.optString("value") : null;

        if(StringHelper.isNullOrEmpty(key)) {
            return null;
        }
        else {
            this._set(key, value);
            return null;
        }
    }

    private void _set(String key, String value) {
        // An empty or null value removes the key, so a later get answers {} rather than an empty
        // string.
        if(StringHelper.isNullOrEmpty(value)) {
            this._remove(key);
            return;
        }
        String finalKey = this.buildFinalKey(key);
        SharedPreferencesHelper.putString(finalKey, value);
    }

    private JSONObject processRemove() {
        String key = this.params.optString("key");

        if(StringHelper.isNullOrEmpty(key)) {
            return null;
        }
        else {
            this._remove(key);
            return null;
        }
    }

    private void _remove(String key) {
        String finalKey = this.buildFinalKey(key);
        SharedPreferencesHelper.removeKey(finalKey);
    }
}
