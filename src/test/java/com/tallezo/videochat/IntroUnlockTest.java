package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.callfromsantamessagesvideophone.R;
import com.google.android.gms.ads.MobileAds;
import com.tallezo.videochat.Helpers.InterstitialAdManager;
import com.tallezo.videochat.fragments.HomeFragment;
import com.tallezo.videochat.fragments.TutorialFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroUnlockTest {

    @After
    public void close() {
        AppRun.close();
    }

    @After
    public void noFill() {
        MobileAds.setTestFill(false);
    }

    private static RecyclerView openNames(MainActivity activity) throws Exception {
        assertTrue(AppRun.until(() -> AppRun.field(activity, "nameData") != null));
        AppRun.click(activity, R.id.buttonPersonalize);
        AppRun.run(100);
        return AppRun.screen(activity).requireView().findViewById(R.id.recyclerView);
    }

    private static View row(RecyclerView list, int position) {
        return list.getChildAt(position);
    }

    private static String shown(RecyclerView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) row(list, i).findViewById(R.id.textViewName)).getText()).append(' ');
        }
        return names.toString().trim();
    }

    /** Taps the view's on-screen centre through the activity's window, as a finger would. */
    private static void tap(MainActivity activity, View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        AppRun.run(20);
    }

    @Test
    public void introPagesOnAndItsCloseShowsHomeAndTheStartupAd() throws Exception {
        MobileAds.setTestFill(true);
        MainActivity activity = AppRun.start().get();
        AppRun.run(50);
        assertTrue(AppRun.screen(activity) instanceof TutorialFragment);
        InterstitialAdManager startupAd = (InterstitialAdManager) AppRun.field(activity, "interstitialAdManager");
        assertTrue(startupAd.isAdLoaded());
        ViewPager pager = activity.findViewById(R.id.viewPagerTutorial);
        TextView next = activity.findViewById(R.id.textViewNext);
        TextView close = activity.findViewById(R.id.textViewClose);
        next.performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, next.getVisibility());
        assertEquals("CLOSE", close.getText().toString());
        close.performClick();
        AppRun.run(50);
        assertTrue(AppRun.screen(activity) instanceof HomeFragment);
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertFalse(startupAd.isAdLoaded());
        Object afterCallAd = AppRun.field(activity, "interstitialAdManager");
        assertEquals(com.tallezo.videochat.AppConstants.interstitialAdUnitId, AppRun.field(afterCallAd, "adUnitId"));
    }

    @Test
    public void rewardUnlocksAndChoosesTheLockedNameThenHomeGreetsIt() throws Exception {
        MobileAds.setTestFill(true);
        ActivityController<MainActivity> controller = AppRun.homeController();
        MainActivity activity = controller.get();
        RecyclerView list = openNames(activity);
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.relativeLayoutLock).getVisibility());
        row(list, 1).performClick();
        View screen = AppRun.screen(activity).requireView();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.relativeLayoutOverlay).getVisibility());
        TextView offer = screen.findViewById(R.id.textViewText);
        assertTrue(offer.getText().toString().endsWith("unlock name Anna"));
        screen.findViewById(R.id.textViewWatchAd).performClick();
        AppRun.run(50);
        assertTrue(com.tallezo.videochat.Helpers.AppConstants.isAdReady);

        controller.pause().resume();
        SharedPreferences prefs = activity.getSharedPreferences("myName", 0);
        assertTrue(prefs.getBoolean("Anna", false));
        assertEquals(1, prefs.getInt("totalUnlocked", 0));
        assertEquals("Anna", prefs.getString("chosenName", ""));
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        TextView greeting = AppRun.screen(activity).requireView().findViewById(R.id.textViewName);
        assertEquals("Hi, Anna", greeting.getText().toString());
    }

    @Test
    public void withNoAdTheNoInternetNoticeShowsUntilOkAndCancelClosesTheOffer() throws Exception {
        MainActivity activity = AppRun.home();
        row(openNames(activity), 1).performClick();
        assertTrue(AppRun.until(() -> activity.findViewById(R.id.loadingScreen).getVisibility() == View.GONE));
        View screen = AppRun.screen(activity).requireView();
        View notice = screen.findViewById(R.id.relativeLayoutNoInternet);
        assertEquals(View.GONE, notice.getVisibility());
        screen.findViewById(R.id.textViewWatchAd).performClick();
        AppRun.run(50);
        assertEquals(View.VISIBLE, notice.getVisibility());
        tap(activity, screen.findViewById(R.id.textViewOkay));
        assertEquals(View.GONE, notice.getVisibility());
        View offer = screen.findViewById(R.id.relativeLayoutOverlay);
        assertEquals(View.VISIBLE, offer.getVisibility());
        tap(activity, screen.findViewById(R.id.textViewCancel));
        assertEquals(View.GONE, offer.getVisibility());
        tap(activity, row(screen.findViewById(R.id.recyclerView), 1));
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertFalse(activity.getSharedPreferences("myName", 0).getBoolean("Anna", false));
    }

    @Test
    public void prefixSearchFiltersTheNamesAndClearingRestoresThem() throws Exception {
        MainActivity activity = AppRun.home();
        RecyclerView list = openNames(activity);
        SearchView search = AppRun.screen(activity).requireView().findViewById(R.id.searchView);
        assertEquals("NONE Anna Ben Clara David Emma", shown(list));
        search.setQuery("e", false);
        assertTrue(AppRun.until(() -> shown(list).equals("Emma")));
        search.setQuery("n", false);
        assertTrue(AppRun.until(() -> shown(list).equals("NONE")));
        search.setQuery("nx", false);
        assertTrue(AppRun.until(() -> list.getChildCount() == 0));
        search.setQuery("", false);
        assertTrue(AppRun.until(() -> shown(list).equals("NONE Anna Ben Clara David Emma")));
    }
}
