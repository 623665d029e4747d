/*
 * Fetches one library's catalog on a worker and reports the result to the web page through the
 * bridge as one of three events. The connection config supplies the base URL and the token. The
 * download goes to catalog-<library>.json under the app files directory, and a successful download
 * also stamps a per-library preference. Any failure falls back on whether the given cache file
 * exists: a refresh with a cache reports no change, a missing cache reports an error, and a first
 * load with a cache posts nothing.
 */
package net.ralbezo.live;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import org.json.JSONObject;

public final class CatalogRefreshTask implements Runnable {

    public final MainActivity.CinavoBridge bridge;
    /**
     * Identifiant de bibliotheque.
     */
    public final String library;
    /**
     * Preferences locales.
     */
    public final SharedPreferences prefs;
    /**
     * Rafraichissement d'un catalogue deja charge.
     */
    public final boolean refresh;
    /**
     * Catalogue memorise.
     */
    public final File cacheFile;

    public CatalogRefreshTask(MainActivity.CinavoBridge bridge, String library, SharedPreferences prefs,
                       boolean refresh, File cacheFile) {
        this.bridge = bridge;
        this.library = library;
        this.prefs = prefs;
        this.refresh = refresh;
        this.cacheFile = cacheFile;
    }

    @Override
    public void run() {
        String library = this.library;
        SharedPreferences prefs = this.prefs;
        boolean refresh = this.refresh;
        MainActivity.CinavoBridge bridge = this.bridge;
        Context appContext = bridge.appContext;
        try {
            JSONObject config = EncryptedConfigStore.readConfig(appContext);
            String base = config.optString("base", "");
            // An empty base makes this step fail into the catch, so a missing config is handled
            // the same way as a network failure.
            if (base.isEmpty()) throw new Exception("no-config");
            String url = base + "/catalog?library=" + library;
            boolean changed = ConnectionConfigurator.downloadSynchronized(url, config.optString("token", ""),
                    new File(appContext.getFilesDir(), "catalog-" + library + ".json"));
            // Written only after the download returns without throwing; it stores the value 105
            // under a key suffixed with the library.
            prefs.edit().putInt("motor_replay_v105_" + library, 105).apply();
            if (refresh)
                bridge.postEvent("receiveCatalogRefresh", new JSONObject()
                        .put("library", library).put("changed", changed).toString());
            else
                bridge.postEvent("receiveCatalogReady", "{\"library\":\"" + library + "\"}");
        } catch (Exception e) {
            File cacheFile = this.cacheFile;
            if (refresh && cacheFile.isFile())
                bridge.postEvent("receiveCatalogRefresh",
                        "{\"library\":\"" + library + "\",\"changed\":false}");
            if (!cacheFile.isFile())
                bridge.postEvent("receiveCatalogError",
                        "{\"library\":\"" + library + "\",\"message\":\""
                                + e.getClass().getSimpleName() + "\"}");
        }
    }
}
