/*
 * Forwards focus changes to CompanionInstallActivity48 background styling: kind 0 applies the
 * primary background, any other kind the secondary, each given the view and whether it now holds
 * focus.
 */
package net.ralbezo.live;

import android.view.View;

public final class InstallFocusListener implements View.OnFocusChangeListener {
    public final CompanionInstallActivity48 activity;
    public final int kind;
    public InstallFocusListener(CompanionInstallActivity48 activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        switch (kind) {
            case 0:
                CompanionInstallActivity48.applyPrimaryBackground(activity, view, hasFocus);
                break;
            default:
                CompanionInstallActivity48.applySecondaryBackground(activity, view, hasFocus);
                break;
        }
    }

}
