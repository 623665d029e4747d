package net.ralbezo.live;

import android.app.PictureInPictureParams;

// Appels de l'API Picture-in-Picture isolés dans une classe à part.
public abstract class PipHelper {

    public static PictureInPictureParams.Builder newBuilder() {
        return new PictureInPictureParams.Builder();
    }

    public static void noOp() {}

    /**
     * PictureInPictureParams exists only from API 26. Call these only on devices at that level or
     * above.
     */
    public static void enterPip(MainActivity activity, PictureInPictureParams params) {
        activity.enterPictureInPictureMode(params);
    }
}
