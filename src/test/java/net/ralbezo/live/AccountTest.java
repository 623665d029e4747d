/*
 * Robolectric tests for activation through the activity's bridge and dialog, the cached account
 * status and its daily job, the encrypted native profile and the encrypted config file. Most tests
 * build an App, drive the activity or the stores directly, then check the JSON that app.await
 * returns for a named page callback, along with files under filesDir or noBackupFilesDir. Device
 * id is set in the "devplayer" preferences before each call whose result depends on it.
 * EncryptedConfigStore.cachedJson and AccountStatusCache.checking are static, so tests that change
 * them reset them before they end.
 */
package net.ralbezo.live;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;

/** Activation, account status and its job, the native profile; and the encrypted config they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Depth-first search that tests the given view before its children and returns the first
     * match, or null. A view that is not a ViewGroup fails the loop condition at once, so a leaf
     * that does not match returns null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Walks the native dialog through a short code, a paste, a status check for a device not yet
     * activated, and a successful activation that closes the dialog.
     */
    @Test
    public void nativeDialogPastesNormalisesAndActivates() throws Exception {
        App app = new App(null);
        ((ClipboardManager) app.activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", " dspr 0123 4567 89ab 0123 4567 "));
        app.activity.cinavoBridge.showActivation();
        App.idle();
        AlertDialog dialog = app.activity.activationDialog;
        assertTrue(dialog.isShowing());
        EditText code = (EditText) find(dialog.getWindow().getDecorView(), EditText.class);
        // The status line is taken to be the second child of the code field's parent, so this
        // lookup depends on the dialog's layout order.
        TextView status = (TextView) ((ViewGroup) code.getParent()).getChildAt(1);
        code.setText("DSPR-0123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter all 20 hexadecimal characters of your DSPR code.", status.getText().toString());
        // The clipboard holds lower case with spaces around and between groups. After the negative
        // button the field equals App.CODE, so the paste is normalised.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(App.CODE, code.getText().toString());
        // "Check status" on a device not yet activated: the dialog stays, the page hears of it.
        app.activity.getSharedPreferences("devplayer", 0).edit().putString("device_id", "0123456789abcdef0123456789unused").commit();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Checking activation status\u2026", status.getText().toString());
        assertFalse(app.await("receiveActivation").getBoolean("active"));
        assertTrue(dialog.isShowing());
        // Switching to App.DEVICE before the positive button is what lets this activation succeed.
        app.activity.getSharedPreferences("devplayer", 0).edit().putString("device_id", App.DEVICE).commit();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Activating\u2026", status.getText().toString());
        assertTrue(app.await("receiveActivation").getBoolean("active"));
        assertEquals("accepted", App.event("activation_result").getString("phase"));
        JSONObject config = EncryptedConfigStore.readConfig(app.activity);
        assertEquals(App.TOKEN, config.getString("token"));
        assertEquals("https://portal.example", config.getString("base"));
        assertTrue(app.activity.isActivated());
        // The dialog's closing is checked only after an account status push containing active true
        // has been seen.
        app.await("receiveAccountStatus", "\"active\":true");
        assertFalse(dialog.isShowing());
    }

    /**
     * Drives activate and pollActivation directly on the bridge, with a device id that is never
     * activated.
     */
    @Test
    public void pageActivationReportsRefusalsAndTheActivationLink() throws Exception {
        App app = new App(null);
        app.activity.getSharedPreferences("devplayer", 0).edit().putString("device_id", "0123456789abcdef0123456789unused").commit();
        // A lower-case, dashed code for an expired subscription is refused with the server's
        // message, and the result event has phase rejected.
        app.activity.cinavoBridge.activate("dspr-fedcba987654-76543210");
        assertEquals("{\"active\":false,\"message\":\"This subscription has expired\"}", app.await("receiveActivation").toString());
        assertEquals("rejected", App.event("activation_result").getString("phase"));
        app.activity.cinavoBridge.activate("DSPR-0000");
        assertEquals("Unknown activation code", app.await("receiveActivation").getString("message"));
        app.activity.cinavoBridge.pollActivation();
        JSONObject state = app.await("receiveActivation");
        assertFalse(state.getBoolean("active"));
        // The poll result carries an activation link whose device parameter is the id stored at
        // the start of this test.
        assertEquals("https://gamma.example/activate?device=0123456789abcdef0123456789unused", state.getString("url"));
        assertFalse(app.activity.isActivated());
        assertEquals("unknown", app.await("receiveAccountStatus").getString("status"));
    }

    /**
     * Covers the status file written on activation, the timed poll, a forced check that finds an
     * expired token, and a forced check refused because one is already running.
     */
    @Test
    public void accountStatusIsCachedPolledAndBlocksWhenExpired() throws Exception {
        App app = new App(null);
        app.activity.cinavoBridge.activate(App.CODE);
        assertTrue(app.await("receiveActivation").getBoolean("active"));
        // The cached status is bound to the SHA-256 hex of the token, not to the token itself.
        JSONObject cached = new JSONObject(new String(Files.readAllBytes(new File(app.activity.getNoBackupFilesDir(), "account-status45.json").toPath())));
        assertEquals(NativeAccountManager.sha256Hex(App.TOKEN), cached.getString("binding"));
        assertEquals("active", cached.getString("status"));
        // Clearing the recorded scripts first means the next await cannot be met by the status
        // pushed during activation.
        app.scripts.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        JSONObject polled = app.await("receiveAccountStatus");
        assertEquals("active", polled.getString("status"));
        assertEquals(4102444799L, polled.getLong("expires_at"));
        assertFalse(polled.getBoolean("blocked"));

        // A device activated while its subscription ran: the forced check finds it expired and playback stops.
        app.activity.getSharedPreferences("devplayer", 0).edit().putString("device_id", "fedcba9876543210fedcba9876543210").commit();
        // The expired token is saved as active, so only the forced server check can reveal the
        // expiry.
        EncryptedConfigStore.saveActivation(app.activity, "https://portal.example", App.EXPIRED_TOKEN, true);
        app.activity.playbackActive = true;
        app.scripts.clear();
        AccountStatusCache.refreshAsync(app.activity, true);
        JSONObject expired = app.await("receiveAccountStatus", "expired");
        assertTrue(expired.getBoolean("blocked") && !expired.getBoolean("active"));
        assertEquals(1625011200L, expired.getLong("expires_at"));
        // A blocked status also clears playbackActive on the activity.
        assertFalse(app.activity.playbackActive);
        // A forced check that cannot run reports the cached state marked unavailable.
        AccountStatusCache.checking.set(true);
        AccountStatusCache.refreshAsync(app.activity, true);
        app.await("receiveAccountStatus", "\"error\":\"unavailable\"");
        AccountStatusCache.checking.set(false);
    }

    /**
     * The job is pending under id 0 with a 24-hour period (24 × 3,600,000 = 86,400,000 ms). With
     * checking false the job finishes without asking to reschedule. With checking true it finishes
     * and asks for a reschedule.
     */
    @Test
    public void dailyJobIsScheduledAndReschedulesOnlyOnFailure() throws Exception {
        App app = new App(App.TOKEN);
        JobInfo job = ((JobScheduler) app.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(AccountStatusJob45.class.getName(), job.getService().getClassName());
        assertEquals(24L * 3600000L, job.getIntervalMillis());
        for (boolean busy : new boolean[] {false, true}) {
            AccountStatusCache.checking.set(busy);
            AccountStatusJob45 service = Robolectric.setupService(AccountStatusJob45.class);
            // onStartJob returns true, so the job finishes asynchronously and the loop below waits
            // for it.
            assertTrue(service.onStartJob(null));
            ShadowJobService shadow = shadowOf(service);
            // Idles the main looper every 20 ms for at most 20 s of wall time, so a job that never
            // finishes fails the next assert instead of hanging the test.
            for (long end = System.currentTimeMillis() + 20000; !shadow.getIsJobFinished() && System.currentTimeMillis() < end; Thread.sleep(20)) App.idle();
            assertTrue(shadow.getIsJobFinished());
            assertEquals(busy, shadow.getIsRescheduleNeeded());
        }
        AccountStatusCache.checking.set(false);
        assertTrue(new File(app.activity.getNoBackupFilesDir(), "account-status45.json").isFile());
    }

    /**
     * Resolves a portal URL into a credentialed .m3u8 path, checks how the profile is stored, then
     * checks reuse and the two kinds of refusal.
     */
    @Test
    public void nativeProfileIsFetchedEncryptedAndReused() throws Exception {
        App app = new App(App.TOKEN);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + App.TOKEN);
        String live = app.activity.playbackGate.resolveStreamUrl(app.activity, "https://portal.example/live/l101?library=fr", headers);
        assertTrue(live, live.endsWith("/live/dp0123456789ab/0123456789abcdef0123/101.m3u8") && DisparoSecurity.isMediaUrl(live));
        File stored = new File(app.activity.getNoBackupFilesDir(), "native-account44.bin");
        byte[] bytes = Files.readAllBytes(stored.toPath());
        // The stored profile starts with the bytes N, X, C and 2, and the plain password string
        // must not appear anywhere in it.
        assertArrayEquals(new byte[] {'N', 'X', 'C', 2}, Arrays.copyOf(bytes, 4));
        assertFalse(new String(bytes, "ISO-8859-1").contains("0123456789abcdef0123"));
        assertEquals(NativeAccountManager.sha256Hex("Bearer " + App.TOKEN), EncryptedConfigStore.readNativeAccount(app.activity).getString("activation_binding"));
        // An old mtime that is still the same after a new manager's ensureActivated shows the
        // stored profile was read, not fetched again and rewritten.
        stored.setLastModified(1000000L);
        NativeAccountManager again = new NativeAccountManager();
        again.ensureActivated(app.activity, headers);
        assertEquals("dp0123456789ab", again.account.getString("username"));
        assertEquals(1000000L, stored.lastModified());
        headers.put("Authorization", "Bearer " + App.EXPIRED_TOKEN);
        try {
            again.ensureActivated(app.activity, headers);
            fail();
        } catch (IOException refused) {
            assertEquals("Native profile refused 403", refused.getMessage());
        }
        // A header without the Bearer prefix fails locally with "Activation required", not with a
        // server status.
        headers.put("Authorization", App.TOKEN);
        try {
            again.ensureActivated(app.activity, headers);
            fail();
        } catch (IOException refused) {
            assertEquals("Activation required", refused.getMessage());
        }
    }

    /**
     * Clearing cachedJson before each read forces readConfig to go to the file.
     */
    @Test
    public void encryptedConfigRoundTripAndForeignOriginRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EncryptedConfigStore.cachedJson = null;
        EncryptedConfigStore.saveActivation(context, "https://gamma.example", App.TOKEN, true);
        File file = new File(context.getFilesDir(), "config.json");
        byte[] data = Files.readAllBytes(file.toPath());
        // The file starts with the 5-byte fallbackMagic, and the token must not appear in its
        // bytes.
        assertArrayEquals(EncryptedConfigStore.fallbackMagic, Arrays.copyOf(data, 5));
        assertFalse(new String(data, "ISO-8859-1").contains(App.TOKEN));
        EncryptedConfigStore.cachedJson = null;
        JSONObject config = EncryptedConfigStore.readConfig(context);
        // gamma.example was passed in, yet the read-back base is the portal origin and activation
        // is panel.
        assertEquals("https://portal.example", config.getString("base"));
        assertEquals(App.TOKEN, config.getString("token"));
        assertEquals("panel", config.getString("activation"));
        assertTrue(config.getBoolean("active"));
        // After one bit of the last byte is flipped and the mtime changed, readConfig yields an
        // empty object.
        data[data.length - 1] ^= 1;
        Files.write(file.toPath(), data);
        file.setLastModified(5000000L);
        assertEquals(0, EncryptedConfigStore.readConfig(context).length());
        try {
            // A foreign origin and an empty token are each refused with SecurityException before
            // anything is saved.
            EncryptedConfigStore.saveActivation(context, "https://evil.example", App.TOKEN, true);
            fail();
        } catch (SecurityException expected) {
            assertEquals("Foreign application origin", expected.getMessage());
        }
        try {
            EncryptedConfigStore.saveActivation(context, "https://portal.example", "", true);
            fail();
        } catch (SecurityException expected) {
            assertEquals("Incomplete Disparo activation", expected.getMessage());
        }
        // Plain JSON naming a foreign base is rejected as well, and a second read stays empty.
        Files.write(file.toPath(), ("{\"base\":\"https://evil.example\",\"token\":\"" + App.TOKEN + "\",\"active\":true}").getBytes("UTF-8"));
        assertEquals(0, EncryptedConfigStore.readConfig(context).length());
        assertEquals(0, EncryptedConfigStore.readConfig(context).length());
        EncryptedConfigStore.clearConfig(context);
        assertFalse(file.exists());
    }
}
