// Stand-in for LibVLC written for this project's JVM runs (no native code, no decoding or rendering).
package org.videolan.libvlc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

/** The library instance: it only keeps its context and options, there is nothing native to load. */
public class LibVLC {
    public final Context context;
    public final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<String>() : new ArrayList<String>(options);
    }

    public LibVLC(Context context) {
        this(context, null);
    }

    public boolean retain() {
        return true;
    }

    public void release() {
    }

    /** There are no fonts to index without the native text renderer, so the cache is always ready. */
    public boolean buildFontCache() {
        return true;
    }
}
