/*
 * When the WebView reports its visual state as complete, removes its foreground drawable so the
 * rendered page shows through. Kind 0 first checks that the activity still uses this WebView, so a
 * late callback can't change a view that has been replaced.
 */
package net.ralbezo.live;

import android.webkit.WebView;

// Drops the WebView's foreground overlay once its visual state is ready;
// kind 0 only while it is still the activity's current WebView.
public final class ForegroundClearCallback extends WebView.VisualStateCallback {

	public final int kind;
	public final LocalAssetWebClient owner;
	public final WebView webView;

	public ForegroundClearCallback(LocalAssetWebClient owner, WebView webView, int kind) {
		super();
		this.kind = kind;
		this.owner = owner;
		this.webView = webView;
	}

	@Override
	public void onComplete(long requestId) {
		switch (kind) {
			case 0:
				// A reference comparison: it only matches when the activity's current WebView is
				// this exact object.
				if (webView == owner.activity.webView) {
					webView.setForeground(null);
				}
				return;
			default:
				webView.setForeground(null);
				return;
		}
	}

}
