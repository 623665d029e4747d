/*
 * Runs one of three jobs chosen by mode, each casting target to its own type. Mode 0 refreshes the
 * account status for a Context and notifies the registered listener. Mode 1 compares an
 * UpdateManager's fetched manifest with the installed version code, then reports and shows the
 * result. Any other mode switches the bridge's activity into or out of immersive fullscreen. In
 * mode 0, force makes a failed fetch reach the listener as an "unavailable" summary. In mode 1 it
 * adds a dialog when no update exists or the check fails. In the last mode it selects fullscreen.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;

public final class BooleanTask implements Runnable {
  public final int mode; public final Object target; public final boolean force;
  public BooleanTask(Object target, boolean force, int mode) { this.mode = mode; this.target = target; this.force = force; }
  @Override public void run() {
    switch (mode) {
      case 0: boolean fetched = AccountStatusCache.fetchAccountStatus((Context) target, force, false) != null;
        // A forced check whose fetch returned null skips the normal notification. Instead it reads
        // the listener holder under the AccountStatusCache lock, adds "error": "unavailable" to
        // the current summary and posts RelayTask 5 to that activity's main handler. Nothing is
        // posted when no listener is held.
        if (!force || fetched) AccountStatusCache.notifyListener((Context) target); else { ActivityHolder holder; synchronized (AccountStatusCache.class) { holder = AccountStatusCache.listenerRef.get(); } if (holder != null) { JSONObject summary = AccountStatusCache.getStatusSummary((Context) target); try { summary.put("error", "unavailable"); } catch (Exception ignored) {} holder.activity.mainHandler.post(new app.relay.RelayTask(holder.activity, summary, 5)); } } break;
      case 1: UpdateManager manager = (UpdateManager) target;
        try { UpdateInfo remote = manager.fetchManifest(); int current = manager.currentVersionCode();
          try { JSONObject status = new JSONObject(); status.put("state", remote.versionCode > current ? "available" : "current");
            status.put("version_code", remote.versionCode); status.put("version_name", remote.versionName);
            // Any throwable from building the status or from the callback is swallowed, so the
            // update-or-current handling below still runs.
            ResultCallback callback = manager.resultListener; if (callback != null) callback.onResult(status.toString()); }
          catch (Throwable ignored) {}
          // Equal or older remote versions end here; the return still runs the finally, so busy is
          // cleared either way. A newer version is stored in latestUpdate before its dialog is
          // posted.
          if (remote.versionCode <= current) { if (force) manager.runOnUiThread(new UpdateDialogTask(manager, 3)); return; } manager.latestUpdate = remote;
          manager.busy = false; manager.runOnUiThread(new UpdateDialogBuilder(manager, remote, 0));
        } catch (Exception error) {
          error.getMessage(); ResultCallback callback = manager.resultListener; if (callback != null) { try { callback.onResult("{\"state\":\"unavailable\"}"); } catch (Throwable suppressed) { } }
          // Errors are always reported as unavailable to the callback, but only a forced check
          // also shows a dialog.
          if (force) manager.runOnUiThread(new UpdateDialogTask(manager, 4));
        } finally { manager.busy = false; }
        break;
      default: MainActivity.CinavoBridge bridge = (MainActivity.CinavoBridge) target;
        Activity activity = bridge.activity;
        if (force) { activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); }
        else { activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE); }
        break;
    }
  }
}
