/*
 * Performs one bridge action chosen by an integer code, working on the MainActivity reached
 * through the bridge and on its shared fields. Network actions 2, 7 and 9 read the base address
 * and token from EncryptedConfigStore and report results to the page as JSON strings through
 * bridge.postEvent. Action 4 chains itself: it posts a JavaScript focus call, then posts a new
 * instance with code 15 after 120 ms, which falls into the default branch and shows the soft
 * keyboard. Action 7 blocks while polling and waiting on downloads, and it clears reloadRunning
 * whatever the outcome.
 */
package net.ralbezo.live;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BridgeActionRunnable implements Runnable {
    public final MainActivity.CinavoBridge bridge;
    public final int action;
    public BridgeActionRunnable(MainActivity.CinavoBridge bridge, int action) {
        this.bridge = bridge;
        this.action = action;
    }

    @Override
    public void run() {
        // Same object as bridge.activity, which some branches still use directly.
        MainActivity activity = bridge.activity;
        switch (action) {
            case 0:
                bridge.activity.showActivationDialog("user_button");
                break;
            case 1:
                try {
                    String theme = bridge.activity.currentTheme();
                    // Unknown or null themes fall to the last colour, so only the three named
                    // themes get their own background; every value has alpha 0xFF, so it is fully
                    // opaque.
                    int bg = "espresso".equals(theme) ? 0xFF0F0B09
                            : "graphite".equals(theme) ? 0xFF0D0F13
                            : "velours".equals(theme) ? 0xFF100B1A : 0xFF08090B;
                    // Any failure while colouring the status bar or WebView is swallowed, so this
                    // action never throws.
                    activity.getWindow().setStatusBarColor(bg);
                    if (activity.webView != null) activity.webView.setBackgroundColor(bg);
                } catch (Throwable ignored) {
                }
                break;
            case 2:
                try {
                    JSONObject cfg = EncryptedConfigStore.readConfig(bridge.appContext);
                    String base = cfg.optString("base", "");
                    String secret = cfg.optString("token", "");
                    // An empty base reports no_config without touching the network; any exception
                    // from reading or measuring reports failed instead.
                    bridge.postEvent("receiveSpeedtest40", base.isEmpty()
                            ? "{\"ok\":false,\"error\":\"no_config\"}"
                            : ConnectionConfigurator.measureSpeed(base, secret));
                } catch (Exception e) {
                    bridge.postEvent("receiveSpeedtest40", "{\"ok\":false,\"error\":\"failed\"}");
                }
                break;
            case 3:
                bridge.stopPlayback();
                break;
            case 4:
                // Kind 3 reaches the default branch of BridgeMessageRunnable, which evaluates this
                // script; the && check skips focus when no search element exists.
                activity.mainHandler.post(new BridgeMessageRunnable(bridge,
                        "document.getElementById('search')&&document.getElementById('search').focus()", 3));
                // Code 15 hits the default branch below and shows the keyboard, 120 ms after the
                // focus script is posted.
                activity.mainHandler.postDelayed(
                        new BridgeActionRunnable(bridge, 15), 120L);
                break;
            case 5:
                bridge.sendActivation();
                break;
            case 6:
                if (activity.updateManager != null) activity.updateManager.checkForUpdates(true);
                break;
            case 7: {
                Context appContext = bridge.appContext;
                try {
                    JSONObject cfg = EncryptedConfigStore.readConfig(appContext);
                    String base = cfg.optString("base", "");
                    String secret = cfg.optString("token", "");
                    // Both values are required; the throw jumps to the error event and still runs
                    // the finally that clears reloadRunning.
                    if (base.isEmpty() || secret.isEmpty()) {
                        throw new Exception("no-config");
                    }
                    bridge.loadChannels("tous", true);
                    // wait until the channel download has finished
                    while (activity.channelsLoading.get()) {
                        // Polls every 100 ms until loadChannels has cleared channelsLoading.
                        Thread.sleep(100L);
                    }
                    File file = new File(appContext.getFilesDir(), "channels-tous.json");
                    // Reads the file the channel load wrote; a missing file or missing channels
                    // array throws into the error path.
                    JSONArray channels = new JSONObject(MainActivity.readFile(file)).getJSONArray("channels");
                    bridge.postEvent("receiveChannelsReady", "{\"library\":\"tous\",\"total\":" + channels.length() + "}");
                    bridge.postEvent("receiveContentReload", "{\"status\":\"channels\",\"channels\":" + channels.length() + "}");
                    // Two threads for eight languages, so at most two catalog downloads run at
                    // once.
                    ExecutorService pool = Executors.newFixedThreadPool(2);
                    ArrayList<Future<?>> futures = new ArrayList<>();
                    try {
                        String[] languages = {"es", "fr", "ar", "en", "in", "tr", "pt", "la"};
                        for (int i = 0; i < 8; i++) {
                            futures.add(pool.submit(new CatalogDownloadTask(bridge, base, languages[i], secret)));
                        }
                        for (Future<?> future : futures) {
                            // get rethrows a task failure as ExecutionException, which sends
                            // status error; shutdownNow in finally then interrupts the remaining
                            // tasks.
                            future.get();
                        }
                    } finally {
                        pool.shutdownNow();
                    }
                    // Catalog caches are cleared only after all eight downloads finished without
                    // error.
                    activity.catalogCache.evictAll();
                    activity.catalogMap.clear();
                    bridge.postEvent("receiveContentReload",
                            "{\"status\":\"done\",\"channels\":" + channels.length() + ",\"catalogs\":8}");
                } catch (Exception e) {
                    bridge.postEvent("receiveContentReload", "{\"status\":\"error\"}");
                } finally {
                    // Runs on success and on every caught failure, so a later reload is not
                    // blocked by a stale flag.
                    activity.reloadRunning.set(false);
                }
                break;
            }
            case 8:
                // Only while a player exists and is playing; case 10 makes the same check for a
                // paused player and passes true instead of false.
                if (activity.playbackActive && activity.playing && activity.mediaPlayer != null) {
                    activity.buildPlayerOverlay(activity.overlayTitle, false);
                }
                break;
            case 9:
                try {
                    JSONObject cfg = EncryptedConfigStore.readConfig(bridge.appContext);
                    String base = cfg.optString("base", "");
                    if (!base.isEmpty()) {
                        // The state endpoint is the base with /app-state appended; an empty token
                        // is passed as an empty string.
                        String response = ConnectionConfigurator.fetchJson(base.concat("/app-state"), cfg.optString("token", ""), null);
                        String version = new JSONObject(response).optString("catalog_version", "");
                        if (!version.isEmpty()) {
                            SharedPreferences statePrefs = bridge.appContext.getSharedPreferences("devplayer-state", Context.MODE_PRIVATE);
                            String previous = statePrefs.getString("catalog_version", "");
                            // Example: stored "" and fetched "v2" stores v2 silently; stored "v2"
                            // and fetched "v3" stores v3 and reports it; fetched "v3" again does
                            // nothing.
                            if (!version.equals(previous)) {
                                statePrefs.edit().putString("catalog_version", version).apply();
                                // the first stored version is not reported as a change
                                if (!previous.isEmpty()) {
                                    if (!activity.pageLoaded) {
                                        // Before the page has loaded the version is parked instead
                                        // of posted; a newer version overwrites one parked
                                        // earlier.
                                        activity.pendingStateVersion = version;
                                    } else {
                                        bridge.postEvent("receiveStateChanged", "{\"version\":" + JSONObject.quote(version) + "}");
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                }
                break;
            case 10:
                if (activity.playbackActive && !activity.playing && activity.mediaPlayer != null) {
                    activity.buildPlayerOverlay(activity.overlayTitle, true);
                }
                break;
            case 11: {
                TextView text = new TextView(activity);
                text.setPadding(28, 24, 28, 24);
                text.setTextSize(17.0F);
                text.setTextIsSelectable(true);
                // The closing sentence is added only when Diagnostics holds a non-empty last
                // report id.
                text.setText("Detected technical errors are reported automatically. You can also send a diagnostic after reproducing a problem.\n\nThe report includes the device model, Android/WebView, activation stages and player counters. No codes, passwords, pictures, audio or stream addresses.\n\n"
                        .concat(!Diagnostics.lastReportId.isEmpty() ? "Last diagnostic received by our team." : ""));
                Dialog dialog = new AlertDialog.Builder(activity).setTitle("Vantel \u00b7 Diagnostic")
                        .setView(text).setPositiveButton("Send diagnostic", null).setNegativeButton("Close", null)
                        .setNeutralButton("Copy report", null).create();
                // All three buttons are created with null listeners; their behaviour is left to
                // DialogShowListener with kind 0, which runs once the dialog is shown.
                dialog.setOnShowListener(new DialogShowListener(dialog, activity, text, 0));
                dialog.show();
                break;
            }
            case 12: {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Does nothing if the input method service is unavailable.
                if (imm != null) imm.hideSoftInputFromWindow(activity.webView.getWindowToken(), 0);
                break;
            }
            case 13:
                // prepareRestart runs first in every case; the restart below needs both a player
                // and a saved URL.
                activity.prepareRestart();
                if (activity.mediaPlayer != null && activity.currentUrl != null) {
                    View video = activity.videoView;
                    if (video != null) {
                        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) video.getLayoutParams();
                        String url = activity.currentUrl;
                        // The URL is copied out and the field cleared, then startPlayback gets the
                        // copy with the same headers and the video view's current layout params.
                        activity.currentUrl = null;
                        bridge.activity.startPlayback(url, activity.playbackHeaders, lp);
                    }
                }
                break;
            case 14:
                bridge.activity.restorePlayerIfNeeded();
                break;
            // Reached by code 15 from case 4 and by any other unlisted code.
            default: {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.showSoftInput(activity.webView, InputMethodManager.SHOW_IMPLICIT);
                break;
            }
        }
    }

}
