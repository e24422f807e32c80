/*
 * Serves as the object the WebView exposes to page JavaScript. The page calls processNativeFromJs
 * with a class name, method, params as JSON text and a request id. The call is routed to a new
 * helper chosen by class name, and the helper's JSONObject is returned as a string, with null sent
 * as "{}". Asynchronous helpers later call invokeJsCallback, which builds a call to
 * WebviewJsBridge.invokeCallbackFromNative and runs it in the page through loadUrl on the main
 * thread. Methods marked @JavascriptInterface are called on a WebView background thread, not the
 * UI thread.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.dravodex.adianteapps.lib.core.helper.Configuration;
import com.dravodex.adianteapps.lib.core.helper.StringHelper;

import org.json.JSONObject;

public class WebViewJsBridgeJsInterface {
    private WebView webview;

    public WebViewJsBridgeJsInterface(WebView webview) {
        this.webview = webview;
    }

    @JavascriptInterface
    public String processNativeFromJs(String wjbClassName, String methodName, String paramsJsonString, String requestId) {
        // A blank class, method or request id returns null to JavaScript rather than "{}", so the
        // page can tell a rejected call from an empty answer.
        if( StringHelper.isNullOrEmpty(wjbClassName) ||  StringHelper.isNullOrEmpty(methodName) || StringHelper.isNullOrEmpty(requestId) ) {
            return null;
        }
        return this._processNativeFromJs(wjbClassName, methodName, paramsJsonString, requestId);
    }

    public void invokeJsCallback(String requestId, JSONObject params) {
        String code = this.generateJsCallbackCode(requestId, params);
        this.executeJsCallbackOnMainThread( code );
    }

    /********************/
    /* PRIVATE METHODS */
    /******************/

    private String _processNativeFromJs(String wjbClassName, String methodName, String paramsJsonString, String requestId) {
        // Params text that is null or not valid JSON parses to an empty object, so helpers can
        // read params with optString without a null check.
        JSONObject paramsJson = this.parseJsonParams(paramsJsonString);

        JSONObject returnJson = this._processNativeFromJsWithCorrespondingClass(wjbClassName, methodName, paramsJson, requestId);

        return this.convertJsonObjectToString(returnJson);
    }

    private JSONObject _processNativeFromJsWithCorrespondingClass(String wjbClassName, String methodName, JSONObject paramsJson, String requestId) {
        // Each call gets a fresh helper, matched by class name regardless of case; an unknown
        // class leaves it null and the page receives "{}".
        JsBridgeHelperBase helperInstance = null;

        if( StorageJsBridgeHelper.WJB_CLASS_NAME.equalsIgnoreCase(wjbClassName) ) {
            helperInstance = new StorageJsBridgeHelper(this, wjbClassName, methodName, paramsJson, requestId);

        } else if( TestAsyncJsBridgeHelper.WJB_CLASS_NAME.equalsIgnoreCase(wjbClassName) ) {
            helperInstance = new TestAsyncJsBridgeHelper(this, wjbClassName, methodName, paramsJson, requestId);
        }

        if(helperInstance != null) {
            return helperInstance.processNativeFromJs();
        } else {
            return null;
        }
    }

    private JSONObject parseJsonParams(String paramsJsonString) {
        try {
            return new JSONObject(paramsJsonString);
        } catch ( Throwable t ) {
            return new JSONObject();
        }
    }

    private String convertJsonObjectToString(JSONObject json) {
        if( json == null ) {
            return "{}";
        } else {
            return json.toString();
        }
    }

    private String generateJsCallbackCode(String requestId, JSONObject returnObject) {
        // requestId is quoted as a JS string literal so it cannot break out of the call
        return "WebviewJsBridge.invokeCallbackFromNative(" + JSONObject.quote(requestId) + ", " + this.convertJsonObjectToString(returnObject) + ");";
    }

    private void executeJsCallbackOnMainThread(final String jsCode) {
        // WebView calls must run on the UI thread, while this is reached from the bridge thread or
        // from background task callbacks, so the script is posted to the main looper obtained from
        // Configuration's context.
        new Handler(Configuration.getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A "javascript:" URL runs the code in the page that is loaded at that moment,
                // instead of navigating away.
                webview.loadUrl("javascript:" + jsCode);
            }
        });
    }

}
