/*
 * Applies a choice from a player dialog. With kind 0, each key is an int pair whose first value
 * picks the action: audio track, subtitle track, aspect ratio index or audio delay step. Its
 * second value is the track id, index or step, and the chosen label, minus its check mark, is
 * shown on screen. Any other kind dismisses the dialog and asks the page to play the chosen string
 * key.
 */
package net.ralbezo.live;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TrackDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity; public final ArrayList<?> keys; public final ArrayList<String> labels;
  public final int kind;
  public TrackDialogListener(MainActivity activity, ArrayList<?> keys, ArrayList<String> labels, int kind) {this.activity = activity; this.keys = keys; this.labels = labels; this.kind = kind;}
  @Override public void onClick(DialogInterface dialog, int which) {
    if (kind == 0) {
      if (which >= 0 && which < keys.size() && activity.mediaPlayer != null) {
        int[] selected = (int[]) keys.get(which);
        String message = null;
        if (selected[0] == 0) { activity.mediaPlayer.setAudioTrack(selected[1]); message = labels.get(which).replace("✓ ", "").trim(); }
        else if (selected[0] == 1) { activity.mediaPlayer.setSpuTrack(selected[1]); message = labels.get(which).replace("✓ ", "").trim(); }
        else if (selected[0] == 2) { activity.aspectIndex = selected[1]; activity.applyAspectRatio(true); }
        else if (selected[0] == 3) {
          // A step of 0 resets the delay; otherwise it is added and clamped to ±1000 ms, so 900
          // plus 250 gives 1000.
          int delay = selected[1] == 0 ? 0 : Math.max(-1000, Math.min(1000, activity.audioDelayMs() + selected[1]));
          activity.getSharedPreferences("devplayer", Context.MODE_PRIVATE).edit().putString("audio-delay-ms", Integer.toString(delay)).apply();
          activity.setAudioDelay(delay); message = "⏱ Décalage audio : " + delay + " ms";
        }
        if (message != null) activity.showOsdMessage(message);
      }
    } else {
      dialog.dismiss();
      if (which >= 0 && which < keys.size()) {
        String key = (String) keys.get(which);
        if (key != null && !key.isEmpty() && activity.webView != null) {
          activity.showOsdMessage("▶ Lecture : " + labels.get(which).replace("▶ ", "").replace("✓ ", "").trim());
          // JSONObject.quote makes the key a valid JavaScript string literal.
          activity.webView.evaluateJavascript("window.playItem&&window.playItem(" + JSONObject.quote(key) + ")", null);
        }
      }
    }
  }
}
