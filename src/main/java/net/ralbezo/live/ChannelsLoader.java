/*
 * Loads one library's channel list, tags each channel with the library, applies the bridge's
 * category fix, saves the whole payload to channels-<library>.json and returns it. A per-library
 * lock from MainActivity is held for the whole fetch and write, so this runs one at a time with
 * other holders of that lock. Failures never propagate: the caller gets an object holding only the
 * library, which tells it apart from a full payload with channels.
 */
package net.ralbezo.live;

import android.os.SystemClock;

import java.util.concurrent.Callable;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChannelsLoader implements Callable {

    /**
     * Canal d'evenements WebView.
     */
    public final MainActivity.CinavoBridge bridge;
    /**
     * Identifiant de bibliotheque.
     */
    public final String library;
    /**
     * URL de base.
     */
    public final String baseUrl;
    /**
     * Jeton joint.
     */
    public final String token;

    public ChannelsLoader(MainActivity.CinavoBridge bridge, String library, String baseUrl, String token) {
        this.bridge = bridge;
        this.library = library;
        this.baseUrl = baseUrl;
        this.token = token;
    }

    @Override
    public Object call() throws Exception {
        String baseUrl = this.baseUrl;
        String token = this.token;
        MainActivity.CinavoBridge bridge = this.bridge;
        MainActivity activity = bridge.activity;
        String library = this.library;
        ReentrantLock lock = MainActivity.getLibraryLock(activity, library);
        // Taken before the try, so the finally only unlocks a lock this thread holds, including
        // when the fetch throws.
        lock.lock();
        SystemClock.elapsedRealtime();
        try {
            String rawJson = ConnectionConfigurator.fetchJson(baseUrl + "/channels?library=" + library + "&presentation=disparo",
                    token, null);
            JSONObject payload = new JSONObject(rawJson);
            JSONArray channels = payload.optJSONArray("channels");
            if (channels == null) throw new Exception("reponse sans channels");
            for (int index = 0; index < channels.length(); index++) {
                JSONObject channel = channels.optJSONObject(index);
                // Entries that are not objects are left in the array untouched.
                if (channel != null) {
                    channel.put("library", library);
                    MainActivity.CinavoBridge.applyCategoryFix(channel, library);
                }
            }
            MainActivity.writeFileAtomic(bridge.appContext, "channels-" + library + ".json", payload.toString());
            channels.length();
            SystemClock.elapsedRealtime();
            return payload.put("library", library);
        } catch (Exception e) {
            // Network errors, invalid JSON and a missing channels array all end here, and the
            // cause is dropped.
            return new JSONObject().put("library", library);
        } finally {
            lock.unlock();
        }
    }
}
