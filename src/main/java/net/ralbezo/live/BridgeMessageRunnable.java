/*
 * Delivers a string payload to one of four handlers chosen by kind: 0 stores a new video render
 * mode, 1 shows a short toast, 2 sends an activation code to the server, and any other kind runs
 * the payload as JavaScript. Outcomes of the activation claim go back to the page as
 * receiveActivation events or through bridge.sendActivation.
 */
package net.ralbezo.live;

import android.content.Context;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;

import org.json.JSONObject;

public final class BridgeMessageRunnable implements Runnable {
    public final String payload;
    public final MainActivity.CinavoBridge bridge;
    public final int kind;
    public BridgeMessageRunnable(MainActivity.CinavoBridge bridge, String payload, int kind) {
        this.bridge = bridge;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // Same mode is a no-op; a new mode is saved and playback stopped so it takes
                // effect on the next start.
                if (!payload.equals(bridge.activity.renderMode())) {
                    bridge.appContext.getSharedPreferences("devplayer", Context.MODE_PRIVATE)
                            .edit().putString("video-render-mode", payload).apply();
                    bridge.stopPlayback();
                }
                break;
            case 1:
                Toast.makeText(bridge.appContext, payload,
                        Toast.LENGTH_SHORT).show();
                break;
            case 2:
                try {
                    String device = EncryptedConfigStore.getDeviceId(bridge.appContext);
                    // Form body; a null payload becomes an empty code, and spaces encode as plus,
                    // so "AB 12" becomes code=AB+12.
                    String body = new StringBuilder("code=").append(URLEncoder.encode(payload == null ? "" : payload, "UTF-8"))
                            .append("&device=").append(URLEncoder.encode(device, "UTF-8")).toString();
                    String response = ConnectionConfigurator.postForm(EncryptedConfigStore.activationUrl + "/claim", body);
                    JSONObject result = new JSONObject(response);
                    // Only an explicit ok true counts as accepted; a missing flag is treated as
                    // rejected and the server message, or an empty one, is quoted back.
                    if (result.optBoolean("ok", false)) {
                        Diagnostics.recordEvent("activation_result", "phase", "accepted");
                        bridge.sendActivation();
                    } else {
                        Diagnostics.recordEvent("activation_result", "phase", "rejected");
                        bridge.postEvent("receiveActivation",
                                "{\"active\":false,\"message\":" + JSONObject.quote(result.optString("message", ""))
                                + "}");
                    }
                } catch (Exception e) {
                    // Network errors and unparsable responses both end here as a network error.
                    bridge.postEvent("receiveActivation", "{\"active\":false,\"error\":\"network\"}");
                }
                break;
            default:
                // Prefers the activity's WebView and falls back to the bridge's own; with neither,
                // the script is dropped.
                WebView webView = bridge.activity.webView != null ? bridge.activity.webView : bridge.bridgeWebView;
                if (webView != null) webView.evaluateJavascript(payload, null);
                break;
        }
    }

}
