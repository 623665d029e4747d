/*
 * Keeps per-activity resources in a map that shares one main-thread Handler and one single-thread
 * executor across the class, and releases an activity's resources by looking them up by activity.
 */
package app.relay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Per-activity state, weakly keyed so finished activities can be collected.
public abstract class ActivityRegistry {
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService ACCOUNT_WORKER = Executors.newSingleThreadExecutor();
    /**
     * The WeakHashMap drops an entry once its activity is no longer strongly reachable elsewhere,
     * and the synchronized wrapper serializes each individual get or put across threads.
     */
    public static final Map<Activity, ActivityResources> ACTIVITY_STATES =
        Collections.synchronizedMap(new WeakHashMap<>());

    public static void releaseLibVlc(Activity activity) {
        // The map lookup yields null for an activity that was never registered or has already been
        // collected.
        ActivityResources.release(ACTIVITY_STATES.get(activity));
    }
}
