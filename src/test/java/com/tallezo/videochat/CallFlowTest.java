/*
 * Follows the audio call from Home through the calling and chat screens and back. A call plays a
 * clip, then a busy tone, then returns Home; ending skips straight to the busy tone, and declining
 * goes Home at once. Pausing and resuming the busy tone keeps that tone loaded. The last test
 * sends the show-ads broadcast itself and checks that the overlay stays up until the activity
 * resumes.
 */
package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.gms.ads.MobileAds;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.fragments.AudioChatFragment;
import com.tallezo.videochat.fragments.CallingFragment;
import com.tallezo.videochat.fragments.HomeFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    @After
    public void close() {
        AppRun.close();
    }

    @Test
    public void audioCallPlaysAClipThenTheBusyToneAndEndsHome() throws Exception {
        MainActivity activity = AppRun.home();
        View overlay = activity.findViewById(R.id.relativeLayoutOverlay);
        List<String> ads = new ArrayList<>();
        // The receiver sits on the broadcast manager that AppRun has just reset, so only this
        // activity's broadcasts reach it.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The ad value is joined with the overlay visibility at the moment of the
                // broadcast; View.VISIBLE is 0, so a shown overlay adds a trailing 0.
                ads.add(intent.getStringExtra(AppConstants.whichAdExtra) + overlay.getVisibility());
            }
        }, new IntentFilter(AppConstants.showAdsAction));
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        AppRun.click(activity, R.id.buttonCall);
        assertTrue(AppRun.screen(activity) instanceof CallingFragment);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.screen(activity) instanceof AudioChatFragment);
        // A fixed second runs first; until then waits for the busy tone to end and return Home.
        AppRun.run(1000);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        assertTrue(AppRun.until(() -> overlay.getVisibility() == View.GONE));
        // Exactly one show-ads broadcast is expected, sent while the overlay was still visible.
        assertEquals(List.of(AppConstants.unityAndAdmobValue + View.VISIBLE), ads);
    }

    @Test
    public void declineReturnsHomeAndEndSkipsToTheBusyToneWhichEndsTheCall() throws Exception {
        MainActivity activity = AppRun.home();
        AppRun.click(activity, R.id.buttonCall);
        // On the calling screen the end button declines, so no chat screen opens.
        AppRun.click(activity, R.id.imageViewAudioChatEndCall);
        AppRun.run(50);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        AppRun.click(activity, R.id.buttonCall);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        AppRun.click(activity, R.id.imageViewAudioChatEndCall);
        // Under Robolectric uptimeMillis follows the shadow clock, so the difference counts
        // simulated time advanced by run and until.
        long start = SystemClock.uptimeMillis();
        AppRun.run(200);
        // After 200 ms the chat screen is still shown, because the busy tone is still playing.
        assertTrue(AppRun.screen(activity) instanceof AudioChatFragment);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        // Under 1600 ms of simulated time shows that ending cut the clip short and went straight
        // to the busy tone.
        assertTrue(SystemClock.uptimeMillis() - start < 1600);
    }

    @Test
    public void aCallPausedOnTheBusyToneResumesTheBusyTone() throws Exception {
        ActivityController<MainActivity> controller = AppRun.homeController();
        MainActivity activity = controller.get();
        AppRun.click(activity, R.id.buttonCall);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        AppRun.click(activity, R.id.imageViewAudioChatEndCall);
        // Pausing and resuming while the busy tone plays must reload that tone, not the clip
        // played before it.
        controller.pause().resume();
        // The private player field of the current screen is read by reflection.
        SimpleExoPlayer player = (SimpleExoPlayer) AppRun.field(AppRun.screen(activity), "player");
        assertEquals("asset:///busy_sound.mp3", player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void afterCallInterstitialWithFillHoldsTheOverlayUntilTheAdReturns() throws Exception {
        ActivityController<MainActivity> controller = AppRun.start();
        MainActivity activity = controller.get();
        // The intro is dismissed without running loopers, so the broadcast below is the first
        // thing the test drives.
        activity.findViewById(R.id.textViewClose).performClick();
        View overlay = activity.findViewById(R.id.relativeLayoutOverlay);
        // Switched on only for this test and off again in finally, so later tests keep the
        // default.
        MobileAds.setTestFill(true);
        try {
            Intent request = new Intent(AppConstants.showAdsAction);
            request.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            LocalBroadcastManager.getInstance(activity).sendBroadcast(request);
            AppRun.run(500);
            // The overlay stays visible 500 ms after the request because the interstitial has not
            // returned yet.
            assertEquals(View.VISIBLE, overlay.getVisibility());
            controller.pause().resume();
            // Resuming after the pause counts as the ad returning, which hides the overlay.
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            MobileAds.setTestFill(false);
        }
    }
}
