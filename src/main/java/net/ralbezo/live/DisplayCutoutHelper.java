package net.ralbezo.live;

import android.view.WindowManager;

// Autorise la fenêtre à s'étendre dans l'encoche sur les bords courts.
public abstract class DisplayCutoutHelper {
    /**
     * This field and constant exist only from API 28. Check the device level first.
     */
    public static void setShortEdgesCutout(WindowManager.LayoutParams attributes) {
        attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
