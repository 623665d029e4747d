/*
 * Runs one of four deferred actions chosen by kind, using three untyped slots whose types depend
 * on that kind. Kind 0 reports an episode as finished and asks the page for the next one. Kind 1
 * shows a loaded bitmap and reveals a view. Kind 2 calls a named page function with an id. Any
 * other kind refreshes one library's channel catalog and writes it to a file. run casts the slots
 * without checking them, so callers must pass matching types.
 */
package net.ralbezo.live;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

// Tâches différées de MainActivity ; la branche exécutée est choisie par `kind`.
public final class MainActivityTask implements Runnable {
  public final int kind;
  public final Object first, second, third;

  public MainActivityTask(Object first, Object second, Object third, int kind) {
    this.kind = kind;
    this.first = first; this.second = second; this.third = third;
  }

  /**
   * This constructor sets kind 3 and stores library in second and lock in third, the reverse of
   * its argument order.
   */
  public MainActivityTask(MainActivity.CinavoBridge bridge, ReentrantLock lock, String library) {
    kind = 3;
    first = bridge; third = lock; second = library;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        MainActivity activity = (MainActivity) first;
        String actionTitle = (String) second;
        String nextEpisodeId = (String) third;
        try {
            // Passing equal position and duration values reports the episode as fully watched
            // before moving on.
            activity.reportVodProgress(100000L, 100000L);
            activity.showOsdMessage("" + (char)0x23ed + " " + (char)0xc9 + "pisode suivant : " +
                (actionTitle.isEmpty() ? nextEpisodeId : actionTitle));
            if (activity.webView != null) {
                // The && guard makes the call a no-op when the page has not defined that function.
                activity.webView.evaluateJavascript(
                    "window.playNextSeriesEpisode57&&window.playNextSeriesEpisode57(" +
                    JSONObject.quote(nextEpisodeId) + ")", null);
            }
        } catch (Exception ignored) {}
        break;
      }
      case 1: {
        ImageView cover = (ImageView) first;
        Bitmap bitmap = (Bitmap) second;
        View revealed = (View) third;
        try {
            cover.setImageBitmap(bitmap);
            revealed.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
        break;
      }
      case 2: {
        MainActivity.CinavoBridge bridge = (MainActivity.CinavoBridge) first;
        String function = (String) second;
        String id = (String) third;
        WebView target = bridge.activity.webView;
        // Falls back to the bridge's own WebView when the activity has none; if both are null,
        // nothing runs.
        if (target == null) target = bridge.bridgeWebView;
        if (target != null) {
            // Only the id is quoted as a JavaScript string literal; the function name is inserted
            // into the script as given.
            String callback = function + "(" + org.json.JSONObject.quote(id) + ")";
            target.evaluateJavascript(callback, null);
        }
        break;
      }
      default: {
        MainActivity.CinavoBridge bridge = (MainActivity.CinavoBridge) first;
        String lib = (String) second;
        ReentrantLock lock = (ReentrantLock) third;
        Context appCtx = bridge.appContext;
        // If another refresh already holds the lock, this one is skipped and posts no event at
        // all.
        if (lock.tryLock()) {
            try {
                JSONObject cfg = EncryptedConfigStore.readConfig(appCtx);
                String base = cfg.optString("base", ""), token = cfg.optString("token", "");
                if (base.isEmpty() || token.isEmpty()) throw new Exception("no-config");
                String body = ConnectionConfigurator.fetchJson(base + "/channels?library=" + lib + "&presentation=disparo", token, null);
                JSONObject j = new JSONObject(body);
                JSONArray chs = j.optJSONArray("channels");
                if (chs == null) throw new Exception("no-channels");
                // Each channel is tagged with its library and passed to applyCategoryFix before
                // the file is written.
                for (int q = 0; q < chs.length(); q++) {
                    JSONObject o = chs.optJSONObject(q);
                    if (o != null) {
                        o.put("library", lib);
                        MainActivity.CinavoBridge.applyCategoryFix(o, lib);
                    }
                }
                MainActivity.writeFileAtomic(appCtx, "channels-" + lib + ".json", j.toString());
                chs.length();
                // Example: library fr with 120 channels posts {"library":"fr","total":120}.
                bridge.postEvent("receiveChannelsReady", "{\"library\":\"" + lib + "\",\"total\":" + chs.length() + "}");
            } catch (Exception e) {
                // Any failure, including missing config or a missing channels array, posts the
                // same error event.
                bridge.postEvent("receiveLiveGuideError47", "{\"library\":\"" + lib + "\"}");
            } finally { lock.unlock(); }
        }
        break;
      }
    }
  }
}
