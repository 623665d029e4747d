/*
 * Places live playback in a rectangle given as fractions of the root layout. It builds the live
 * URL from the stored config base and adds a bearer token when one is stored. Any exception goes
 * to the page as a receivePlaybackError event that carries only the exception class name.
 */
package net.ralbezo.live;

import android.widget.FrameLayout;

import java.util.HashMap;

import org.json.JSONObject;

public final class PlaybackPlacer implements Runnable {
    public final MainActivity.CinavoBridge bridge;
    public final String stream;
    public final String language;
    public final double leftRatio;
    public final double topRatio;
    public final double widthRatio;
    public final double heightRatio;

    public PlaybackPlacer(MainActivity.CinavoBridge bridge,String stream,String lang,double left,double top,double width,double height){this.bridge=bridge;this.stream=stream;language=lang;leftRatio=left;topRatio=top;widthRatio=width;heightRatio=height;}

    @Override
    public void run(){
        MainActivity owner=bridge.activity;
        try {
            owner.channelId=stream==null?"":stream; owner.libraryCode=MainActivity.isSupportedLanguage(language)?language.substring(0,2):"fr"; owner.playbackKind="live"; owner.clearPlayerOverlay();
            // Before layout the root has zero size, so the method returns after storing channel
            // state but without starting playback.
            if(owner.rootLayout.getWidth()==0||owner.rootLayout.getHeight()==0) return;
            JSONObject stored=EncryptedConfigStore.readConfig(owner); String base=stored.optString("base","");
            if(base.isEmpty()) throw new Exception("no-config");
            String token=stored.optString("token",""); HashMap headers=new HashMap(); if(!token.isEmpty()) headers.put("Authorization","Bearer "+token);
            // Fractions are truncated to pixels and each side is at least 64, so a width of 0.25
            // of 1920 gives 480, while 0.01 gives 19 and then 64.
            int left=(int)(leftRatio*owner.rootLayout.getWidth()),top=(int)(topRatio*owner.rootLayout.getHeight()),width=Math.max(64,(int)(widthRatio*owner.rootLayout.getWidth())),height=Math.max(64,(int)(heightRatio*owner.rootLayout.getHeight()));
            FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(width,height); params.leftMargin=left; params.topMargin=top;
            // When isSupportedLanguage rejects the value, fr is used; otherwise its first two
            // characters are used.
            owner.fullscreen=false; owner.playUrl(base+"/live/"+stream+"?library="+(MainActivity.isSupportedLanguage(language)?language.substring(0,2):"fr"),headers,params);
        } catch (Exception problem) { owner.cinavoBridge.postEvent("receivePlaybackError","{\"message\":\""+problem.getClass().getSimpleName()+"\"}"); }
    }
}
