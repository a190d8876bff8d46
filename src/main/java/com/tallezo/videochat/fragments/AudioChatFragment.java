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

import b.j.a.a_2;

import c.b.a.a.f3;
import c.b.a.a.s2;
import c.b.a.a.u3.l0;
import c.b.a.a.x3.y;
import c.b.a.a.y3.m0;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.AssetMediaHelper;

import java.util.ArrayList;

/**
 * Plays a queue of asset files one after another. When playback of the last file reaches state 4,
 * it broadcasts an end request carrying this fragment's id.
 */
public class AudioChatFragment extends Fragment {
    private Context context;
    private f3 player;
    private boolean wasPaused = false;
    private String currentFile;
    private boolean endOnClick = true;
    private boolean showAd = false;

    /**
     * Files are taken from the front of this queue. h0 replaces it with the "filesToPlay" argument
     * list.
     */
    private ArrayList<String> pendingFiles = new ArrayList<String>();

    /**
     * A null path is ignored. The player and its listener are built only once, and each later call
     * only swaps the media source.
     */
    private void playFile(String path) {
        if (path == null) {
            return;
        }

        if (player == null) {
            player = new f3.b_2(context).a();
            player.h(true);

            player.K0(new s2.c_2() {

                @Override
                public void s(boolean playWhenReady, int playbackState) {
                    // 4: playback has ended
                    if (playbackState == 4) {
                        // When a file finishes, the next queued file starts. An empty queue ends
                        // the call.
                        if (pendingFiles.size() > 0) {
                            String nextFile = pendingFiles.get(0);
                            pendingFiles.remove(0);

                            playFile(nextFile);
                        } else {
                            Intent intent = new Intent(AppConstants.fragmentChangeAction);
                            intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                            intent.putExtra(AppConstants.fragmentIdExtra, AudioChatFragment.this.B());
                            a_2.b(context).d(intent);
                        }
                    }
                }
            });
        }

        y dataSourceFactory = new y(
                context, m0.f0(context, "acmeapps.videoChat"));
        Uri uri =  AssetMediaHelper.buildAssetSource(path, context);

        l0 mediaSource =
                new l0.b_2(dataSourceFactory)
                        .a(uri);
        player.U0(mediaSource);
    }

    private void bindControls(View root) {
        ImageView btnOk = (ImageView) root.findViewById(R.id.imageViewAudioChatEndCall);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // endOnClick is false once l0 has taken a file. The button then skips to the next
                // queued file, and with an empty queue the click does nothing.
                if (endOnClick) {
                    Intent intent = new Intent(AppConstants.fragmentChangeAction);
                    intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                    intent.putExtra(AppConstants.fragmentIdExtra, B());
                    a_2.b(context).d(intent);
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
     * The queue always ends with "busy_sound.mp3". For example, "a.mp3" produces the queue
     * ["a.mp3", "busy_sound.mp3"].
     */
    public static AudioChatFragment newInstance(String filePath, boolean showAd) {
        AudioChatFragment fragment = new AudioChatFragment();
        ArrayList<String> filesToPlay = new ArrayList<String>();
        filesToPlay.add(filePath);
        filesToPlay.add("busy_sound.mp3");

        Bundle args = new Bundle();
        args.putStringArrayList("filesToPlay", filesToPlay);
        args.putBoolean("showAd", showAd);
        fragment.o1(args);

        return fragment;
    }

    @Override
    public void C0() {
        super.C0();
        // x0 nulled the player, so playFile builds a new one and starts currentFile from the
        // beginning.
        if (wasPaused) {
            playFile(currentFile);
        }
    }

    @Override
    public void e0(Context context) {
        super.e0(context);
        this.context = context;
    }

    @Override
    public void h0(Bundle savedInstanceState) {
        super.h0(savedInstanceState);

        if (s() != null) {
            pendingFiles = s().getStringArrayList("filesToPlay");
            showAd = s().getBoolean("showAd");
        }
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_audio_chat, container, false);
        bindControls(root);

        String nextFile = null;
        // With no arguments the queue is empty and get(0) throws. The catch then leaves endOnClick
        // true, and playFile(null) returns at once.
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
    public void p0() {
        super.p0();
        if (player != null) {
            player.W0();
            player = null;
        }

        // The ad request is sent only when newInstance was given showAd true.
        if (showAd) {
            Intent showAdsIntent = new Intent(AppConstants.showAdsAction);
            showAdsIntent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            a_2.b(context).d(showAdsIntent);
        }
    }

    @Override
    public void x0() {
        super.x0();
        // Marks that C0 must restart playback, and drops the player so a new one is built then.
        wasPaused = true;
        if (player != null) {
            player.W0();
            player = null;
        }
    }
}
