/*
 * Handles buttons whose behaviour needs one extra object, which is passed as payload and cast
 * according to the action code. Code 0 expects an EditText, code 1 a TextView, and every other
 * code another OnClickListener. A payload of the wrong type throws ClassCastException only when
 * the button is clicked.
 */
package net.ralbezo.live;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public final class ButtonActionListener implements android.view.View.OnClickListener {
        public final int action;
        public final MainActivity activity;
        public final Object payload;

        public ButtonActionListener(final MainActivity activity, final Object payload, final int action) {
            this.action = action;
            this.activity = activity;
            this.payload = payload;
        }

        @Override
        public final void onClick(final View v) {
            switch (action) {
                case 0: {
                    final EditText editText = (EditText) payload;
                    final String clipboard = activity.cinavoBridge != null ? activity.cinavoBridge.getClipboardText() : "";
                    // The clipboard text is uppercased and reduced to A–Z and 0–9, a leading
                    // "DSPR" is stripped, and only hex digits are kept, up to 20. Example:
                    // "dspr-ab12 cd" becomes "DSPRAB12CD", then "AB12CD", then "DSPR-AB12CD".
                    final String normalized = clipboard == null ? "" : clipboard.toUpperCase(java.util.Locale.US).replaceAll("[^A-Z0-9]", "");
                    String code = normalized.startsWith("DSPR") ? normalized.substring(4) : normalized;
                    code = code.replaceAll("[^A-F0-9]", "");
                    if (code.length() > 20) code = code.substring(0, 20);
                    // This message also appears when the clipboard held text but no hex digits.
                    if (code.isEmpty()) {
                        Toast.makeText(activity, "Clipboard is empty", Toast.LENGTH_SHORT).show();
                    } else {
                        // The code is split after 12 digits. Example: "0123456789ABCDEF" becomes
                        // "DSPR-0123456789AB-CDEF".
                        final String formatted = "DSPR-" + code.substring(0, Math.min(12, code.length())) + (code.length() > 12 ? "-" + code.substring(12) : "");
                        editText.setText(formatted);
                        // Puts the cursor after the inserted code.
                        editText.setSelection(formatted.length());
                    }
                    break;
                }
                case 1: {
                    final TextView statusView = (TextView) payload;
                    // The status text changes even when there is no bridge, in which case no poll
                    // runs.
                    statusView.setText("Checking activation status…");
                    if (activity.cinavoBridge != null) activity.cinavoBridge.pollActivation();
                    break;
                }
                default:
                    // The overlay is revealed first, then the same view is forwarded to the
                    // wrapped listener. Any control wrapped this way therefore also shows the
                    // controls.
                    final View.OnClickListener next = (View.OnClickListener) payload;
                    activity.showOverlay();
                    next.onClick(v);
                    break;
            }
        }
    }
