/*
 * Runs a video greeting call. It preloads a name clip, a question clip and an idle clip, plays
 * them once all three are ready, and then lets the user pick actions whose clips play next. Each
 * load runs on a single worker: a clip already in the cache directory is reported at once, and any
 * other clip is streamed through an HTTP caching proxy until its listener reports 100 percent,
 * after which onVideoReady runs on the main thread. The end of playback, the decline button,
 * pausing and detaching send local broadcasts that end the fragment or request ads, and a flag
 * limits sendFinishBroadcast to one send.
 */
package com.tallezo.videochat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callfromsantamessagesvideophone.R;
import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.AutoFitTextureView;
import com.tallezo.videochat.Helpers.CallSession;
import com.tallezo.videochat.Helpers.HttpRequests.AppDownloader;
import com.tallezo.videochat.Helpers.Models.ActionDataModel;
import com.tallezo.videochat.Helpers.VideoPlayerController;
import com.tallezo.videochat.adapters.ActionAdapter;
import com.tallezo.videochat.callbacks.StringCallback;
import com.tallezo.videochat.callbacks.ToggleListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class VideoGreetingFragment extends Fragment implements ToggleListener {

    /**
     * Hidden after an action is picked, and shown on the first playback event that is not an end.
     */
    private RecyclerView recyclerView;
    private ActionAdapter actionsAdapter;
    private StringCallback actionClickListener;

    /**
     * The actions shown in the horizontal list; onCreate replaces this with the list from the
     * arguments.
     */
    private ArrayList<ActionDataModel> actions = new ArrayList<>();
    /**
     * Every proxy cache listener this fragment registered, so that onDetach can unregister them
     * all.
     */
    private ArrayList<CacheListener> downloadListeners = new ArrayList<>();

    private RelativeLayout loadingLayout;

    /**
     * File URIs of the preloaded clips in videoPaths order, handed to the controller together in
     * finishLoading; onVideoReady refuses duplicates.
     */
    private ArrayList<Uri> videoUris = new ArrayList<>();
    /**
     * One worker with an unbounded queue, so loads run one at a time in submission order; a
     * blocking download holds back every later load. onCreate lets the worker end after 5 s idle.
     */
    private final Executor executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Index into videoPaths of the clip being preloaded; it equals videoPaths.size() once
     * preloading is done.
     */
    private int currentIndex = 0;

    private SharedPreferences preferences;
    /**
     * Filled from shared preferences by loadSavedList, and never null after that.
     */
    private ArrayList<String> savedList = new ArrayList<>();
    /**
     * When true, both the end of playback and onDetach broadcast an ads request.
     */
    private boolean showAds = false;

    private CallSession callSession;
    private AutoFitTextureView textureView;
    private ArrayList<String> videoPaths;

    private RelativeLayout videoHolderLayout;
    private VideoPlayerController videoController;
    private String greetingName;

    private ImageView declineButton;
    private Context context;
    private boolean recyclerShown = false;
    private boolean viewCreated = false;
    /**
     * Set in onPause when it sends the end broadcast; onDetach then skips its ads request.
     */
    private boolean finishSent = false;
    private boolean sessionStarted = false;
    /**
     * Guards sendFinishBroadcast so that it broadcasts at most once.
     */
    private boolean finishBroadcastSent = false;

    /**
     * These argument keys must match the ones read back in onCreate.
     */
    public static VideoGreetingFragment newInstance(String greetingName, ArrayList<ActionDataModel> actions, boolean showAds) {
        VideoGreetingFragment fragment = new VideoGreetingFragment();
        Bundle args = new Bundle();
        args.putString("name", greetingName);
        args.putBoolean("showAds", showAds);
        // putParcelableArrayList requires ActionDataModel to be Parcelable, so the list survives
        // fragment recreation with the arguments.
        args.putParcelableArrayList("actions", actions);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Clears the shared reward flag; the decline button sets it, and onPause reads it to decide whether
     * to send its own finish broadcast.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        AppConstants.isRewardGranted = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        // Without arguments the defaults stay: a null name, no ads and an empty action list.
        if (getArguments() != null) {
            greetingName = getArguments().getString("name");
            showAds = getArguments().getBoolean("showAds");
            actions = getArguments().getParcelableArrayList("actions");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_greeting, container, false);

        // Marks the view as live; onPause sends the finish broadcast only while this is set, then
        // clears it.
        viewCreated = true;

        loadingLayout = view.findViewById(R.id.relativeLayoutLoading);
        textureView = view.findViewById(R.id.mTextureView);

        declineButton = view.findViewById(R.id.imageViewDecline);
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set first so that onPause will not send a second end broadcast. This one goes out
                // directly, so finishBroadcastSent stays false.
                AppConstants.isRewardGranted = true;
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                intent.putExtra(AppConstants.fragmentIdExtra, getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        loadSavedList();

        // Reset so that a recreated view preloads again from the first clip.
        currentIndex = 0;

        sessionId = buildSessionId();
        // Created here, but started only in onResume, and stopped in onPause and at the end of
        // playback.
        callSession = new CallSession(context, textureView, sessionId, false);

        // Stays visible until finishLoading hides it after all three clips are ready.
        loadingLayout.setVisibility(View.VISIBLE);

        setupVideoPlayer(view);
        setupRecycler(view);

        return view;
    }

    private String sessionId = "";

    /**
     * Builds year_month_day_time, where month is Calendar's zero-based month, day is the day of
     * the month plus one, and hour, minute and second are joined without separators or padding;
     * hour 9, minute 5 and second 7 give the time part "957".
     */
    private String buildSessionId() {
        Calendar cal = Calendar.getInstance();

        return cal.get(Calendar.YEAR) + "_" + cal.get(Calendar.MONTH) + "_" + (cal.get(Calendar.DATE) + 1) + "_" + cal.get(Calendar.HOUR_OF_DAY) + cal.get(Calendar.MINUTE) + cal.get(Calendar.SECOND);
    }

    private void setupRecycler(View currentView) {
        // The adapter calls this with the name of the tapped action.
        actionClickListener = this::onActionSelected;

        recyclerView = currentView.findViewById(R.id.recyclerView);
        actionsAdapter = new ActionAdapter(context, actions, actionClickListener);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(actionsAdapter);
    }

    /**
     * Hides the loading view and starts the preloaded clips on the UI thread; context must be an
     * Activity for the cast. Once onDetach has nulled videoController, playback is skipped.
     */
    private void finishLoading() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }

                if (videoController != null && videoUris != null && videoUris.size() > 0) {
                    videoController.play(videoUris, true);
                }
            }
        });
    }

    private void setupVideoPlayer(View currentView) {
        videoHolderLayout = currentView.findViewById(R.id.relativeLayoutVideoViewHolder);

        // Passing this registers the fragment as ToggleListener, so playback changes arrive in
        // onPlaybackChanged.
        videoController = new VideoPlayerController(context, videoHolderLayout, false, this);

        videoPaths = new ArrayList<>();
        // Only the first clip depends on greetingName; the question and idle clips are fixed.
        videoPaths.add(com.tallezo.videochat.AppConstants.nameBaseUrl + greetingName + ".mp4");
        videoPaths.add(com.tallezo.videochat.AppConstants.questionBaseUrl + "q0.mp4");
        videoPaths.add(com.tallezo.videochat.AppConstants.idleBaseUrl + "i0.mp4");

        videoUris = new ArrayList<>();

        // Only the first clip is queued here; onVideoReady queues each next one once the previous
        // one is ready, so the three arrive in order.
        queueLoad(videoPaths.get(currentIndex), false);
    }

    private void queueLoad(final String url, final boolean play) {
        // The load runs on the single worker thread, never on the caller's thread.
        executor.execute(() -> loadOrDownload(url, play));
    }

    private void loadOrDownload(final String baseUrl, final boolean play) {
        if (isCachedLocally(baseUrl)) {
            notifyVideoReady(baseUrl, play);
        } else {
            downloadThenNotify(baseUrl, play);
        }
    }

    private boolean isCachedLocally(final String baseUrl) {
        // replaceAll takes com.tallezo.videochat.AppConstants.baseUrl as a regular expression, not as literal text.
        final String key = baseUrl.replaceAll(com.tallezo.videochat.AppConstants.baseUrl, "");
        // The path is the cache dir, then videoFolder, then whatever is left of the URL after the
        // match is removed.
        final File file = new File(context.getCacheDir().getAbsolutePath() + com.tallezo.videochat.AppConstants.videoFolder + key);
        return file.exists();
    }

    /**
     * Blocks the worker until the whole clip has passed through the proxy, so no later load starts
     * in the meantime.
     */
    private void downloadThenNotify(final String baseUrl, final boolean play) {
        // Kept in downloadListeners so that onDetach can unregister it. It is registered before reading
        // so that the 100 percent report is not missed.
        CacheListener downloadListener = (file, cacheFileName, percentDownload) -> onDownloadProgress(baseUrl, play, file, cacheFileName, percentDownload);
        downloadListeners.add(downloadListener);
        // Static and shared by every user of AppDownloader; each download overwrites it.
        AppDownloader.baseUrl = baseUrl;
        HttpProxyCacheServer proxy = AppDownloader.getCache(context);
        proxy.registerCacheListener(downloadListener, baseUrl);
        try {
            // With true as its second argument, getProxyUrl may return a local file URL when the
            // proxy already holds the whole file.
            final URL url = new URL(getDownloadUrl(baseUrl));
            final InputStream stream = url.openStream();
            final byte[] chunk = new byte[1024];
            // Reading through the proxy URL makes the proxy fill its cache
            while (stream.read(chunk) != -1) {
            }
            stream.close();
        } catch (IOException e) {
            // The clip can't be had, so the call ends, unless onDetach has already ended it.
            e.printStackTrace();
            // Posted to the main thread, where onDetach nulls videoController, so a detached
            // fragment sends no end broadcast.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (videoController != null) {
                    sendFinishBroadcast();
                }
            });
        }
    }

    private void onActionSelected(final String actionName) {
        recyclerView.setVisibility(View.GONE);
        // play is true, so onVideoReady hands the clip to the controller instead of adding it to
        // the preload list; the file is found under the action name because onVideoReady removes
        // baseUrl plus "/" from this URL.
        queueLoad(com.tallezo.videochat.AppConstants.baseUrl + "/" + actionName, true);
    }

    /**
     * Ended: stops the session, requests ads if they are on, and ends the fragment. Otherwise:
     * shows the action list, only the first time.
     */
    @Override
    public void onPlaybackChanged(boolean ended) {
        if (ended) {
            if (callSession != null) {
                callSession.stop();
            }
            if (showAds) {
                Intent intent = new Intent(AppConstants.showAdsAction);
                intent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
            // This also sets finishBroadcastSent, so a later onPause sends nothing more.
            sendFinishBroadcast();
        } else {
            if (!recyclerShown) {
                recyclerShown = true;
                // recyclerShown stays true, so later events that are not ends don't bring the list
                // back after an action hid it.
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * onPlaybackChanged and onPause both call this; the flag limits the broadcast to one per fragment
     * instance.
     */
    private void sendFinishBroadcast() {
        if (!finishBroadcastSent) {
            finishBroadcastSent = true;

            Intent value = new Intent(AppConstants.fragmentChangeAction);
            value.putExtra(AppConstants.methodExtra, AppConstants.endValue);
            // The fragment id lets the receiver tell which fragment is ending.
            value.putExtra(AppConstants.fragmentIdExtra, getId());

            LocalBroadcastManager.getInstance(context).sendBroadcast(value);
        }
    }

    /**
     * Called on the worker for a cached clip, or from the cache listener after a download. Posting
     * moves the changes to videoUris, currentIndex and the views onto the main thread. An
     * exception while posting is only logged, and the clip is then never reported.
     */
    private void notifyVideoReady(final String baseUrl, final boolean play) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable r = () -> onVideoReady(play, baseUrl);
            handler.post(r);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.d("Deda mraz", e.getMessage() + " ");
            }
        }

    }

    /**
     * Preload path: each new clip raises currentIndex. With three paths, the first and second
     * clips queue the next load, and the third leaves the index at 3, equal to the size, which
     * calls finishLoading.
     */
    private void onVideoReady(final boolean play, final String baseUrl) {
        if (!play) {
            final Uri uri = Uri.fromFile(new File(context.getCacheDir().getAbsolutePath() + com.tallezo.videochat.AppConstants.videoFolder + baseUrl.replaceAll(com.tallezo.videochat.AppConstants.baseUrl + "/", "")));
            // A second ready report for the same file, such as a repeated 100 percent, is ignored
            // so that currentIndex does not advance twice.
            if (!videoUris.contains(uri)) {
                videoUris.add(uri);
                currentIndex++;
                if (currentIndex < videoPaths.size()) {
                    queueLoad(videoPaths.get(currentIndex), false);
                } else {
                    finishLoading();
                }
            }
        } else {
            // Action path: the clip goes into the controller at once, unless onDetach has already
            // released it.
            if (videoController != null) {
                final Uri uri = Uri.fromFile(new File(context.getCacheDir().getAbsolutePath() + com.tallezo.videochat.AppConstants.videoFolder + baseUrl.replaceAll(com.tallezo.videochat.AppConstants.baseUrl + "/", "")));
                videoController.loadUri(uri);
            }
        }
    }

    private void onDownloadProgress(final String baseUrl, final boolean play, File file, String cacheFileName, int percentDownloaded) {
        // Lower percentages are ignored; only completion reports the clip as ready.
        if (percentDownloaded == 100) {
            notifyVideoReady(baseUrl, play);
        }
    }

    /**
     * The returned URL points at the local proxy, so reading it both fetches and caches the clip.
     */
    private String getDownloadUrl(String baseUrl) {
        HttpProxyCacheServer proxy = AppDownloader.getCache(context);
        return proxy.getProxyUrl(baseUrl, true);
    }

    /**
     * Reads a JSON string list stored under "savedList". An empty stored string makes Gson return
     * null and bad JSON throws, and both cases end as an empty list.
     */
    private void loadSavedList() {
        preferences = context.getSharedPreferences("myList", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String jsonString = preferences.getString("savedList", "");

        try {
            Type userType = new TypeToken<ArrayList<String>>() {
            }.getType();
            savedList = gson.fromJson(jsonString, userType);
        } catch (Exception e) {
            savedList = new ArrayList<>();
        }

        if (savedList == null) {
            savedList = new ArrayList<>();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        AppConstants.searchNameExtra = "";
        // Unregisters each listener so that the proxy no longer calls onDownloadProgress for this
        // fragment.
        for (int i = 0; i < downloadListeners.size(); i++) {
            if (downloadListeners.get(i) != null) {
                final HttpProxyCacheServer proxy = AppDownloader.getCache(context);
                proxy.unregisterCacheListener(downloadListeners.get(i));
            }
        }

        if (videoController != null) {
            videoController.release();
            // Nulling it makes pending main-thread posts skip playback and the download-failure
            // end broadcast.
            videoController = null;
        }

        // finishSent is set only by onPause, and only when the reward flag was still false.
        if (showAds && !finishSent) {
            Intent intent = new Intent(AppConstants.showAdsAction);
            intent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        super.onDetach();
    }

    /**
     * sessionStarted is set on the first call, so start runs only once per instance.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (callSession != null) {
            if (!sessionStarted) {
                sessionStarted = true;
                callSession.start();
            }
        }
    }

    /**
     * Stops the session and releases the controller without nulling it. If the view exists and
     * decline was not pressed, it sets finishSent, which suppresses the ads request in onDetach, and
     * sends the finish broadcast.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (callSession != null) {
            callSession.stop();
        }

        if (videoController != null) {
            videoController.release();
        }

        if (viewCreated) {
            if (!AppConstants.isRewardGranted) {
                finishSent = true;
                sendFinishBroadcast();
            }
        }
        // Cleared so that a later pause sends nothing until onCreateView runs again.
        viewCreated = false;
    }
}
