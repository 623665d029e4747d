package net.ralbezo.live;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

import org.json.JSONObject;

public final class TrackDialogListener implements DialogInterface.OnClickListener {
  public final MainActivity activity; public final ArrayList<?> keys; public final ArrayList<String> labels;
  public final int position;
  public TrackDialogListener(MainActivity owner, ArrayList<?> trackKeys, ArrayList<String> choices, int id) {this.activity = owner; this.keys = trackKeys; this.labels = choices; this.position = id;}
  @Override public void onClick(DialogInterface dialog, int which) { int kind = position; ArrayList<String> choices = labels; ArrayList<?> trackKeys = keys; MainActivity owner = activity;
    // Kind 0 holds int[] entries for tracks and settings; any other kind holds String item keys to
    // play.
    if (kind == 0) {
      // The range check skips indexes that do not point at a list entry.
      if (which >= 0 && which < trackKeys.size() && owner.mediaPlayer != null) {
        // Entries are {type, value}: type 0 audio, 1 subtitle, 2 aspect index, 3 audio delay step.
        int[] selected = (int[]) trackKeys.get(which);
        String message = null;
        if (selected[0] == 0) { owner.mediaPlayer.setAudioTrack(selected[1]); message = choices.get(which).replace("✓ ", "").trim(); }
        else if (selected[0] == 1) { owner.mediaPlayer.setSpuTrack(selected[1]); message = choices.get(which).replace("✓ ", "").trim(); }
        else if (selected[0] == 2) { owner.aspectIndex = selected[1]; owner.applyAspectRatio(true); }
        else if (selected[0] == 3) {
          // A step of 0 resets the delay. Otherwise the step is added and the total clamped to
          // ±1000 ms, e.g. 900 + 250 gives 1000.
          int delay = selected[1] == 0 ? 0 : Math.max(-1000, Math.min(1000, owner.audioDelayMs() + selected[1]));
          // The delay is saved as a string before it is applied to the player.
          owner.getSharedPreferences("devplayer", Context.MODE_PRIVATE).edit().putString("audio-delay-ms", Integer.toString(delay)).apply();
          owner.setAudioDelay(delay); message = "⏱ Décalage audio : " + delay + " ms";
        }
        if (message != null) owner.showOsdMessage(message);
      }
    } else {
      dialog.dismiss();
      if (which >= 0 && which < trackKeys.size()) {
        String key = (String) trackKeys.get(which);
        if (key != null && !key.isEmpty() && owner.webView != null) {
          owner.showOsdMessage("▶ Lecture : " + choices.get(which).replace("▶ ", "").replace("✓ ", "").trim());
          // Quoting turns the key into a JS string literal. Nothing runs if window.playItem is
          // undefined.
          owner.webView.evaluateJavascript("window.playItem&&window.playItem(" + JSONObject.quote(key) + ")", null);
        }
      }
    }
  }
}
