/*
 * Dispatches a click on a player control by the fixed action code given at construction. Most
 * codes either call MainActivity directly or run a JavaScript hook in the WebView. Each hook is
 * written as `window.f&&window.f()`, so a page without that function does nothing. Code 0 depends
 * on fullscreen state and device type, and code 9 builds an episode picker from the JSON string in
 * episodeList. The last two branches step aspectIndex and rateIndex, which are shared activity
 * fields.
 */
package net.ralbezo.live;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.View;

import org.json.JSONArray;

public final class ActionClickListener implements android.view.View.OnClickListener {
        /**
         * Selects the switch branch. Any value that is not 0 to 12 falls to the default branch,
         * which cycles the playback rate.
         */
        public final int action;
        public final MainActivity activity;

        public ActionClickListener(final MainActivity activity, final int action) {
            this.action = action;
            this.activity = activity;
        }

        @Override
        public final void onClick(final View v) {
            switch (action) {
                case 0:
                    // Outside fullscreen a click only asks the page to enter fullscreen. Inside
                    // fullscreen it is first debounced.
                    if (activity.fullscreen) {
                        // Clicks within 650 ms after the previous one are dropped.
                        long now = SystemClock.elapsedRealtime();
                        // The window is measured from the last accepted click, because
                        // lastClickTime is not updated on a dropped click. Example: lastClickTime
                        // 10000 and now 10500 gives 500 ≤ 650, so the click is ignored; a tap at
                        // 10700 is then accepted.
                        if (now - activity.lastClickTime <= 650) return;
                        activity.lastClickTime = now;
                        // On non-TV devices a tap toggles the controls overlay.
                        if (!activity.isTvDevice()) {
                            // The overlay is treated as shown only if it is visible with alpha
                            // above 0.4. A tap while it is barely faded in therefore shows it
                            // again instead of hiding it.
                            if (activity.overlayLayout != null && activity.overlayLayout.getVisibility() == View.VISIBLE && activity.overlayLayout.getAlpha() > 0.4f) {
                                // Cancelling the pending auto-hide first keeps it from running
                                // during or after this 180 ms manual fade.
                                if (activity.overlayHideTask != null) activity.mainHandler.removeCallbacks(activity.overlayHideTask);
                                activity.overlayLayout.animate().alpha(0f).setDuration(180).withEndAction(new MainActivityAction(activity, 16)).start();
                            } else {
                                activity.showOverlay();
                            }
                        } else {
                            // On TV devices the same click opens the live list in the page instead
                            // of toggling the overlay.
                            if (activity.webView != null) activity.webView.evaluateJavascript("window.openLiveListFromFullscreen&&window.openLiveListFromFullscreen()", null);
                        }
                    } else if (activity.webView != null) {
                        activity.webView.evaluateJavascript("window.remoteFullscreen&&window.remoteFullscreen()", null);
                    }
                    break;
                case 1:
                    // Codes 1 and 2 step the channel by -1 and +1, and code 3 recalls the channel
                    // through its own hook.
                    if (activity.webView != null) activity.webView.evaluateJavascript("window.remoteChannel&&window.remoteChannel(-1)", null);
                    break;
                case 2:
                    if (activity.webView != null) activity.webView.evaluateJavascript("window.remoteChannel&&window.remoteChannel(1)", null);
                    break;
                case 3:
                    if (activity.webView != null) activity.webView.evaluateJavascript("window.remoteRecallChannel&&window.remoteRecallChannel()", null);
                    break;
                case 4:
                    // Codes 4 and 8 both toggle pause, and codes 5 and 11 both open the track
                    // menu.
                    activity.togglePause();
                    break;
                case 5:
                    activity.showTrackMenu();
                    break;
                case 6:
                    // Any orientation other than landscape, including undefined, switches to
                    // sensor landscape so either landscape direction follows the device. Landscape
                    // switches to portrait.
                    activity.setRequestedOrientation(activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
                case 7:
                    activity.enterPip();
                    break;
                case 8:
                    activity.togglePause();
                    break;
                case 9:
                    if (!activity.isFinishing()) {
                        try {
                            // A null episodeList parses as an empty array and shows the "no other
                            // episode" message. Malformed JSON throws, and the catch below drops
                            // the click silently.
                            final JSONArray eps = new JSONArray(activity.episodeList != null ? activity.episodeList : "[]");
                            if (eps.length() == 0) {
                                activity.showOsdMessage("📋 Aucun autre épisode disponible");
                                break;
                            }
                            final java.util.ArrayList<String> labels = new java.util.ArrayList<>();
                            final java.util.ArrayList<String> epIds = new java.util.ArrayList<>();
                            int currentIndex = 0;
                            for (int i = 0; i < eps.length(); i++) {
                                final org.json.JSONObject ep = eps.optJSONObject(i);
                                // Non-object entries are skipped. labels and epIds stay aligned
                                // with each other, but not with eps indexes.
                                if (ep == null) continue;
                                final String epId = ep.optString("id", "");
                                final String epCode = ep.optString("code", "");
                                final String epTitle = ep.optString("title", "");
                                final int epPct = ep.optInt("pct", 0);
                                // An entry matching either id marks the current row. If several
                                // match, the last one sets currentIndex; if none match, row 0 is
                                // preselected.
                                final boolean isCurrent = epId.equals(activity.currentEpisodeId) || epId.equals(activity.playingEpisodeId);
                                if (isCurrent) currentIndex = labels.size();
                                // Example: id "e3", code "S1E3", empty title, pct 50, not current
                                // gives "    S1E3 — e3  (50%)". A pct of 92 or more gives the "✓ "
                                // prefix and "  (Vu)", and the current row keeps its percentage
                                // suffix.
                                final String prefix = isCurrent ? "▶ " : (epPct >= 92 ? "✓ " : "    ");
                                final String suffix = epPct > 0 && epPct < 92 ? "  (" + epPct + "%)" : (epPct >= 92 ? "  (Vu)" : "");
                                labels.add(prefix + (epCode.isEmpty() ? "" : epCode + " — ") + (epTitle.isEmpty() ? epId : epTitle) + suffix);
                                epIds.add(epId);
                            }
                            // Reached only when every entry was a non-object, so no dialog is
                            // shown.
                            if (labels.isEmpty()) break;
                            final android.app.AlertDialog.Builder epBuilder = new android.app.AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert);
                            epBuilder.setTitle("📋 " + (activity.seriesTitle != null && !activity.seriesTitle.isEmpty() ? activity.seriesTitle : "Épisodes de la série"));
                            // The row at currentIndex starts selected. Selection is handled by
                            // TrackDialogListener with both parallel lists and code 1.
                            epBuilder.setSingleChoiceItems(labels.toArray(new String[0]), currentIndex, new TrackDialogListener(activity, epIds, labels, 1));
                            epBuilder.setNegativeButton("Fermer", null);
                            epBuilder.show();
                        } catch (Exception ignored) { }
                    }
                    break;
                case 10:
                    activity.seekTo(0L);
                    activity.showOsdMessage("↺ Reprise depuis le début (00:00)");
                    break;
                case 11:
                    activity.showTrackMenu();
                    break;
                case 12:
                    // The index wraps with modulo. Example: with 4 aspect values, index 3 becomes
                    // 0.
                    activity.aspectIndex = (activity.aspectIndex + 1) % MainActivity.ASPECT_RATIO_VALUES.length;
                    activity.applyAspectRatio(true);
                    break;
                default:
                    activity.rateIndex = (activity.rateIndex + 1) % MainActivity.PLAYBACK_RATES.length;
                    activity.applyPlaybackRate(true);
                    break;
            }
        }
    }
