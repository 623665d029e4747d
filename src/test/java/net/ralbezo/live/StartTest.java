package net.ralbezo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 1: the launcher intent opens MainActivity, which builds its screen and loads the page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityAndLoadsThePage() throws Exception {
        Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.ralbezo.live");
        assertNotNull(launch);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        WebView view = activity.webView;
        assertNotNull(view);
        assertEquals("https://app.example/", Shadows.shadowOf(view).getLastLoadedUrl());
        assertNotNull(activity.tvMenu);
        assertNotNull(activity.cinavoBridge);
        assertTrue(activity.rootLayout.indexOfChild(view) >= 0);
        System.out.println("Start: MainActivity loaded " + Shadows.shadowOf(view).getLastLoadedUrl());
    }
}
