package com.tallezo.videochat;

import static org.junit.Assert.assertTrue;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.fragments.AudioChatFragment;
import com.tallezo.videochat.fragments.CallingFragment;
import com.tallezo.videochat.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

    @Test
    public void audioCallPlaysAClipThenTheBusyToneAndEndsHome() throws Exception {
        MainActivity activity = AppRun.home();
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        AppRun.click(activity, R.id.buttonCall);
        assertTrue(AppRun.screen(activity) instanceof CallingFragment);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.screen(activity) instanceof AudioChatFragment);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
    }
}
