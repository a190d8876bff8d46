/*
 * Wraps an ExoPlayer SimpleExoPlayer shown in a full-size PlayerView placed behind the other
 * children of a given RelativeLayout. play builds or reuses the player and queues the given Uris
 * as one concatenated source. While no single clip is loaded, position discontinuities remove
 * queued sources until one remains; that source then loops and reports false to the
 * ToggleListener. loadUri then swaps in one non-repeating source, once per controller, and its end
 * reports true. pausePlayback and releasePlayer save the window and position that
 * restorePlaybackState seeks back to.
 */
package com.tallezo.videochat.Helpers;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.tallezo.videochat.callbacks.ToggleListener;

import java.util.ArrayList;

public class VideoPlayerController {


    private Context context;
    public PlayerView playerView;
    private RelativeLayout container;
    private ConcatenatingMediaSource concatenatedSource;
    private DataSource.Factory dataSourceFactory;
    private ProgressiveMediaSource.Factory mediaSourceFactory;
    private MediaSource mediaSource;
    private Player.Listener playerListener;

    /**
     * The window index and position saved on pause or release and applied by restorePlaybackState,
     * so a rebuilt player resumes where the old one stopped.
     */
    private long resumePosition = 0;
    private int resumeWindow = 0;
    /**
     * Never changed in this class and passed to initPlayer as hasResize, so play always applies
     * fit scaling when it builds a player.
     */
    private boolean playWhenReady = true;

    private ToggleListener callback;
    private boolean autoPlay = false;
    /**
     * Set by the first loadUri and never cleared: later loadUri calls do nothing, and the play
     * listener stops trimming sources and starts reporting ends.
     */
    private boolean hasLoadedUri = false;
    private SimpleExoPlayer player;

    public VideoPlayerController(Context context, RelativeLayout container, boolean hasController
            , ToggleListener callback) {
        this.context = context;
        this.container = container;
        this.callback = callback;
        dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context,
                context.getPackageName()));
        mediaSourceFactory = new ProgressiveMediaSource.Factory(dataSourceFactory);
        addPlayerView(hasController);
    }

    private void addPlayerView(boolean hasController) {
        this.playerView = new PlayerView(context);
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        playerView.setUseController(hasController);
        // Index 0 puts the player view beneath the container's other children.
        container.addView(playerView, 0);
    }

    //MARK: Helper Functions
    private void initPlayer(boolean hasResize, boolean shouldPlay) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(context).build();
            restorePlaybackState();
            if (hasResize) {
                player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            }
            playerView.setPlayer(player);
        } else {
            restorePlaybackState();
        }

        // shouldPlay true loops the whole queue; false plays it once.
        if (shouldPlay) {
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
        }
        else {
            player.setRepeatMode(Player.REPEAT_MODE_OFF);
        }
    }

    private void addMediaSources(ArrayList<Uri> uris) {
        concatenatedSource = new ConcatenatingMediaSource();
        for (int i = 0;i<uris.size();i++) {
            mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uris.get(i)));
            concatenatedSource.addMediaSource(mediaSource);
        }
        // With resetPosition true and resetState false, playback starts from the default position
        // of the first item, replacing the seek done by restorePlaybackState.
        this.player.prepare(concatenatedSource, true, false);
    }

    private void releasePlayer() {
        if (player != null) {
            savePlaybackPosition();
            player.release();
            player = null;
            // Relies on play having built a source, which always happens right after the player is
            // created.
            concatenatedSource.clear();
            concatenatedSource = null;
        }
    }

    private void savePlaybackPosition() {
        if (player != null) {
            this.resumePosition = player.getCurrentPosition();
            this.resumeWindow = player.getCurrentWindowIndex();
        }
    }
    //MARK: playback
    public void loadUri(Uri uri) {
        // Does nothing until play has built a player.
        if (player == null) { return; }
        if (!hasLoadedUri) {
            mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri));
            hasLoadedUri = true;
            // The single clip plays once, so its STATE_ENDED reaches the listener and reports
            // true.
            this.player.setRepeatMode(Player.REPEAT_MODE_OFF);
            this.player.setMediaSource(mediaSource);
            this.player.prepare();
        }
    }

    /**
     * Has no null check, so it must only be called after play has created the player; it also sets
     * playback to start as soon as it is ready.
     */
    public void restorePlaybackState() {
        player.setPlayWhenReady(true);
        player.seekTo(resumeWindow, resumePosition);
    }

    public void pausePlayback() {
        if (player == null) {
            return;
        }
        player.setPlayWhenReady(false);
        savePlaybackPosition();
    }

    public void play(ArrayList<Uri> uris, boolean shouldPlay) {
        if (uris == null) {
            return;
        }
        autoPlay = shouldPlay;
        initPlayer(playWhenReady,shouldPlay);
        addMediaSources(uris);
        // A second play on the same player replaces the listener of the first.
        if (playerListener != null) {
            this.player.removeListener(playerListener);
        }
        playerListener = new Player.Listener() {

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // Reports true on STATE_ENDED only after loadUri has run.
                    case Player.STATE_ENDED:
                        if (hasLoadedUri) {
                            callback.onPlaybackChanged(true);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
                // Removes the source at the index equal to the discontinuity reason, only while
                // more than one is queued and no single clip is loaded.
                if (concatenatedSource.getSize() > 1 && !hasLoadedUri) {
                    concatenatedSource.removeMediaSource(reason);
                }
                // Once a single preloaded source remains, and no action clip is loaded, the callback is told false.
                if (concatenatedSource.getSize() == 1 && !hasLoadedUri) {
                    // The one remaining source then repeats on its own until loadUri replaces it.
                    player.setRepeatMode(Player.REPEAT_MODE_ONE);
                    player.setPlayWhenReady(true);
                    callback.onPlaybackChanged(false);
                }
            }

            @Override
            public void onIsLoadingChanged(boolean b) {

            }
        };
        this.player.addListener(playerListener);
    }

    public void restart() {
        if (player != null) {
            player.seekTo(0,0);
            player.setPlayWhenReady(true);
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        this.releasePlayer();
    }
}
