package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.fragments.AudioChatFragment;
import com.tallezo.videochat.fragments.ChatFragment;
import com.tallezo.videochat.fragments.HomeFragment;
import com.tallezo.videochat.fragments.NamesFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeChatTest {

    @After
    public void close() {
        AppRun.close();
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) AppRun.screen(a).requireView().findViewById(id)).getText().toString();
    }

    private static void back(MainActivity a) {
        a.onBackPressed();
        AppRun.run(50);
    }

    @Test
    public void greetingFollowsTheHourAtEachBoundary() throws Exception {
        MainActivity activity = AppRun.home();
        FragmentManager fm = activity.getSupportFragmentManager();
        TimeZone zone = TimeZone.getDefault();
        int[] hours = {5, 6, 11, 12, 16, 17, 21, 22};
        String[] parts = {"night", "morning", "morning", "afternoon", "afternoon", "evening", "evening", "night"};
        try {
            for (int i = 0; i < hours.length; i++) {
                int utcMinute = (int) (System.currentTimeMillis() / 60000 % 1440);
                int offset = ((hours[i] * 60 + 30 - utcMinute) % 1440 + 1440) % 1440;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:%02d", offset / 60, offset % 60)));
                Fragment home = AppRun.screen(activity);
                fm.beginTransaction().detach(home).commitNow();
                fm.beginTransaction().attach(home).commitNow();
                assertEquals("hour " + hours[i], "Good " + parts[i], text(activity, R.id.textViewTime));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void homeGreetsTheChosenNameAndShowsTheBannerOnlyOnHome() throws Exception {
        MainActivity activity = AppRun.home();
        View banner = activity.findViewById(R.id.adView);
        assertEquals("Hi ", text(activity, R.id.textViewName));
        assertEquals(View.VISIBLE, banner.getVisibility());
        for (String[] c : new String[][] {{"aNNA", "Hi, Anna"}, {"NONE", "Hi "}}) {
            activity.getSharedPreferences("myName", Context.MODE_PRIVATE).edit().putString("chosenName", c[0]).commit();
            AppRun.click(activity, R.id.buttonPersonalize);
            assertTrue(AppRun.screen(activity) instanceof NamesFragment);
            assertEquals(View.GONE, banner.getVisibility());
            back(activity);
            assertEquals(c[1], text(activity, R.id.textViewName));
            assertEquals(View.VISIBLE, banner.getVisibility());
        }
    }

    @Test
    public void sideMenuSlidesOpenAndShutAndItsItemsOpenTheirTargets() throws Exception {
        MainActivity activity = AppRun.home();
        View root = AppRun.screen(activity).requireView();
        View menu = root.findViewById(R.id.relativeLayoutParent);
        for (View closer : new View[] {menu.findViewById(R.id.textViewClose), menu}) {
            AppRun.click(activity, R.id.imageViewSideMenu);
            assertEquals(View.VISIBLE, menu.getVisibility());
            AppRun.run(600);
            assertEquals(View.VISIBLE, menu.getVisibility());
            closer.performClick();
            assertEquals(View.VISIBLE, menu.getVisibility());
            AppRun.run(600);
            assertEquals(View.GONE, menu.getVisibility());
        }
        menu.findViewById(R.id.textViewRateUs).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
        shadowOf(activity.getApplication()).checkActivities(true);
        menu.findViewById(R.id.textViewRateUs).performClick();
        shadowOf(activity.getApplication()).checkActivities(false);
        menu.findViewById(R.id.textViewShare).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("store/apps/details?id=" + activity.getPackageName()));
        menu.findViewById(R.id.textViewPrivacyPolicy).performClick();
        Intent privacy = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.tallezo.videochat.AppConstants.privacyUrl, privacy.getBundleExtra("passing url").getString("urlToVisit"));

        WebView page = Robolectric.buildActivity(WebView.class, privacy).setup().get();
        android.webkit.WebView web = page.findViewById(R.id.webView);
        assertEquals(com.tallezo.videochat.AppConstants.privacyUrl, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://videohost.example/terms"));
        assertEquals("https://videohost.example/terms", shadowOf(web).getLastLoadedUrl());
    }

    private static List<String> rows(MainActivity a) {
        ViewGroup list = AppRun.screen(a).requireView().findViewById(R.id.recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean sent = row.findViewById(R.id.linearSent).getVisibility() == View.VISIBLE;
            out.add(((TextView) row.findViewById(sent ? R.id.textViewMessageSent : R.id.textViewMessage)).getText().toString());
        }
        return out;
    }

    private static void reply(MainActivity a, String s) {
        ((EditText) AppRun.screen(a).requireView().findViewById(R.id.editTextInput)).setText(s);
        AppRun.click(a, R.id.imageViewSendMessage);
    }

    @Test
    public void chatTellsTheStoryReplyByReplyAndResumesAndReloads() throws Exception {
        MainActivity activity = AppRun.home();
        AppRun.click(activity, R.id.buttonChat);
        String first = "Hello there! What is your name?";
        assertEquals(Arrays.asList(first), rows(activity));
        reply(activity, "Bob");
        assertEquals(Arrays.asList(first, "Bob"), rows(activity));
        List<String> three = Arrays.asList(first, "Bob", "Nice to meet you, Bob!");
        assertTrue(AppRun.until(() -> rows(activity).size() == 3));
        assertEquals(three, rows(activity));
        assertEquals("Bob", activity.getSharedPreferences("Name", Context.MODE_PRIVATE).getString("Name", null));
        reply(activity, "");
        AppRun.run(700);
        assertEquals(three, rows(activity));

        AppRun.click(activity, R.id.imageViewBack);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        AppRun.click(activity, R.id.buttonChat);
        assertEquals(three, rows(activity));

        AppRun.click(activity, R.id.reload);
        View form = AppRun.screen(activity).requireView().findViewById(R.id.reloadChatForm);
        assertEquals(View.VISIBLE, form.getVisibility());
        AppRun.click(activity, R.id.textViewReloadStory);
        assertEquals(View.GONE, form.getVisibility());
        assertTrue(AppRun.until(() -> rows(activity).equals(Arrays.asList(first))));
    }

    @Test
    public void chatCallsAskForNoAdAndEverySecondExitAfterTheSecondAsksForUnity() throws Exception {
        MainActivity activity = AppRun.home();
        List<String> ads = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ads.add(intent.getStringExtra(AppConstants.whichAdExtra));
            }
        }, new IntentFilter(AppConstants.showAdsAction));
        int[] expected = {0, 0, 1, 1, 2};
        for (int exit = 0; exit < 5; exit++) {
            AppRun.click(activity, R.id.buttonChat);
            AppRun.click(activity, R.id.imageViewBack);
            assertEquals("exit " + (exit + 1), expected[exit], ads.size());
        }
        AppRun.click(activity, R.id.buttonChat);
        AppRun.click(activity, R.id.phoneCall);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.screen(activity) instanceof AudioChatFragment);
        back(activity);
        assertTrue(AppRun.screen(activity) instanceof ChatFragment);
        assertEquals(2, ads.size());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        AppRun.click(activity, R.id.videoCall);
        assertEquals(activity.getString(R.string.incoming_video), text(activity, R.id.textViewFragmentCallingIncomingCall));
        assertFalse(AppRun.screen(activity).requireArguments().getBoolean("showAd", true));
        assertEquals(Arrays.asList(AppConstants.unityOnlyValue, AppConstants.unityOnlyValue, AppConstants.unityOnlyValue), ads);
    }

    @Test
    public void backPopsOrFinishesAndPausedChangesRunInOrderOnResume() throws Exception {
        ActivityController<MainActivity> controller = AppRun.homeController();
        MainActivity activity = controller.get();
        controller.pause();
        for (Class<?> screen : new Class<?>[] {ChatFragment.class, NamesFragment.class}) {
            Intent change = new Intent(AppConstants.fragmentChangeAction);
            change.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
            change.putExtra(AppConstants.fragmentNameExtra, screen.getName());
            LocalBroadcastManager.getInstance(activity).sendBroadcast(change);
        }
        AppRun.run(50);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        controller.resume();
        AppRun.run(50);
        assertTrue(AppRun.screen(activity) instanceof NamesFragment);
        back(activity);
        assertTrue(AppRun.screen(activity) instanceof ChatFragment);
        back(activity);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        assertFalse(activity.isFinishing());
        back(activity);
        assertTrue(activity.isFinishing());
    }
}
