/*
 * Shows an incoming call screen that loops a bundled ringtone and, when the first idle clip is
 * already cached, plays it in a video container. Answering broadcasts a request to replace this
 * fragment. Audio calls go to AudioChatFragment with a randomly picked audio file. Video calls
 * check on a worker thread whether the data URL answers and the idle and question clips are
 * cached, and choose VideoGreetingFragment if so and VideoChatFragment with a random video
 * otherwise. Declining broadcasts an end request, a shared lock lets only the first tap on either
 * button act, and the lifecycle methods stop, rebuild and release the two players.
 */
package com.tallezo.videochat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.AssetMediaHelper;
import com.tallezo.videochat.Helpers.RandomAssetPicker;
import com.tallezo.videochat.Helpers.VideoPlayerController;
import com.tallezo.videochat.callbacks.ToggleListener;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CallingFragment extends Fragment {
    /**
     * Stored in onAttach; startIdleVideo casts it to Activity, so the host must be one.
     */
    private Context context;
    private SimpleExoPlayer player;
    /**
     * Stays null unless the idle clip was found in the cache, which the resume, pause and detach
     * checks rely on.
     */
    private VideoPlayerController videoPlayer;
    private RelativeLayout videoContainer;

    /**
     * Picks both the title text and which fragment answering leads to.
     */
    private boolean isVideo;
    private boolean showAd = false;

    private boolean ringOnResume = false;

    /**
     * A one-shot guard: the first tap on either button locks it, and every later tap is ignored
     * until onDetach unlocks it. ReentrantLock only lets the thread that locked it unlock it.
     */
    private ReentrantLock answerLock = new ReentrantLock();

    /**
     * Returns true only when a GET gets HTTP 200; any other status, a malformed URL, a timeout or
     * any other exception yields false. It blocks on the network, so it is called only from the
     * answer button's worker thread, and only the connect step is bounded, at 1000 ms.
     */
    private boolean isUrlReachable(String urlStr) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(urlStr);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setConnectTimeout(1000);
            c.connect();
            int r = c.getResponseCode();
            if (r == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (Exception e ) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.disconnect();
            }
        }

        return false;
    }

    private void startIdleVideo(View root) {
        final View view = root;

        // Checked on the calling thread before anything is posted, so without the cached clip no
        // controller is made.
        final boolean idleExists = fileExistsInCache(com.tallezo.videochat.AppConstants.idleBaseUrl + "i0.mp4");

        // Player setup is posted to the UI thread; when called from onCreateView, which already
        // runs there, it executes at once.
        if (idleExists) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoContainer = (RelativeLayout) view.findViewById(R.id.relativeLayoutVideo);
                    // Events from the idle loop need no reaction here.
                    ToggleListener toggleListener = new ToggleListener() {
                        @Override
                        public void onPlaybackChanged(boolean ended) {
                            // nothing to do
                        }
                    };

                    ArrayList<Uri> files = new ArrayList<Uri>();
                    // The clip is passed as a plain file path parsed into a Uri, under the same
                    // cache folder that fileExistsInCache searches.
                    files.add(Uri.parse(context.getCacheDir().getAbsolutePath() + com.tallezo.videochat.AppConstants.videoFolder + "/idle/i0.mp4"));

                    videoPlayer = new VideoPlayerController(context, videoContainer, false, toggleListener);
                    videoPlayer.play(files, true);
                }
            });
        }
    }

    /**
     * Strips baseUrl out of the URL and looks for the rest under cacheDir plus videoFolder. For
     * example, baseUrl followed by /clips/a.mp4 maps to cacheDir + videoFolder + /clips/a.mp4.
     * replaceAll reads baseUrl as a regular expression and removes every match, not just a prefix.
     */
    private boolean fileExistsInCache(String url) {
        String file = url.replaceAll(com.tallezo.videochat.AppConstants.baseUrl, "");
        File videoFile = new File(context.getCacheDir().getAbsolutePath() + com.tallezo.videochat.AppConstants.videoFolder + file);
        return videoFile.exists();
    }

    /**
     * Called from onCreateView and, after a pause, from onResume; each call prepares ring.wav
     * again, so it restarts from the beginning.
     */
    private void playRingtone() {
        // The player is built once and reused. onPause nulls it so the next call builds a fresh looping
        // player.
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();

            player.setPlayWhenReady(true);
            // keep the ringtone looping
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context, Util.getUserAgent(context, "acmeapps.videoChat"));
        Uri uri =  AssetMediaHelper.buildAssetSource("ring.wav", context);

        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
        player.prepare(mediaSource);
    }

    private void bindButtons(View root) {
        ImageView btnOk = (ImageView) root.findViewById(R.id.imageViewAudioChatAwnserCall);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLocked reports any holder. After the first tap the lock stays held, so later
                // taps on either button return here.
                if (answerLock.isLocked()) {
                    return;
                }
                answerLock.lock();
                // Shared extras ask the receiver to replace this fragment and pass the call type
                // and ad flag on to the next screen.
                final Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.shouldReplaceExtra, true);
                intent.putExtra("isVideo", isVideo);
                intent.putExtra("showAd", showAd);

                if (isVideo) {
                    // The reachability check does network I/O, so the choice and the broadcast
                    // move to a new thread; LocalBroadcastManager still delivers to receivers on
                    // the main thread.
                    Thread videoLoadThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // && short-circuits, so the cache is checked only after the URL
                            // answers with 200; all three must hold for the greeting screen.
                            if (isUrlReachable(com.tallezo.videochat.AppConstants.dataUrl) && fileExistsInCache(com.tallezo.videochat.AppConstants.idleBaseUrl + "i0.mp4") && fileExistsInCache(com.tallezo.videochat.AppConstants.questionBaseUrl + "q0.mp4")) {
                                intent.putExtra(AppConstants.fragmentNameExtra, VideoGreetingFragment.class.getName());
                            } else {
                                // Fallback that needs no network: a file from the video picker is
                                // passed as nextFile.
                                intent.putExtra(AppConstants.fragmentNameExtra, VideoChatFragment.class.getName());
                                intent.putExtra("nextFile", RandomAssetPicker.getVideoPicker(context).nextFile());
                            }

                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    });
                    videoLoadThread.start();
                } else {
                    // Audio calls skip the network check and go straight to AudioChatFragment with
                    // a file from the audio picker.
                    intent.putExtra(AppConstants.fragmentNameExtra, AudioChatFragment.class.getName());
                    intent.putExtra("nextFile", RandomAssetPicker.getAudioPicker(context).nextFile());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }

                // Stops the ringtone right after the tap, while the video branch may still be
                // waiting on its thread.
                if (player != null) {
                    player.release();
                }
            }
        });

        // Shares answerLock with the answer button, so at most one of the two ever sends a
        // broadcast.
        ImageView btnCancel = root.findViewById(R.id.imageViewAudioChatEndCall);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (answerLock.isLocked()) {
                    return;
                }
                answerLock.lock();
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                intent.putExtra(AppConstants.fragmentIdExtra, getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    private void setCallTypeText(View root) {
        TextView titleTextView = root.findViewById(R.id.textViewFragmentCallingIncomingCall);

        if (isVideo) {
            titleTextView.setText(getResources().getText(R.string.incoming_video));
        } else {
            titleTextView.setText(getResources().getText(R.string.incoming_call));
        }
    }

    /**
     * Only the two flags travel in the arguments; onCreate reads them back.
     */
    public static CallingFragment newInstance(boolean isVideo, boolean showAd) {
        CallingFragment fragment = new CallingFragment();
        Bundle args = new Bundle();
        args.putBoolean("isVideo", isVideo);
        args.putBoolean("showAd", showAd);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // ringOnResume is set only in onPause. The first resume after onCreateView therefore does not start a
        // second ringtone.
        if (ringOnResume) {
            playRingtone();
        }
        if (videoPlayer != null) {
            videoPlayer.restart();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isVideo = getArguments().getBoolean("isVideo");
            showAd = getArguments().getBoolean("showAd");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_calling, container, false);
        setCallTypeText(root);
        bindButtons(root);
        startIdleVideo(root);

        playRingtone();

        return root;
    }

    @Override
    public void onDetach() {
        // Clicks take the lock on the UI thread and onDetach also runs there, so the thread that
        // holds the lock is the one unlocking it. This re-arms the buttons if the fragment is
        // attached again.
        if (answerLock.isLocked()) {
            answerLock.unlock();
        }
        if (player != null) {
            player.release();
            player = null;
        }

        // Releases the idle controller fully, unlike onPause, which only pauses it.
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The ringtone player is dropped and rebuilt on resume, while the video is only paused so
        // onResume can restart the same controller.
        ringOnResume = true;
        if (player != null) {
            player.release();
            player = null;
        }

        if (videoPlayer != null) {
            videoPlayer.pausePlayback();
        }
    }
}
