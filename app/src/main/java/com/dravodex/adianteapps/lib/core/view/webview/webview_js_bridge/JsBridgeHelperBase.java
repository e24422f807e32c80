/*
 * Holds one call from the page's JavaScript (class name, method, parsed params and request id),
 * and each subclass acts on it in processNativeFromJs. A synchronous answer is the JSONObject that
 * method returns. Asynchronous work answers later through invokeJsCallback, which sends the stored
 * request id back so the page can match the reply to its call.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import org.json.JSONObject;

public abstract class JsBridgeHelperBase {
    private WebViewJsBridgeJsInterface webViewJsBridgeJsInterface;
    protected String wjbClassName;
    protected String method;
    protected JSONObject params;
    protected String requestId;

    public JsBridgeHelperBase(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {
        this.webViewJsBridgeJsInterface = webViewJsBridgeJsInterface;
        this.wjbClassName = wjbClassName;
        this.method = method;
        this.params = params;
        this.requestId = requestId;
    }

    protected boolean isMethod(String methodName) {
        // The match ignores case, so "GET" and "get" pick the same branch; the interface rejects
        // an empty method name before any helper is built.
        return this.method.equalsIgnoreCase(methodName);
    }

    /**
     * Wraps a value as {"returnValue": value}; a null value gives {}, and any exception from put
     * also falls back to {}, so callers always get an object.
     */
    protected JSONObject generateResultWithObject(Object returnValue) {
        try {
            JSONObject json = new JSONObject();
            if(returnValue == null) {
                // no value - return empty json
            } else {
                json.put("returnValue", returnValue);
            }
            return json;
        } catch (Throwable t) {
            return new JSONObject();
        }
    }

    protected void invokeJsCallback(JSONObject params) {
        this.webViewJsBridgeJsInterface.invokeJsCallback(this.requestId, params);
    }

    public abstract JSONObject processNativeFromJs();
}
