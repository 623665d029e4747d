/*
 * Starts fullscreen playback of a stream on the activity reached through the bridge. It resets the
 * progress-report state first and reports the start afterwards.
 */
package net.ralbezo.live;

import android.os.SystemClock;
import android.widget.FrameLayout;

import java.util.HashMap;

public final class LivePlaybackStarter implements Runnable {
    public final MainActivity.CinavoBridge bridge;
    public final String streamUrl;
    public final String sourceId;
    public final String kind;
    public final HashMap headers;

    public LivePlaybackStarter(MainActivity.CinavoBridge bridge,String streamUrl,String sourceId,String kind,HashMap headers){this.bridge=bridge;this.streamUrl=streamUrl;this.sourceId=sourceId;this.kind=kind;this.headers=headers;}

    @Override
    public void run(){
        MainActivity activity=bridge.activity;
        // Any kind other than "live", including null, is treated as video on demand.
        boolean live="live".equals(kind);
        activity.vod=!"live".equals(kind);
        // The values -1 and 0 mean that no progress position or report time exists yet for the new
        // stream.
        activity.lastProgressPosition=-1L;
        activity.lastProgressReportAt=0L;
        activity.fullscreen=true;
        activity.playbackStartedAt=SystemClock.elapsedRealtime();
        FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT);
        activity.playUrl(streamUrl,headers,params);
        activity.notifyPlaybackStarted(sourceId,live);
    }
}
