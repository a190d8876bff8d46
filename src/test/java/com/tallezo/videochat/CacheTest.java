/*
 * Exercises how the app fetches, caches and plays clips against the content server. Helpers build
 * the starting state: namesOpened unlocks a name and opens the names screen, greetingReady grants
 * the camera and picks a name, and remoteLoaded waits until the app's queued fetch tasks have run.
 * Several tests redirect AppConstants URLs to a missing folder or a closed port to drive the
 * failure paths. The last two tests use VideoPlayerController and HttpRequestTask directly rather
 * than through the screens.
 */
package com.tallezo.videochat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callfromsantamessagesvideophone.R;
import com.danikula.videocache.CacheListener;
import com.tallezo.videochat.Helpers.HttpRequests.AppDownloader;
import com.tallezo.videochat.Helpers.HttpRequests.HttpRequestTask;
import com.tallezo.videochat.Helpers.Models.DataModel;
import com.tallezo.videochat.Helpers.Models.NameDataModel;
import com.tallezo.videochat.Helpers.VideoPlayerController;
import com.tallezo.videochat.fragments.HomeFragment;
import com.tallezo.videochat.fragments.NamesFragment;
import com.tallezo.videochat.fragments.VideoGreetingFragment;

import contentserver.ContentServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /** Activities left by earlier tests stay registered with the shared manager and answer our broadcasts. */
    @After
    public void close() {
        AppRun.close();
    }

    @Test
    public void startCachesTheDefaultClipsWhereFileExistsLooks() throws Exception {
        MainActivity activity = AppRun.start().get();
        // Clips are cached under SantaVideos in the cache directory, with one subfolder per kind
        // of clip.
        String dir = activity.getCacheDir() + "/SantaVideos/";
        for (String clip : new String[]{"name/no-name-long.mp4", "question/q0.mp4", "idle/i0.mp4"}) {
            // The clip path doubles as the assertion message, so a failure names the file that
            // never appeared.
            assertTrue(clip, AppRun.until(() -> new File(dir + clip).exists()));
        }
    }

    @Test
    public void choosingAnUncachedNameShowsLoadingDownloadsItAndGreetsItHome() throws Exception {
        MainActivity activity = namesOpened();
        RecyclerView list = AppRun.screen(activity).requireView().findViewById(R.id.recyclerView);
        // The list shows a NONE row ahead of the five server names; rows reads only attached
        // children, so every row must be on screen.
        assertEquals(Arrays.asList("NONE", "Anna", "Ben", "Clara", "David", "Emma"), rows(list));
        View loading = activity.findViewById(R.id.relativeLayoutLoadingName);
        String url = AppConstants.nameBaseUrl + "Anna.mp4";
        List<Integer> whole = new ArrayList<>();
        // This listener is registered and then removed at once; a -1 in the list would show that
        // unregistering did not take effect.
        CacheListener removed = (file, u, percent) -> whole.add(-1);
        AppDownloader.getCache(activity).registerCacheListener(removed, url);
        AppDownloader.getCache(activity).unregisterCacheListener(removed);
        // Only 100 percent reports are recorded, so the final check expects exactly one completed
        // download of the name clip.
        AppDownloader.getCache(activity).registerCacheListener((file, u, percent) -> {
            if (percent == 100) {
                whole.add(percent);
            }
        }, url);
        tap(list, "Anna");
        // shows steps the main looper one task at a time, so the overlay is caught even if it is
        // hidden again quickly.
        assertTrue(shows(loading));
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        assertEquals(View.GONE, loading.getVisibility());
        assertTrue(new File(activity.getCacheDir() + "/SantaVideos/name/Anna.mp4").exists());
        TextView greeting = AppRun.screen(activity).requireView().findViewById(R.id.textViewName);
        assertEquals("Hi, Anna", greeting.getText().toString());
        assertEquals(Arrays.asList(100), whole);
    }

    @Test
    public void aFailedDownloadOrAnUnreachableServerKeepsTheNamesScreenAndHidesLoading() throws Exception {
        MainActivity activity = namesOpened();
        // Pointing the name URL at another folder makes the clip download fail, while the rest of
        // the remote data stays reachable.
        AppConstants.nameBaseUrl = AppConstants.nameBaseUrl.replace("/name/", "/missing/");
        View loading = activity.findViewById(R.id.relativeLayoutLoadingName);
        tap(AppRun.screen(activity).requireView().findViewById(R.id.recyclerView), "Anna");
        assertTrue(shows(loading));
        assertTrue(AppRun.until(() -> loading.getVisibility() == View.GONE));
        assertTrue(AppRun.screen(activity) instanceof NamesFragment);
        // Port 1 on the loopback address is expected to have no listener, so both the data and the
        // name fetch fail to connect.
        AppConstants.dataUrl = "http://127.0.0.1:1/snt/data.json";
        AppConstants.nameBaseUrl = "http://127.0.0.1:1/snt/v/name/";
        tap(AppRun.screen(activity).requireView().findViewById(R.id.recyclerView), "Anna");
        assertTrue(shows(loading));
        assertTrue(AppRun.until(() -> loading.getVisibility() == View.GONE));
        // The extra 200 ms gives any late callback time to switch screens before the check.
        AppRun.run(200);
        assertTrue(AppRun.screen(activity) instanceof NamesFragment);
    }

    @Test
    public void videoGreetingPreloadsItsClipsPlaysThemAndEndsHome() throws Exception {
        MainActivity activity = greetingReady();
        String dir = activity.getCacheDir() + "/SantaVideos/";
        AppRun.click(activity, R.id.buttonVideoCall);
        // The video-call button leads to the answer button; answering is what opens the greeting.
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof VideoGreetingFragment));
        View view = AppRun.screen(activity).requireView();
        // The greeting's loading overlay hides once its clips are in, which is why the name clip
        // is checked on disk right after.
        assertTrue(AppRun.until(() -> view.findViewById(R.id.relativeLayoutLoading).getVisibility() == View.GONE));
        assertTrue(new File(dir + "name/Anna.mp4").exists());
        RecyclerView actions = view.findViewById(R.id.recyclerView);
        // Each poll also runs the app for 100 ms, on top of the 10 ms that until advances.
        assertTrue(AppRun.until(() -> { AppRun.run(100); return actions.getVisibility() == View.VISIBLE; }));
        AppRun.run(50);
        // Tapping the first action row ends the greeting, and the test then waits for Home.
        actions.getChildAt(0).findViewById(R.id.textViewAction).performClick();
        assertTrue(AppRun.until(() -> { AppRun.run(100); return AppRun.screen(activity) instanceof HomeFragment; }));
    }

    @Test
    public void aGreetingClipThatFailsToDownloadEndsTheCall() throws Exception {
        MainActivity activity = greetingReady();
        AppConstants.nameBaseUrl = AppConstants.nameBaseUrl.replace("/name/", "/missing/");
        List<Fragment> opened = new ArrayList<>();
        // Records every fragment whose view gets created after this point; false leaves out child
        // fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                opened.add(f);
            }
        }, false);
        AppRun.click(activity, R.id.buttonVideoCall);
        AppRun.click(activity, R.id.imageViewAudioChatAwnserCall);
        assertTrue(AppRun.until(() -> AppRun.screen(activity) instanceof HomeFragment));
        // Index 1 is the second view created after registration, after the screen the video-call
        // button opens, so this proves the greeting opened before the call ended.
        assertTrue(opened.get(1) instanceof VideoGreetingFragment);
    }

    @Test
    public void aControllerPlayedTwiceReportsTheEndOnce() throws Exception {
        MainActivity activity = AppRun.start().get();
        List<Boolean> reports = new ArrayList<>();
        // The last argument collects the controller's reports; the test expects true to appear
        // exactly once.
        VideoPlayerController controller = new VideoPlayerController(activity, new RelativeLayout(activity), false, reports::add);
        // The path is relative to the working directory and points at the stub content's idle
        // clip.
        ArrayList<Uri> clips = new ArrayList<>(List.of(Uri.fromFile(new File("stubs/content/snt/v/idle/i0.mp4"))));
        controller.play(clips, false);
        controller.play(clips, false);
        // Two play calls followed by a loadUri of the same clip would report the end more than
        // once if each of them registered it.
        controller.loadUri(clips.get(0));
        assertTrue(AppRun.until(() -> reports.contains(true)));
        // The extra 500 ms gives a second end report time to arrive before the reports are
        // counted.
        AppRun.run(500);
        assertEquals(1, Collections.frequency(reports, true));
        controller.release();
    }

    @Test
    public void requestTaskLoadsByHttpAndFromAssetsAndParsesOnlyObjects() throws Exception {
        // A separate server from the one AppRun shares, stopped in finally even when an assertion
        // fails.
        ContentServer server = ContentServer.start(ContentServer.defaultRoot());
        try {
            String data = load(server.baseUrl() + "/snt/data.json");
            // This instance only parses; its callback is never expected to run.
            HttpRequestTask parser = new HttpRequestTask(RuntimeEnvironment.getApplication(), s -> { });
            DataModel model = parser.parseJson(data, DataModel.class);
            assertEquals(1, model.totals.question);
            assertEquals("action/wave.mp4", model.actions.get(0).url);
            NameDataModel names = parser.parseJson(load(server.baseUrl() + "/snt/names.json"), NameDataModel.class);
            assertEquals(Arrays.asList("Anna", "Ben", "Clara", "David", "Emma"), names.names);
            // A bare file name with no scheme is read from the app's assets rather than over HTTP.
            assertTrue(load("names.json").startsWith("{\"names\":[{\"name\":\"Anna\"}"));
            // A top-level JSON array gives null rather than a model or an exception.
            assertNull(parser.parseJson("[1,2]", DataModel.class));
        } finally {
            server.stop();
        }
    }

    private static String load(String url) throws Exception {
        // A one-element array lets the lambda store the result, since captured locals must be
        // effectively final.
        String[] result = new String[1];
        HttpRequestTask task = new HttpRequestTask(RuntimeEnvironment.getApplication(), s -> result[0] = s);
        task.setUrl(url);
        task.execute();
        // until drains the loopers, which lets the task deliver its result on the main thread.
        assertTrue(AppRun.until(() -> result[0] != null));
        return result[0];
    }

    /** Home with Anna unlocked, the remote lists in, then the names screen. */
    private static MainActivity namesOpened() throws Exception {
        MainActivity activity = AppRun.home();
        // Each name has its own boolean flag in the myName preferences; commit writes it before
        // the remote data loads.
        activity.getSharedPreferences("myName", 0).edit().putBoolean("Anna", true).commit();
        remoteLoaded();
        AppRun.click(activity, R.id.buttonPersonalize);
        AppRun.run(100);
        assertTrue(AppRun.screen(activity) instanceof NamesFragment);
        return activity;
    }

    /** Home with the camera granted, Anna chosen, the remote data in and the idle and question clips cached. */
    private static MainActivity greetingReady() throws Exception {
        // Granted up front so the app's camera permission checks pass when the call screens open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = AppRun.home();
        activity.getSharedPreferences("myName", 0).edit().putString("chosenName", "Anna").commit();
        remoteLoaded();
        String dir = activity.getCacheDir() + "/SantaVideos/";
        // Both clips must be cached before the call starts, so the greeting does not wait on them.
        assertTrue(AppRun.until(() -> new File(dir + "idle/i0.mp4").exists() && new File(dir + "question/q0.mp4").exists()));
        return activity;
    }

    /** The app's fetch tasks run on AsyncTask's serial executor: once it reaches this, they are done. */
    private static void remoteLoaded() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in submission order, so this latch task
        // runs only after the app's earlier fetches; the run(50) that follows handles the results
        // they posted to the main looper.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        AppRun.run(50);
    }

    private static List<String> rows(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    private static void tap(RecyclerView list, String name) {
        // An unknown name gives index -1, getChildAt returns null and the click fails with a
        // NullPointerException.
        list.getChildAt(rows(list).indexOf(name)).findViewById(R.id.relativeLayoutParent).performClick();
    }

    /** Runs the main looper one task at a time, so a view shown and hidden again is still seen. */
    private static boolean shows(View view) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        while (view.getVisibility() != View.VISIBLE) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // When the looper is idle, a short real-time sleep lets background threads post work
            // without advancing the shadow clock.
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
        return true;
    }
}
