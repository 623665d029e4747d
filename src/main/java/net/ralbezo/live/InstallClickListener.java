/*
 * Routes a click to one of ten static handlers in CompanionInstallActivity48, chosen by the action
 * code given at construction, passing along both the activity and the clicked view. One listener
 * class serves every button, each button getting its own code.
 */
package net.ralbezo.live;

import android.view.View;

public final class InstallClickListener implements View.OnClickListener {
    public final CompanionInstallActivity48 activity;
    public final int action;
    public InstallClickListener(CompanionInstallActivity48 activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                CompanionInstallActivity48.triggerInstall(activity, view);
                break;
            case 1:
                CompanionInstallActivity48.markAndOpenLive(activity, view);
                break;
            case 2:
                CompanionInstallActivity48.reoffer(activity, view);
                break;
            case 3:
                CompanionInstallActivity48.downloadClick(activity, view);
                break;
            case 4:
                CompanionInstallActivity48.downloadRetryClick(activity, view);
                break;
            case 5:
                CompanionInstallActivity48.openLiveClick(activity, view);
                break;
            case 6:
                CompanionInstallActivity48.launchCinema(activity, view);
                break;
            case 7:
                CompanionInstallActivity48.retryInstall(activity, view);
                break;
            case 8:
                CompanionInstallActivity48.downloadRetry(activity, view);
                break;
            // Any code outside 0 to 8, negatives included, resumes the install.
            default:
                CompanionInstallActivity48.onResumeInstallClick(activity, view);
                break;
        }
    }

}
