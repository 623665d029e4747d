/*
 * Sends a diagnostic report on a background thread and hands the outcome to the UI thread. It
 * records an event, saves a local copy, builds the report, merges it with a pending file on
 * retries and POSTs it as JSON. Only a 201 reply with a small body, ok set to true and a LIVE- id
 * counts as success. The sending flag in Diagnostics is cleared under its class lock in every
 * case, and then a StatusRetryTask shows the message.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class ReportUploader implements Runnable {
    public final String category;
    public final int attempt;
    public final Activity activity;
    public final TextView statusView;

    public ReportUploader(int attempt, Activity activity, TextView statusView, String category) { this.attempt = attempt; this.activity = activity; this.statusView = statusView; this.category = category; }

    @Override
    public void run() {
        String message;
        boolean received = false;
        HttpURLConnection connection = null;
        try {
            Diagnostics.recordEvent("upload", "phase", "requested");
            Diagnostics.saveLocalReport();
            JSONObject report = Diagnostics.buildReport();
            report.put("category", category);
            // With attempt > 0, an earlier pending report takes over. The same run only keeps
            // its stored category. Another run's report replaces the current one.
            if (attempt > 0 && Diagnostics.getPendingFile().isFile()) {
                JSONObject pending = new JSONObject(Diagnostics.readPendingFile());
                if (Diagnostics.runId.equals(pending.optString("run_id"))) report.put("category", pending.optString("category", category));
                else report = pending;
            }
            String payload = report.toString();
            // Retries store the exact payload so that deletePendingIfMatches can remove it only
            // while it still holds the same content.
            if (attempt > 0) Diagnostics.writePendingFile(payload);
            byte[] body = payload.getBytes("UTF-8");
            // The size is checked after the pending write, so on retries an oversized report is
            // still stored.
            if (body.length > 128 * 1024) throw new IOException("report size");
            connection = (HttpURLConnection) new URL(Diagnostics.uploadUrl).openConnection();
            ConnectionConfigurator.checkOrigin(connection);
            // Redirects are not followed, so a 3xx reply fails the 201 check instead of reaching
            // another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // Fixed-length streaming sends a Content-Length and keeps the connection from
            // buffering the body again.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(body); }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_CREATED) throw new IOException("upload status");
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] bytes = new byte[1024]; int read;
                while ((read = input.read(bytes)) != -1) {
                    // The reply is capped at 4096 bytes, checked before each chunk is written.
                    if (reply.size() + read > 4096) throw new IOException("reply size");
                    reply.write(bytes, 0, read);
                }
            }
            JSONObject result = new JSONObject(reply.toString("UTF-8"));
            String id = result.optString("id");
            // The id must be LIVE- followed by exactly twelve uppercase hex digits, for example
            // LIVE-0A1B2C3D4E5F.
            if (!result.optBoolean("ok") || !id.matches("LIVE-[A-F0-9]{12}")) throw new IOException("reply invalid");
            Diagnostics.deletePendingIfMatches(payload);
            // This flag is set only after every check passes, so any exception leaves it false and
            // keeps the failure message.
            received = true;
            Diagnostics.lastReportId = id;
            Diagnostics.recordEvent("upload", "phase", "received");
            message = "Diagnostic received by our team. You do not need to send us a reference.";
        } catch (Exception problem) {
            Diagnostics.recordException("upload", problem);
            message = "Could not send. Check your Internet connection and try again. The report remains on this device.";
        } finally {
            if (connection != null) connection.disconnect();
            synchronized (Diagnostics.class) { Diagnostics.sending = false; }
        }
        activity.runOnUiThread(new StatusRetryTask(activity, statusView, message, received, attempt, category));
    }
}
