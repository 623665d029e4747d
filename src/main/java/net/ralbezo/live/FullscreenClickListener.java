/*
 * Handles a click on a player control. Mode 0 toggles the controls' visibility and rebuilds the
 * overlay with the current title. Any other mode asks the page to open its live list when
 * fullscreen and a web view exist, and otherwise acts as Back.
 */
package net.ralbezo.live;

import android.view.View;

public final class FullscreenClickListener implements View.OnClickListener {
  public final int mode; public final MainActivity activity; public final boolean fullscreen;
  public FullscreenClickListener(MainActivity activity, boolean fullscreen, int mode) {this.mode = mode; this.activity = activity; this.fullscreen = fullscreen;}
  @Override public void onClick(View view) {
    switch (mode) {
      case 0:
        activity.controlsVisible = !activity.controlsVisible;
        activity.buildPlayerOverlay(activity.overlayTitle, fullscreen);
        break;
      default:
  if (fullscreen && activity.webView != null) { activity.webView.evaluateJavascript("window.openLiveListFromFullscreen&&window.openLiveListFromFullscreen()", null); return; }
  activity.onBackPressed();
        break;
    }
  }
}
