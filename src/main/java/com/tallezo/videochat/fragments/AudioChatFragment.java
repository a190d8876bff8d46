/*
 * Plays a short queue of bundled audio assets through one ExoPlayer and then asks the host, by
 * local broadcast, to end the fragment. newInstance stores the chosen file followed by
 * busy_sound.mp3, and onCreate loads that list into pendingFiles. onCreateView takes the first
 * entry and hands it to playFile, and each STATE_ENDED or tap on the end button pulls the next
 * entry. onAttach must run first, since every player build and broadcast uses the stored context.
 * onPause releases the player, onResume rebuilds it, and onDetach releases it and may ask for an
 * ad.
 */
package com.tallezo.videochat.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.AssetMediaHelper;

import java.util.ArrayList;

/**
 * Plays a queue of asset files one after another. When playback of the last file reaches
 * STATE_ENDED, it broadcasts an end request carrying this fragment's id.
 */
public class AudioChatFragment extends Fragment {
    private Context context;
    private SimpleExoPlayer player;
    /**
     * Only ever set true, so every resume after the first pause restarts currentFile.
     */
    private boolean wasPaused = false;
    private String currentFile;
    private boolean endOnClick = true;
    private boolean showAd = false;

    /**
     * Files are taken from the front of this queue. onCreate replaces it with the "filesToPlay" argument
     * list.
     */
    private ArrayList<String> pendingFiles = new ArrayList<String>();

    /**
     * A null path returns before anything changes, which is how an empty queue in onCreateView
     * leaves the fragment silent. The player and its listener are created only when player is
     * null, so each player has one listener. Later calls reuse that player and just prepare a new
     * source, which replaces whatever was playing.
     */
    private void playFile(String path) {
        if (path == null) {
            return;
        }
        currentFile = path;

        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            player.setPlayWhenReady(true);

            player.addListener(new Player.Listener() {

                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Trace with the queue [chosen.mp3, busy_sound.mp3]: onCreateView starts
                    // chosen.mp3, leaving [busy_sound.mp3]; its end plays busy_sound.mp3, leaving
                    // []; that end sends the end broadcast.
                    if (playbackState == Player.STATE_ENDED) {
                        if (pendingFiles.size() > 0) {
                            String nextFile = pendingFiles.get(0);
                            pendingFiles.remove(0);

                            playFile(nextFile);
                        } else {
                            Intent intent = new Intent(AppConstants.fragmentChangeAction);
                            intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                            // The fragment id tells the receiver which fragment to end.
                            intent.putExtra(AppConstants.fragmentIdExtra, AudioChatFragment.this.getId());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        }
                    }
                }
            });
        }

        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context, Util.getUserAgent(context, "acmeapps.videoChat"));
        Uri uri =  AssetMediaHelper.buildAssetSource(path, context);

        ProgressiveMediaSource mediaSource =
                new ProgressiveMediaSource.Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(uri));
        // playWhenReady was set when the player was built, so preparing is enough to start
        // playback.
        player.prepare(mediaSource);
    }

    private void bindControls(View root) {
        ImageView btnOk = (ImageView) root.findViewById(R.id.imageViewAudioChatEndCall);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endOnClick is false once onCreateView has taken a file. The button then skips to the next
                // queued file, and with an empty queue the click does nothing.
                if (endOnClick) {
                    Intent intent = new Intent(AppConstants.fragmentChangeAction);
                    intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                    intent.putExtra(AppConstants.fragmentIdExtra, getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                } else {
                    if (pendingFiles.size() > 0) {
                        String nextFile = pendingFiles.get(0);
                        pendingFiles.remove(0);

                        playFile(nextFile);
                    }
                }

            }
        });
    }

    /**
     * The queue always holds two entries, the given file and then busy_sound.mp3, so without taps
     * the end broadcast follows the busy sound.
     */
    public static AudioChatFragment newInstance(String filePath, boolean showAd) {
        AudioChatFragment fragment = new AudioChatFragment();
        ArrayList<String> filesToPlay = new ArrayList<String>();
        filesToPlay.add(filePath);
        filesToPlay.add("busy_sound.mp3");

        Bundle args = new Bundle();
        args.putStringArrayList("filesToPlay", filesToPlay);
        args.putBoolean("showAd", showAd);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause nulled the player, so playFile builds a new one and starts the file that was
        // playing, currentFile, from the beginning.
        if (wasPaused) {
            playFile(currentFile);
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
            // Without arguments pendingFiles stays the empty list and showAd stays false.
            pendingFiles = getArguments().getStringArrayList("filesToPlay");
            showAd = getArguments().getBoolean("showAd");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_chat, container, false);
        bindControls(root);

        // get(0) throws on an empty queue. The catch then keeps endOnClick true and leaves
        // nextFile null, so no audio plays and the button ends the call at once.
        String nextFile = null;
        try {
            nextFile = pendingFiles.get(0);
            currentFile = nextFile;
            pendingFiles.remove(0);
            endOnClick = false;
        } catch (Exception ex) {
            ex.printStackTrace();

            endOnClick = true;
        }

        playFile(nextFile);

        return root;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Also covers a player rebuilt by onResume after the last pause.
        if (player != null) {
            player.release();
            player = null;
        }

        // The ad request goes out only when newInstance was given showAd true, and only as this
        // fragment detaches.
        if (showAd) {
            Intent showAdsIntent = new Intent(AppConstants.showAdsAction);
            showAdsIntent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            LocalBroadcastManager.getInstance(context).sendBroadcast(showAdsIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Marks that onResume must restart playback, and drops the player so a new one is built then.
        wasPaused = true;
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
