package net.ralbezo.live;

import android.view.View;

public final class FullscreenClickListener implements View.OnClickListener {
  public final int mode; public final MainActivity activity; public final boolean fullscreen;
  public FullscreenClickListener(MainActivity owner, boolean enabled, int id) {this.mode = id; this.activity = owner; this.fullscreen = enabled;}
  @Override public void onClick(View view) {
    switch (mode) {
      // Mode 0 toggles the overlay controls and rebuilds the overlay with the current title.
      case 0: MainActivity owner = activity;
        owner.controlsVisible = !owner.controlsVisible;
        owner.buildPlayerOverlay(owner.overlayTitle, fullscreen);
        break;
      default: owner = activity;
  // In fullscreen, this opens the web live list instead of going back. The call does nothing if
  // the function is undefined.
  if (fullscreen && owner.webView != null) { owner.webView.evaluateJavascript("window.openLiveListFromFullscreen&&window.openLiveListFromFullscreen()", null); return; }
  owner.onBackPressed();
        break;
    }
  }
}
