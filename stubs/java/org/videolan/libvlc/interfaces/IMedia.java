// Stand-in for LibVLC written for this project's JVM runs (no native code, no decoding or rendering).
package org.videolan.libvlc.interfaces;

import android.net.Uri;

public interface IMedia {
    /** A snapshot of the media's counters. */
    class Stats {
        public final int displayedPictures;

        public Stats(int displayedPictures) {
            this.displayedPictures = displayedPictures;
        }
    }

    Uri getUri();

    void addOption(String option);

    void setHWDecoderEnabled(boolean enabled, boolean force);

    Stats getStats();

    boolean retain();

    void release();
}
