// Stand-in for LibVLC written for this project's JVM runs (no native code, no decoding or rendering).
package org.videolan.libvlc;

import android.net.Uri;
import java.io.File;
import java.util.ArrayList;
import org.videolan.libvlc.interfaces.IMedia;

/** A media address with its options; MediaPlayer counts the pictures it shows from it. */
public class Media implements IMedia {
    private final Uri uri;
    private final ArrayList<String> options = new ArrayList<>();
    volatile int displayedPictures;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    /** A path with a scheme ("http://...") is taken as an address, anything else as a local file. */
    public Media(LibVLC libVLC, String path) {
        this(libVLC, path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path)));
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void addOption(String option) {
        synchronized (options) {
            options.add(option);
        }
    }

    /** There is no decoder here, so the choice has no effect. */
    @Override
    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    @Override
    public Stats getStats() {
        return new Stats(displayedPictures);
    }

    @Override
    public boolean retain() {
        return true;
    }

    /** Nothing native is held, so dropping a reference (e.g. the one getMedia() returned) frees nothing. */
    @Override
    public void release() {
    }

    /** The value of the last option that starts with prefix (e.g. ":http-user-agent="), or null. */
    String option(String prefix) {
        synchronized (options) {
            for (int i = options.size() - 1; i >= 0; i--) {
                if (options.get(i).startsWith(prefix)) return options.get(i).substring(prefix.length());
            }
        }
        return null;
    }
}
