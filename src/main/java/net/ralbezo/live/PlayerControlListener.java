/*
 * Handles clicks for three kinds of control, where the slot types depend on kind. Kinds 0 and 1
 * show an on-screen label and ask the page to play the previous or next episode, with a default
 * label when the title is empty. Any other kind reads an activation code, normalizes it to a fixed
 * format and passes it to the bridge.
 */
package net.ralbezo.live;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

// Boutons : kind 0/1 épisode précédent/suivant, kind 2 normalisation du code DSPR puis activation.
public final class PlayerControlListener implements View.OnClickListener {
  public final int kind;
  public final MainActivity activity;
  public final Object first, second;

  public PlayerControlListener(MainActivity activity, Object first, Object second, int kind) {
    this.kind = kind;
    this.activity = activity; this.first = first; this.second = second;
  }

  @Override
  public final void onClick(View v) {
    switch (kind) {
      case 0: {
        MainActivity activity = this.activity;
        String actionTitle = (String) first;
        String prevEpisodeId = (String) second;
        activity.showOsdMessage("|\u25c4 " + (actionTitle.isEmpty() ? "\u00c9pisode pr\u00e9c\u00e9dent" : actionTitle));
        // With no WebView, the label is still shown but no episode change is requested.
        if (activity.webView != null) activity.webView.evaluateJavascript("window.playPrevSeriesEpisode57&&window.playPrevSeriesEpisode57(" + JSONObject.quote(prevEpisodeId) + ")", null);
        break;
      }
      case 1: {
        MainActivity activity = this.activity;
        String actionTitle = (String) first;
        String nextEpisodeId = (String) second;
        activity.showOsdMessage((char)9658 + "| " + (actionTitle.isEmpty() ? "\u00c9pisode suivant" : actionTitle));
        if (activity.webView != null) activity.webView.evaluateJavascript("window.playNextSeriesEpisode57&&window.playNextSeriesEpisode57(" + JSONObject.quote(nextEpisodeId) + ")", null);
        break;
      }
      default: {
        MainActivity activity = this.activity;
        EditText codeInput = (EditText) first;
        TextView statusLine = (TextView) second;
        // Example: "dspr 0123-4567-89ab-cdef-0123" becomes "DSPR0123456789ABCDEF0123" here, then
        // "0123456789ABCDEF0123" once the prefix is removed.
        String digits = codeInput.getText() == null ? "" : codeInput.getText().toString().toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
        if (digits.startsWith("DSPR")) digits = digits.substring(4);
        // Letters after F are dropped silently, which can leave fewer than 20 characters and
        // trigger the message below.
        digits = digits.replaceAll("[^A-F0-9]", "");
        // Characters beyond the first 20 are discarded.
        if (digits.length() > 20) digits = digits.substring(0, 20);
        if (digits.length() < 20) {
            statusLine.setText("Enter all 20 hexadecimal characters of your DSPR code.");
            break;
        }
        // Example: "0123456789ABCDEF0123" becomes "DSPR-0123456789AB-CDEF0123".
        String code = "DSPR-" + digits.substring(0, 12) + "-" + digits.substring(12, 20);
        codeInput.setText(code);
        statusLine.setText("Activating" + (char)8230);
        // The field is rewritten with the formatted code even when no bridge exists to send it.
        if (activity.cinavoBridge != null) activity.cinavoBridge.activate(code);
        break;
      }
    }
  }
}
