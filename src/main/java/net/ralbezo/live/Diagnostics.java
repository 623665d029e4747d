/*
 * Collects timestamped diagnostic events in memory for the life of the process and turns them into
 * JSON reports with device details. recordEvent buffers each event and decides whether it is
 * severe. A severe event triggers scheduleErrorReport, which saves a report to a pending file and
 * posts a delayed task. sendReport starts an upload thread guarded by the sending flag. All state
 * is static, and appContext must be set before files are touched.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;

import app.relay.Endpoints;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Diagnostics {
    public static final String uploadUrl = Endpoints.urls[5];
    /**
     * Les 24 premiers evenements sont gardes dans events, puis les 196 plus recents ici.
     */
    public static final ArrayDeque<JSONObject> overflowEvents = new ArrayDeque<>();
    /**
     * Holds at most 24 items; together with overflowEvents a report carries at most 220 events.
     */
    public static final ArrayList<JSONObject> events = new ArrayList<>();
    public static int versionCode;
    public static String runId;
    public static long startTime;
    public static String versionName;
    public static String lastReportId = "";
    public static WeakReference activityRef;
    public static Context appContext;
    public static boolean sending, errorScheduled;
    /**
     * Signe l'apparition des donnees video.
     */
    public static boolean playerSampleSeen;
    public static File getPendingFile() { return new File(appContext.getFilesDir(), "diagnostic-pending.json"); }
    /**
     * Reads in 4 KiB chunks and fails with IOException once the total would pass 131072 bytes.
     */
    public static synchronized String readPendingFile() throws IOException { try (FileInputStream input = new FileInputStream(getPendingFile())) { ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] chunk = new byte[4096]; for (;;) { int read = input.read(chunk); if (read == -1) break; if (output.size() + read > 131072) throw new IOException("size"); output.write(chunk, 0, read); } return output.toString("UTF-8"); } }

    public static synchronized void writePendingFile(String pending) throws IOException {
        File temporary = new File(appContext.getFilesDir(), "diagnostic-pending.tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(pending.getBytes("UTF-8"));
            // Synced before the rename, so the pending file is only ever replaced by content
            // already on disk; a failed rename becomes an IOException.
            output.getFD().sync();
        }
        if (!temporary.renameTo(getPendingFile()))
            throw new IOException("pending write");
    }

    /**
     * Deletes only when the file still holds exactly the given text, so a newer report written in
     * the meantime survives.
     */
    public static synchronized void deletePendingIfMatches(String pending) throws IOException { if (getPendingFile().isFile() && pending.equals(readPendingFile())) getPendingFile().delete(); }
    /**
     * Pairs are read as key, value, key, value; an odd trailing key is dropped. Severe cases are:
     * any web_error; activation_result or player_sample with error_type; player_event with
     * event_type 266; player_stage with http_status 400 or more; a web event after 10 s unless it
     * has get_config true, demo false and error_type none or absent; and a playing sample with
     * time_ms 9000 and frame_age_ms 9000, both over 8000. The player prefix maps to
     * video-ecran-noir.
     */
    public static synchronized void recordEvent(String kind, Object... pairs) { if (appContext == null) return; if ("player_sample".equals(kind)) playerSampleSeen = true; try { JSONObject detail = new JSONObject(); int i = 0; while (i + 1 < pairs.length) { detail.put(String.valueOf(pairs[i]), pairs[i + 1]); i += 2; } JSONObject item = new JSONObject(); item.put("t", SystemClock.elapsedRealtime() - startTime); item.put("kind", kind); item.put("data", detail); if (events.size() < 24) events.add(item); else { while (overflowEvents.size() >= 196) overflowEvents.removeFirst(); overflowEvents.addLast(item); } boolean severe = kind.equals("web_error") || kind.equals("activation_result") && detail.has("error_type") || kind.equals("player_sample") && detail.has("error_type") || kind.equals("player_event") && detail.optInt("event_type") == 266 || kind.equals("player_stage") && detail.optInt("http_status") >= 400; if (kind.equals("web") && SystemClock.elapsedRealtime() - startTime > 10000 && !(detail.optBoolean("get_config") && !detail.optBoolean("demo") && "none".equals(detail.optString("error_type", "none")))) severe = true; if (kind.equals("player_sample") && detail.optBoolean("playing") && detail.optLong("time_ms") > 8000 && detail.optLong("frame_age_ms") > 8000) severe = true; if (severe) scheduleErrorReport(kind.startsWith("player") ? "video-ecran-noir" : (kind.startsWith("web") || kind.startsWith("activation") ? "activation-demarrage" : "application")); } catch (Exception ignored) {} }
    /**
     * Records only the exception's simple class name, not its message.
     */
    public static void recordException(String kind, Exception e) { recordEvent(kind, "error_type", e.getClass().getSimpleName()); }

    public static void saveLocalReport() {
        try {
            byte[] bytes = buildReport().toString().getBytes("UTF-8");
            // A report over 131072 bytes is not saved, and any earlier local file is kept.
            if (bytes.length <= 131072) {
                try (FileOutputStream output = appContext.openFileOutput("live-diagnostic.json", Context.MODE_PRIVATE)) {
                    output.write(bytes);
                }
            }
        } catch (Exception ignored) {}
    }

    public static synchronized JSONObject buildReport() throws JSONException {
        JSONObject report = new JSONObject();
        JSONObject device = new JSONObject();
        report.put("schema", 1);
        report.put("app", "cinavo-live");
        report.put("category", "activation-demarrage");
        report.put("run_id", runId);
        report.put("version_code", versionCode);
        report.put("version_name", versionName);
        device.put("manufacturer", sanitize(Build.MANUFACTURER));
        device.put("model", sanitize(Build.MODEL));
        device.put("android_release", sanitize(Build.VERSION.RELEASE));
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("security_patch", sanitize(Build.VERSION.SECURITY_PATCH));
        device.put("abis", sanitize(TextUtils.join(",", Build.SUPPORTED_ABIS)));
        try { PackageInfo webView = WebView.getCurrentWebViewPackage(); if (webView != null) { device.put("webview_package", sanitize(webView.packageName)); device.put("webview_version", sanitize(webView.versionName)); } } catch (Throwable ignored) {}
        report.put("device", device);
        JSONArray collected = new JSONArray();
        for (JSONObject item : events) collected.put(item);
        for (JSONObject item : overflowEvents) collected.put(item);
        report.put("events", collected);
        return report;
    }



    public static void scheduleErrorReport(String category) {
        if (errorScheduled || appContext == null) return;
        long now = System.currentTimeMillis();
        long last = appContext.getSharedPreferences("live-diagnostics", Context.MODE_PRIVATE).getLong("last_error_scheduled", 0L);
        // A stored timestamp less than 15 minutes old, such as 10 minutes, suppresses the report
        // even across restarts; errorScheduled, once set, blocks every later call.
        if (last > 0 && now - last < 15 * 60 * 1000L) return;
        appContext.getSharedPreferences("live-diagnostics", Context.MODE_PRIVATE).edit().putLong("last_error_scheduled", now).apply();
        errorScheduled = true;
        // The report is written before the delayed task is posted, so it is kept if the process
        // dies during the 10 s delay; a failed write is ignored and the task is still posted.
        try { JSONObject report = buildReport(); report.put("category", category); writePendingFile(report.toString()); } catch (Exception ignored) {}
        new Handler(Looper.getMainLooper()).postDelayed(new BackgroundTask(category, 1), 10000);
    }


    public static void sendReport(int attempt, Activity activity, TextView status, String category) {
        // Checking and setting sending under the class lock lets only one upload start at a time;
        // a second call only updates the status text.
        synchronized (Diagnostics.class) {
            if (sending) {
                if (status != null)
                    status.setText("Sending…");
                return;
            }
            sending = true;
        }
        if (status != null)
            status.setText("Sending diagnostic…");
        new Thread(new ReportUploader(attempt, activity, status, category), "live-diagnostic-send").start();
    }

    public static String sanitize(String text) {
        // Each disallowed character becomes an underscore and the result is cut to 96 characters;
        // null gives an empty string, and Pixel™ 7 becomes Pixel_ 7.
        String clean = (text == null ? "" : text).replaceAll("[^A-Za-z0-9 .,_+()/-]", "_");
        return clean.substring(0, Math.min(96, clean.length()));
    }

}
