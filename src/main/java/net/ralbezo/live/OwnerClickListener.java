/*
 * Click listener that forwards to the UpdateManager according to kind. Kind 0 and any unknown kind
 * start the download, kind 1 dismisses the update overlay, and kind 2 installs the downloaded APK
 * if permission allows.
 */
package net.ralbezo.live;

import android.view.View;
import android.widget.FrameLayout;

public final class OwnerClickListener implements View.OnClickListener {

	public final int kind;
	public final UpdateManager owner;

	public OwnerClickListener(UpdateManager owner, int kind) {
		this.kind = kind;
		this.owner = owner;
	}

	@Override
	public void onClick(View view) {
		switch (kind) {
			case 0:
				owner.startDownload();
				return;
			case 1: {
				FrameLayout overlay = owner.overlay;
				// The null check and the clearing of the field make a repeated dismiss click do
				// nothing.
				if (overlay != null) {
					owner.container.removeView(overlay);
					owner.overlay = null;
				}
				return;
			}
			case 2:
				owner.installIfAllowed();
				return;
			default:
				owner.startDownload();
				return;
		}
	}

}
