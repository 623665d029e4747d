/*
 * Turns a JSON snapshot returned from page script into a diagnostics event of alternating key and
 * value pairs. The pairs hold nine booleans, three counts clamped to 0 through 1,000,000, and the
 * error type only when it is one of five known names. A reply that can't be parsed records a
 * snapshot_parse web_error event instead.
 */
package net.ralbezo.live;

import android.webkit.ValueCallback;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.json.JSONTokener;

public final class WebSnapshotParser implements ValueCallback<String> {
  @Override
  public void onReceiveValue(String raw) {
    try {
      Object parsed = new JSONTokener(raw).nextValue();
      // evaluateJavascript results may arrive as a JSON-encoded string, which is parsed a second
      // time.
      JSONObject value = parsed instanceof String ? new JSONObject((String) parsed) : (JSONObject) parsed;
      ArrayList<Object> fields = new ArrayList<>();
      for (String key : new String[]{"winter", "alternate", "get_config", "state_defined", "demo", "required",
          "activation_visible", "native_ready", "active"}) { fields.add(key); fields.add(value.optBoolean(key)); }
      for (String key : new String[]{"channels", "catalog", "error_line"}) { fields.add(key); fields.add(Math.max(0, Math.min(1000000, value.optInt(key)))); }
      String error = value.optString("error_type", "");
      if (Arrays.asList("none", "syntax", "type", "reference", "other").contains(error)) { fields.add("error_type"); fields.add(error); }
      Diagnostics.recordEvent("web", fields.toArray());
    } catch (Exception error) {
      Diagnostics.recordEvent("web_error", "error_type", "snapshot_parse");
    }
  }
}
