/*
 * Callback that requests a WebView redraw on the next animation frame whenever a value arrives.
 */
package net.ralbezo.live;

import android.webkit.ValueCallback;

public final class InvalidateCallback implements ValueCallback {
  public final int kind;
  public final MainActivity activity;

  public InvalidateCallback(final MainActivity value, final int kind) {
    this.kind = kind;
    activity = value;
  }

  @Override
  public void onReceiveValue(final Object value) {
    // All three branches do the same work, so kind does not change the outcome; each null check
    // makes the callback do nothing when no WebView is present.
    switch (kind) {
      case 0:
        String item = (String) value;
        if (activity.webView != null) {
          activity.webView.postInvalidateOnAnimation();
        }
        break;
      case 1:
        String second = (String) value;
        if (activity.webView != null) {
          activity.webView.postInvalidateOnAnimation();
        }
        break;
      default:
        String other = (String) value;
        if (activity.webView != null) {
          activity.webView.postInvalidateOnAnimation();
        }
        break;
    }
  }
}
