/*
 * Wraps another surface texture listener, forwarding all four callbacks to it, and on every frame
 * update stamps activity.lastFrameTime before forwarding. A null delegate is allowed.
 */
package net.ralbezo.live;

import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.TextureView;

public final class TextureListenerWrapper implements TextureView.SurfaceTextureListener {
    public final TextureView.SurfaceTextureListener delegate;
    public final MainActivity activity;
    public TextureListenerWrapper(MainActivity activity, TextureView.SurfaceTextureListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (delegate != null) delegate.onSurfaceTextureAvailable(surface, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // With no delegate it returns true, which tells TextureView to release the surface texture
        // itself.
        return delegate == null || delegate.onSurfaceTextureDestroyed(surface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (delegate != null) delegate.onSurfaceTextureSizeChanged(surface, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Monotonic clock time of the latest frame, set even when no delegate is present.
        activity.lastFrameTime = SystemClock.elapsedRealtime();
        if (delegate != null) delegate.onSurfaceTextureUpdated(surface);
    }
}
