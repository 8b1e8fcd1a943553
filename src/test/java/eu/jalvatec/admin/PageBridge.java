package eu.jalvatec.admin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.time.Duration;

/**
 * Plays the host's part under Robolectric: starts MainActivity as Android would, sends the page's
 * calls through Capacitor's JavaScript bridge, plays the network that discover listens to, and
 * reads the answers that the bridge sends back to the page.
 */
class PageBridge {

    final MainActivity activity;
    private final WebView webView;
    private int calls;

    PageBridge() {
        // The device's part: Capacitor checks the installed WebView's version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
    }

    /** Sends a call as the page's JavaScript does, and returns its callback id. */
    String send(String method, String options) throws Exception {
        String id = "page" + ++calls;
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", id);
        message.put("pluginId", "PrinterDiscovery");
        message.put("methodName", method);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return id;
    }

    /**
     * Announces a service to the listeners that discover registered: found under its type, then
     * resolved at host and port, or, with no host, failing to resolve.
     */
    void announce(String name, String type, String host, int port) throws Exception {
        ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(Context.NSD_SERVICE));
        // discover registers its listeners on Capacitor's plugin thread.
        for (int i = 0; i < 500 && nsd.getDiscoveryListeners(type) == null; i++) Thread.sleep(10);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        for (NsdManager.DiscoveryListener listener : nsd.getDiscoveryListeners(type)) listener.onServiceFound(info);
        for (NsdManager.ResolveListener listener : nsd.getResolveListeners(info)) {
            if (host == null) {
                listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                info.setHost(InetAddress.getByName(host));
                info.setPort(port);
                listener.onServiceResolved(info);
            }
        }
    }

    /** The answer to the call with this id that the page has been sent, or null. */
    String answered(String id) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js != null && js.contains("\"callbackId\":\"" + id + "\"") ? js : null;
    }

    /** Waits for the answer, running the main thread's tasks with its clock going on. */
    String answer(String id) throws Exception {
        for (int i = 0; i < 2000 && answered(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return answered(id);
    }
}
