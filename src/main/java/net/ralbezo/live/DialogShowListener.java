/*
 * Attaches button handlers once a dialog is shown, when getButton can return the buttons. Mode 0
 * treats owner as an AlertDialog and target as its Activity, and wires diagnostic actions. Any
 * other mode treats owner as MainActivity and target as the code field of its activation dialog.
 */
package net.ralbezo.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final int mode;
    public final Object owner;
    public final KeyEvent.Callback target;
    public final TextView messageView;

    public DialogShowListener(Object owner, KeyEvent.Callback target, TextView messageView, int mode) { this.mode = mode; this.owner = owner; this.target = target; this.messageView = messageView; }

    @Override
    public void onShow(DialogInterface dialog) {
        switch (mode) {
        case 0:
            AlertDialog diagnosticDialog=(AlertDialog)owner;
            Activity dialogActivity=(Activity)target;
            // The positive and neutral buttons share the DiagnosticClickListener type and are told
            // apart by action 0 and action 1.
            diagnosticDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DiagnosticClickListener(dialogActivity,messageView,0));
            diagnosticDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DiagnosticClickListener(dialogActivity,messageView,1));
            break;
        default:
            MainActivity activity=(MainActivity)owner;
            EditText codeInput=(EditText)this.target;
            Button ok=activity.activationDialog.getButton(AlertDialog.BUTTON_POSITIVE),checkStatus=activity.activationDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            // The first matching state set wins, so the focused colours apply while the button has
            // focus and the empty set supplies the default colours.
            int[][] listStates=new int[][]{new int[]{android.R.attr.state_focused},new int[]{}}; ok.setBackgroundTintList(new ColorStateList(listStates,new int[]{0xFFFF7773,0xFF432A35})); ok.setTextColor(new ColorStateList(listStates,new int[]{0xFF1C1014,0xFFFF9A95}));
            ok.setOnClickListener(new PlayerControlListener(activity, codeInput, messageView,2));
            checkStatus.setOnClickListener(new ButtonActionListener(activity,messageView,1));
            // Focus moves to the code field so typing starts there.
            codeInput.requestFocus();
        }
    }

}
