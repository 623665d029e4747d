/*
 * Exercises the Diagnostics error reports from end to end inside Robolectric, against a
 * ProviderServer that keeps every report body posted to it. Each test begins in reset(), which
 * starts a fresh server and clears the static Diagnostics flags, the last report id and both event
 * buffers; that state is static and would otherwise carry from one test to the next. Reports are
 * triggered three ways: a WebView error in a built MainActivity, a pending file written into the
 * files directory before the activity starts, and the diagnostic dialog opened through the page
 * bridge. The helpers count upload attempts from logged events and look up received reports by run
 * id and category. Main-looper idling is paired with UpdateTest.until, which waits for sends that
 * finish off the main thread.
 */
package net.ralbezo.live;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import net.ralbezo.stub.ProviderServer;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The automatic error report, its throttle and retries, the diagnostic dialog and the pending report sent at start. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
    /**
     * Recreated for every test in reset(); received() locks its reports list while scanning so
     * that a read does not race with the server adding a body.
     */
    ProviderServer server;

    @Before
    public void reset() {
        server = ProviderServer.start();
        // Chained assignment clears all three static flags; a sending or errorScheduled value left
        // by an earlier test would otherwise change how this one behaves.
        Diagnostics.errorScheduled = Diagnostics.sending = Diagnostics.playerSampleSeen = false;
        // An empty id means no receipt; the retry and bad-reply tests assert exactly this value at
        // their end.
        Diagnostics.lastReportId = "";
        // Both buffers are emptied because uploads() counts "requested" phases across them, and
        // stale entries would raise the counts.
        Diagnostics.events.clear();
        Diagnostics.overflowEvents.clear();
    }

    /** The report the intake received for this run id and category, or null. */
    JSONObject received(String runId, String category) throws Exception {
        synchronized (server.reports) {
            for (String body : server.reports) {
                JSONObject r = new JSONObject(body);
                // Returns the first body in arrival order whose run_id and category both match;
                // optString gives an empty string for a missing key, so a body lacking either
                // never matches a non-empty argument.
                if (runId.equals(r.optString("run_id")) && category.equals(r.optString("category"))) return r;
            }
        }
        return null;
    }

    /**
     * Counts upload attempts as events whose data object has phase "requested", in both the main
     * and overflow buffers, under the Diagnostics class lock; the retry test relies on one such
     * event per attempt.
     */
    static int uploads() {
        int n = 0;
        synchronized (Diagnostics.class) {
            for (JSONObject e : Diagnostics.events) if ("requested".equals(e.optJSONObject("data").optString("phase"))) n++;
            for (JSONObject e : Diagnostics.overflowEvents) if ("requested".equals(e.optJSONObject("data").optString("phase"))) n++;
        }
        return n;
    }

    /**
     * Stages a report exactly where Diagnostics looks for its pending file, as UTF-8 in the
     * application's files directory, so it exists before the activity starts.
     */
    static void writePending(String json) throws Exception {
        Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), "diagnostic-pending.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void pageErrorIsReportedTenSecondsLaterOncePerQuarterHour() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        File pending = Diagnostics.getPendingFile();
        // Calling the client's error callback with null request and error writes the pending file
        // at once, before any upload.
        shadowOf(a.webView).getWebViewClient().onReceivedError(a.webView, null, null);
        // The file is read before the looper runs, so its category and the kind of its last event
        // show what was written synchronously.
        JSONObject written = new JSONObject(new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8));
        assertEquals("activation-demarrage", written.getString("category"));
        assertEquals("web_error", written.getJSONArray("events").getJSONObject(written.getJSONArray("events").length() - 1).getString("kind"));
        // Nine seconds of looper time stay under the 10 s delay, so no "requested" event may exist
        // yet.
        shadowOf(Looper.getMainLooper()).idleFor(9, TimeUnit.SECONDS);
        assertEquals(0, uploads());
        // BackgroundTask 1 sends it after 10 s; the intake's id ends the pending file.
        UpdateTest.until(() -> !pending.exists() && !Diagnostics.sending, () -> { });
        // The actual id is the failure message; the pattern is LIVE- followed by 12 upper-case hex
        // characters.
        assertTrue(Diagnostics.lastReportId, Diagnostics.lastReportId.matches("LIVE-[A-F0-9]{12}"));
        assertNotNull(received(Diagnostics.runId, "activation-demarrage"));
        // After the send, the test also expects live-diagnostic.json to be present in the files
        // directory.
        assertTrue(new File(a.getFilesDir(), "live-diagnostic.json").isFile());
        // A second error within 15 minutes of the last one writes nothing; past them, it does.
        assertFalse(Diagnostics.errorScheduled);
        // This event comes right after a report was scheduled, so it falls inside the 15-minute
        // window and neither the file nor the flag appears.
        Diagnostics.recordEvent("player_event", "event_type", 266);
        assertFalse(pending.exists() || Diagnostics.errorScheduled);
        // Backdates last_error_scheduled to 15 minutes plus 1 ms ago, just past the window, and
        // commit() writes it before the next call reads it.
        a.getSharedPreferences("live-diagnostics", Context.MODE_PRIVATE).edit()
                .putLong("last_error_scheduled", System.currentTimeMillis() - 15 * 60_000 - 1).commit();
        Diagnostics.recordEvent("player_event", "event_type", 266);
        // The new pending report carries the video-ecran-noir category rather than the page
        // error's activation-demarrage.
        assertEquals("video-ecran-noir", new JSONObject(new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8)).getString("category"));
    }

    @Test
    public void pendingReportOfAnEarlierRunIsSentAtStart() throws Exception {
        // The run id "earlier-run" differs from Diagnostics.runId, so a match in received() can
        // only come from this staged file.
        writePending("{\"schema\":1,\"app\":\"cinavo-live\",\"run_id\":\"earlier-run\",\"category\":\"video-ecran-noir\",\"events\":[]}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // The file disappears and sending clears only once the send has finished, so both are
        // checked together.
        UpdateTest.until(() -> !Diagnostics.getPendingFile().exists() && !Diagnostics.sending, () -> { });
        assertNotNull(received("earlier-run", "video-ecran-noir"));
    }

    @Test
    public void refusedAutomaticReportIsRetriedAfter30And60SecondsThenKept() throws Exception {
        // The intake refuses a report without events (400): the upload fails and the file stays.
        writePending("{\"schema\":1,\"app\":\"cinavo-live\",\"run_id\":\"broken-run\",\"category\":\"application\"}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // These are cumulative attempt counts after each cumulative wait of 0, 29, 30, 89, 90 and
        // 390 s: the first try is at start, the second at 30 s, the third at 90 s, and none comes
        // in the 300 s after that.
        int[] expected = {1, 1, 2, 2, 3, 3};
        long[] wait = {0, 29, 1, 59, 1, 300};
        for (int i = 0; i < expected.length; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(wait[i], TimeUnit.SECONDS);
            final int n = expected[i];
            // Polls up to 500 times at 20 ms intervals (10 s of real time) because the upload runs
            // off the main thread. The extra sleep and the idle then let follow-up work queued on
            // the main thread finish before the count is taken.
            for (int t = 0; t < 500 && (uploads() < n || Diagnostics.sending); t++) Thread.sleep(20);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("step " + i, n, uploads());
        }
        // After the third refusal the file is kept and no id has been recorded.
        assertTrue(Diagnostics.getPendingFile().exists());
        assertEquals("", Diagnostics.lastReportId);
    }

    @Test
    public void replyWithoutOkOrAWellFormedIdIsNoReceipt() throws Exception {
        // Reports of earlier runs that the intake of stubs/data/intake.json answers without ok, or with a lower-case id.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets any send started by the activity finish first, so the manual sends below start with
        // sending false.
        UpdateTest.until(() -> !Diagnostics.sending, () -> { });
        TextView status = new TextView(a);
        for (String run : new String[] {"reply-not-ok", "reply-lowercase-id"}) {
            writePending("{\"schema\":1,\"app\":\"cinavo-live\",\"run_id\":\"" + run + "\",\"category\":\"application\",\"events\":[]}");
            Diagnostics.sendReport(1, a, status, "application");
            // Each reply must end in the failure text even though the intake did receive the body,
            // as checked next; the pending file stays in place.
            UpdateTest.until(() -> status.getText().toString().startsWith("Could not send."), () -> { });
            assertNotNull(received(run, "application"));
            assertTrue(Diagnostics.getPendingFile().exists());
            // Clears the status so that the next pass waits only for its own outcome.
            status.setText("");
        }
        assertEquals("", Diagnostics.lastReportId);
    }

    @Test
    public void diagnosticDialogSendsToTheIntakeAndCopiesTheReport() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.cinavoBridge.showDiagnostics();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        TextView status = (TextView) shadowOf(dialog).getView();
        // Two clicks in a row, before any reply has arrived; the status must still read Sending…
        // and the dialog stays open after the later success.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Sending…", status.getText().toString());
        UpdateTest.until(() -> status.getText().toString().startsWith("Diagnostic received by our team."), () -> { });
        assertTrue(dialog.isShowing());
        assertTrue(Diagnostics.lastReportId.matches("LIVE-[A-F0-9]{12}"));
        assertNotNull(received(Diagnostics.runId, "activation-demarrage"));
        assertFalse(Diagnostics.getPendingFile().exists());
        // The neutral button copies the report JSON, whose run_id is the current run, and replaces
        // the status text.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ClipData clip = ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        assertEquals("MITV diagnostic", clip.getDescription().getLabel().toString());
        assertEquals(Diagnostics.runId, new JSONObject(clip.getItemAt(0).getText().toString()).getString("run_id"));
        assertEquals("Report copied. You can paste it into your message.", status.getText().toString());
        // The reopened dialog reflects the stored receipt: its message ends with the received line
        // because lastReportId is now set.
        a.cinavoBridge.showDiagnostics();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString().endsWith("Last diagnostic received by our team."));
    }
}
