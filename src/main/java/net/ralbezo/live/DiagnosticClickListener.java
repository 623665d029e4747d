/*
 * Handles a click on a diagnostic control: type 0 uploads a report, and any other type copies the
 * report to the clipboard.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

public final class DiagnosticClickListener implements View.OnClickListener {

    /**
     * 0 : envoi du diagnostic, sinon copie dans le presse-papiers.
     */
    public final int type;
    public final Activity activity;
    /**
     * Ligne d'etat.
     */
    public final TextView status;

    public DiagnosticClickListener(Activity activity, TextView status, int type) {
        this.type = type;
        this.activity = activity;
        this.status = status;
    }

    @Override
    public void onClick(View view) {
        switch (type) {
            case 0:
                // The category depends on whether video data has been seen: after any
                // player_sample event it is video-ecran-noir, otherwise activation-demarrage.
                Diagnostics.sendReport(0, activity, status, Diagnostics.playerSampleSeen ? "video-ecran-noir" : "activation-demarrage");
                break;
            default:
                // Any failure while building or copying, such as a missing clipboard service, is
                // swallowed and leaves the status text unchanged.
                try {
                    // Indented by two spaces so the report reads well when pasted.
                    String report = Diagnostics.buildReport().toString(2);
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText("MITV diagnostic", report));
                    status.setText("Report copied. You can paste it into your message.");
                } catch (Exception ignored) {
                }
        }
    }
}
