package net.ralbezo.live;

import android.webkit.ValueCallback;

// Résultat d'un script : s'il n'est pas « ok » et que l'application n'est pas activée, on signale « tag:résultat ».
public final class JsResultCallback implements ValueCallback<String> {
    public final MainActivity activity;
    public final String tag;

    public JsResultCallback(MainActivity activity, String tag) {
        this.activity = activity;
        this.tag = tag;
    }

    @Override
    public final void onReceiveValue(String result) {
        MainActivity a = activity;
        String t = tag;
        // evaluateJavascript delivers a string result as a JSON literal such as "\"ok\"", so the
        // quotes are stripped. Null counts as not ok.
        String s = (result == null) ? "" : result.replace("\"", "").trim();
        // Once the app is activated, results are ignored.
        if (!"ok".equals(s) && !a.isActivated()) {
            a.showActivationDialog(t + ":" + s);
        }
    }
}
