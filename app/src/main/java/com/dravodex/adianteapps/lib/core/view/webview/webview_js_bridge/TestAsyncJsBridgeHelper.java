/*
 * Shows how a bridge call can answer asynchronously: the "test" method of class "test_async"
 * starts a CustomAsyncTask and returns null at once, so the page's direct answer is "{}". The
 * background step builds two strings that carry random numbers and sleeps three seconds. Then
 * onOk, or onError with fixed strings, sends {"a": ..., "b": ...} through invokeJsCallback under
 * the original request id. The thread these callbacks run on does not matter, since the interface
 * posts the script to the main looper.
 */
package com.dravodex.adianteapps.lib.core.view.webview.webview_js_bridge;

import com.dravodex.adianteapps.lib.core.helper.CustomAsyncTask;

import java.util.Random;

import org.json.JSONObject;

public class TestAsyncJsBridgeHelper extends JsBridgeHelperBase {
    private class TestAsyncIn {
        String input;
    }

    private class TestAsyncOut {
        String a;
        String b;
    }

    private class TestAsyncTask extends CustomAsyncTask<TestAsyncIn, TestAsyncOut> {
        @Override
        protected TestAsyncOut executeInBackground(TestAsyncIn testAsyncIn) throws Throwable {
            TestAsyncOut testAsyncOut = new TestAsyncOut();
            testAsyncOut.a = "a async " + new Random().nextInt();
            testAsyncOut.b = "b async " + new Random().nextInt();

            Thread.sleep(3000); // 3 seconds

            return testAsyncOut;
        }

        @Override
        protected void onError(int requestCode, TestAsyncIn testAsyncIn, Throwable throwable) {
            // On failure, fixed error strings are still sent, so the page's pending callback for
            // this request id is still called.
            processTestCallback("error a", "error b");
        }

        @Override
        protected void onOk(int requestCode, TestAsyncIn testAsyncIn, TestAsyncOut testAsyncOut) {
            processTestCallback(testAsyncOut.a, testAsyncOut.b);
        }
    }

    public static String WJB_CLASS_NAME = "test_async";
    public static String METHOD_NAME_TEST = "test";

    public TestAsyncJsBridgeHelper(WebViewJsBridgeJsInterface webViewJsBridgeJsInterface, String wjbClassName, String method, JSONObject params, String requestId) {
        super(webViewJsBridgeJsInterface, wjbClassName, method, params, requestId);
    }

    @Override
    public JSONObject processNativeFromJs() {
        if( this.isMethod(METHOD_NAME_TEST) ) {
            return this.processTest();

        } else {
            return null;
        }
    }

    private JSONObject processTest() {
        TestAsyncIn testAsyncIn = new TestAsyncIn();
        testAsyncIn.input = "input";

        // Returning null right after starting the task is what makes this call asynchronous; the
        // result only arrives through processTestCallback.
        new TestAsyncTask().executeAsync(testAsyncIn);

        return null;
    }

    private void processTestCallback(String a, String b) {
        JSONObject resultJson = new JSONObject();
        // If a put fails, the exception is swallowed and the object is still sent, possibly
        // without one of the keys.
        try {
            resultJson.put("a", a);
            resultJson.put("b", b);
        } catch (Throwable t){
        }
        this.invokeJsCallback(resultJson);
    }
}
