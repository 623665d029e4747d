// Stand-in for LibVLC written for this project's JVM runs (no native code, no decoding or rendering).
package org.videolan.libvlc.interfaces;

import android.view.TextureView;

/** The player's video output: the view it draws into and the window size. */
public interface IVLCVout {
    void setVideoView(TextureView view);

    void attachViews();

    void detachViews();

    boolean areViewsAttached();

    void setWindowSize(int width, int height);
}
