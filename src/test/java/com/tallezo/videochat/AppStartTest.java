/*
 * Checks that the application object is the manifest's AppDownloader and that MainActivity shows
 * its loading screen at first, then hides it and leaves a fragment in the holder. The wait polls
 * real time for up to 10 s, sleeping 100 ms and draining the main looper each round, so work from
 * background threads can post its result.
 */
package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.HttpRequests.AppDownloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startsThroughTheManifestApplicationAndHidesTheLoadingScreen() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppDownloader);
        MainActivity activity = AppRun.start().get();
        View loading = activity.findViewById(R.id.loadingScreen);
        assertEquals(View.VISIBLE, loading.getVisibility());
        long end = System.currentTimeMillis() + 10000;
        while (loading.getVisibility() == View.VISIBLE && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails when the loading screen is still up after the 10 s poll.
        assertEquals(View.GONE, loading.getVisibility());
        assertNotNull(AppRun.screen(activity));
        AppRun.close();
    }
}
