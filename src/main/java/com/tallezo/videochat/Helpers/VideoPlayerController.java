package com.tallezo.videochat.Helpers;

import android.content.Context;
import android.net.Uri;
import android.widget.RelativeLayout;

import c.b.a.a.f3;
import c.b.a.a.s2;
import c.b.a.a.u3.g0;
import c.b.a.a.u3.l0;
import c.b.a.a.u3.u;
import c.b.a.a.x3.q;
import c.b.a.a.x3.y;
import c.b.a.a.y3.m0;

import com.google.android.exoplayer2.ui.PlayerView;
import com.tallezo.videochat.callbacks.ToggleListener;

import java.util.ArrayList;

public class VideoPlayerController {


    private Context context;
    public PlayerView playerView;
    private RelativeLayout container;
    private u concatenatedSource;
    private q.a_2 dataSourceFactory;
    private l0.b_2 mediaSourceFactory;
    private g0 mediaSource;
    private s2.c_2 playerListener;

    /**
     * Playback starts at window 0, position 0 until a position is saved.
     */
    private long resumePosition = 0;
    private int resumeWindow = 0;
    private boolean playWhenReady = true;

    private ToggleListener callback;
    private boolean autoPlay = false;
    private boolean hasLoadedUri = false;
    private f3 player;

    public VideoPlayerController(Context context, RelativeLayout container, boolean hasController
            , ToggleListener callback) {
        this.context = context;
        this.container = container;
        this.callback = callback;
        dataSourceFactory = new y(context, m0.f0(context,
                context.getPackageName()));
        mediaSourceFactory = new l0.b_2(dataSourceFactory);
        addPlayerView(hasController);
    }

    private void addPlayerView(boolean hasController) {
        this.playerView = new PlayerView(context);
        playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        playerView.setUseController(hasController);
        // Index 0 places the player beneath any views already in the container.
        container.addView(playerView, 0);
    }

    //MARK: Helper Functions
    private void initPlayer(boolean hasResize, boolean shouldPlay) {
        // The player is built only once; the resize settings apply only on that first build.
        if (player == null) {
            player = new f3.b_2(context).a();
            restorePlaybackState();
            if (hasResize) {
                player.g1(1);
                playerView.setResizeMode(3);
            }
            playerView.setPlayer(player);
        } else {
            restorePlaybackState();
        }

        if (shouldPlay) {
            player.B(2);
        }
        else {
            player.B(0);
        }
    }

    private void addMediaSources(ArrayList<Uri> uris) {
        concatenatedSource = new u();
        for (int i = 0;i<uris.size();i++) {
            mediaSource = mediaSourceFactory.a(uris.get(i));
            concatenatedSource.L(mediaSource);
        }
        this.player.V0(concatenatedSource, true, false);
    }

    private void releasePlayer() {
        if (player != null) {
            // The position is saved before release so that a later play resumes from it.
            savePlaybackPosition();
            player.W0();
            player = null;
            // concatenatedSource is non-null whenever player is, because only play creates the
            // player and it sets the source right after.
            concatenatedSource.Q();
            concatenatedSource = null;
        }
    }

    private void savePlaybackPosition() {
        if (player != null) {
            this.resumePosition = player.getCurrentPosition();
            this.resumeWindow = player.T();
        }
    }
    //MARK: playback
    public void loadUri(Uri uri) {
        // Ignored until play has created the player. Only the first uri per controller loads,
        // since hasLoadedUri is never reset.
        if (player == null) { return; }
        if (!hasLoadedUri) {
            mediaSource = mediaSourceFactory.a(uri);
            hasLoadedUri = true;
            this.player.B(0);
            this.player.b1(mediaSource);
            this.player.e();
        }
    }

    /**
     * Requires a non-null player.
     */
    public void restorePlaybackState() {
        player.h(true);
        player.n(resumeWindow, resumePosition);
    }

    public void pausePlayback() {
        if (player == null) {
            return;
        }
        player.h(false);
        savePlaybackPosition();
    }

    public void play(ArrayList<Uri> uris, boolean shouldPlay) {
        // A null list leaves the player untouched.
        if (uris == null) {
            return;
        }
        autoPlay = shouldPlay;
        // playWhenReady is never reassigned, so the resize branch is always taken on the first
        // build.
        initPlayer(playWhenReady,shouldPlay);
        addMediaSources(uris);
        playerListener = new s2.c_2() {

            @Override
            public void s(boolean playWhenReady, int playbackState) {
                switch (playbackState) {
                    // Reports true on state 4 only after loadUri has run.
                    case 4:
                        if (hasLoadedUri && hasLoadedUri) {
                            callback.onEnabledChanged(true);
                        }
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void u(int reason) {
                if (concatenatedSource.c0() > 1 && !hasLoadedUri) {
                    concatenatedSource.j0(reason);
                }
                // Once a single source remains, the callback is told false.
                if (concatenatedSource.c0() == 1) {
                    player.B(1);
                    player.h(true);
                    callback.onEnabledChanged(false);
                }
            }

            @Override
            public void t(boolean b) {

            }
        };
        this.player.K0(playerListener);
    }

    public void restart() {
        if (player != null) {
            player.n(0,0);
            player.h(true);
        }
    }

    public void release() {
        if (player == null) {
            return;
        }
        this.releasePlayer();
    }
}
