package asia.thainuki.positive;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts MainActivity under Robolectric and calls its plugins the web UI's way: a JSON message
 * posted into the bridge's "androidBridge" interface, the answer read back from the JavaScript
 * that the bridge hands the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {

    final Application app = RuntimeEnvironment.getApplication();
    MainActivity activity;
    WebView webView;
    private int callbacks;

    @Before
    public void startApp() {
        // The host's part: Robolectric has no installed WebView package.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Posts the call as the web UI does; returns its callback id. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = "test" + ++callbacks;
        MessageHandler handler = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject()
            .put("callbackId", callbackId)
            .put("pluginId", plugin)
            .put("methodName", method)
            .put("options", options)
            .toString());
        return callbackId;
    }

    /** Waits for the bridge's answer to the call: success, and data or error. */
    JSONObject answer(String callbackId) throws Exception {
        // Plugin methods run on the bridge's thread, Printer's on threads of their own.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
        }
        throw new AssertionError(callbackId + " got no answer");
    }

    static JSONObject data(JSONObject answer) throws Exception {
        assertEquals(answer.toString(), true, answer.getBoolean("success"));
        return answer.optJSONObject("data") != null ? answer.getJSONObject("data") : new JSONObject();
    }

    /** The error of a rejected call: message, and code and data where the plugin gives them. */
    static JSONObject error(JSONObject answer) throws Exception {
        assertEquals(answer.toString(), false, answer.getBoolean("success"));
        return answer.getJSONObject("error");
    }

    JSONObject resolved(String plugin, String method, JSONObject options) throws Exception {
        return data(answer(post(plugin, method, options)));
    }

    JSONObject rejected(String plugin, String method, JSONObject options) throws Exception {
        return error(answer(post(plugin, method, options)));
    }
}
