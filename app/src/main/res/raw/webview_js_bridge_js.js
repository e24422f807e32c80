// The page's half of the native bridge: WebviewJsBridge.call(className, methodName, params,
// callback) asks the app's Android_WebViewJsBridge and returns its parsed answer; an answer that
// comes later is handed to the callback through invokeCallbackFromNative.
var WebviewJsBridge = (function () {
    var lastRequestId = 0;
    var callbacks = {};

    function call(className, methodName, params, callback) {
        var requestId = 'wjb_' + (++lastRequestId) + '_' + new Date().getTime();
        if (callback) {
            callbacks[requestId] = callback;
        }
        var result = Android_WebViewJsBridge.processNativeFromJs(className, methodName, JSON.stringify(params || {}), requestId);
        return result ? JSON.parse(result) : {};
    }

    function invokeCallbackFromNative(requestId, result) {
        var callback = callbacks[requestId];
        delete callbacks[requestId];
        if (callback) {
            callback(result);
        }
    }

    return {
        call: call,
        invokeCallbackFromNative: invokeCallbackFromNative,
        Storage: {
            get: function (key) {
                return call('storage', 'get', {key: key}).returnValue;
            },
            set: function (key, value) {
                call('storage', 'set', {key: key, value: value});
            },
            remove: function (key) {
                call('storage', 'remove', {key: key});
            }
        }
    };
})();
