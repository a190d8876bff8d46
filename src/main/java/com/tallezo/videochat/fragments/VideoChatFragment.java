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
import com.google.android.exoplayer2.ui.PlayerView;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.AssetMediaHelper;
import com.tallezo.videochat.Helpers.AutoFitTextureView;
import com.tallezo.videochat.Helpers.CallSession;

import java.util.ArrayList;

public class VideoChatFragment extends Fragment{

    private Context context;
    private AutoFitTextureView textureView;

    /**
     * The list comes from the "filesToPlay" argument and is consumed from the front.
     */
    private ArrayList<String> queue = new ArrayList<>();
    private boolean  resumePlayback = false, isLastTrack = true, showAd = false;
    private PlayerView playerView;
    private f3 player;
    private String currentFile;

    private CallSession callSession;

    public VideoChatFragment(){
        queue = new ArrayList<>();
    }


    /**
     * A null item is ignored. l0 passes null when the queue was empty or missing.
     */
    private void playFile(String item){
        if(item == null) return;

        // The player is created once and reused until p0 or x0 releases it and sets it to null.
        if(player == null){
            player = new f3.b_2(context).a();
            player.g1(1);
            playerView.setResizeMode(3);
            player.h(true);

            player.K0(new s2.c_2() {
                @Override
                public void s(boolean playWhenReady, int playbackState) {
                    // 4: playback ended, continue with the next queued file
                    if (playbackState == 4) {
                        // Example: for ["hello.mp4", "busy_sound.mp3"], l0 plays the first file
                        // and this plays busy_sound.mp3. When that finishes, the queue is empty
                        // and the end request is sent.
                        if (queue.size() > 0) {
                            String nextName = queue.get(0);
                            queue.remove(0);
                            playFile(nextName);
                        } else {
                            Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                            toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                            toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, B());
                            a_2.b(context).d(toggleFragmentIntent);
                        }
                    }
                }
            });

            playerView.setPlayer(player);
        }

        // A new source is built for every file.
        y f = new y(context, m0.f0(context, "examplestudio.videoChat"));

        Uri uri = AssetMediaHelper.buildAssetSource(item, context);

        l0 videoSource = new l0.b_2(f).a(uri);
        player.U0(videoSource);

    }

    private void bindEndCall(View v){
        ImageView endAudioChatCall = v.findViewById(R.id.imageViewAudioChatEndCall);

        endAudioChatCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLastTrack is true only when l0 found nothing to play. Otherwise the button
                // ends the call only while files remain queued. Once the last file is playing, the
                // button does nothing and the player listener sends the end request.
                if(isLastTrack){
                    Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                    toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                    toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, B());
                    a_2.b(context).d(toggleFragmentIntent);
                } else {

                    if (queue.size() > 0) {
                        Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                        toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                        toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, B());
                        a_2.b(context).d(toggleFragmentIntent);
                    }
                }
            }
        });

    }


    /**
     * The queue always holds two entries: the given file, then "busy_sound.mp3".
     */
    public static VideoChatFragment newInstance(String names, boolean showAd){
        VideoChatFragment videoChatFragment = new VideoChatFragment();
        ArrayList<String> names_arr = new ArrayList<>();
        names_arr.add(names);
        names_arr.add("busy_sound.mp3");

        Bundle data = new Bundle();
        data.putStringArrayList("filesToPlay", names_arr);
        data.putBoolean("showAd", showAd);
        videoChatFragment.o1(data);
        return videoChatFragment;
    }

    @Override
    public void C0() {
        super.C0();
        // resumePlayback is set in x0, which releases the player. currentFile is only set in l0,
        // so this replays the first queued file.
        if(resumePlayback){
            playFile(currentFile);
        }

        if(callSession != null){
            callSession.resume();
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
        if(s() != null){
            queue = s().getStringArrayList("filesToPlay");
            showAd = s().getBoolean("showAd");
        }
    }

    @Override
    public View l0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_chat, container, false);
        textureView = view.findViewById(R.id.mTextureView);

        bindEndCall(view);

        String fileName = null;

        // An empty queue throws IndexOutOfBoundsException and a null queue throws
        // NullPointerException. Both leave fileName null and isLastTrack true.
        try{
            fileName = queue.get(0);
            currentFile = fileName;
            queue.remove(0);
            isLastTrack = false;
        } catch (Exception e){
            e.printStackTrace();
            isLastTrack = true;
        }

        // Must be found before playFile, which attaches the new player to this view.
        playerView = view.findViewById(R.id.player_view);

        playFile(fileName);

        callSession = new CallSession(context, textureView, "offline", false);

        return view;
    }

    @Override
    public void p0() {
        super.p0();
        if(player != null){
            // Setting the field to null makes the next playFile build a fresh player.
            player.W0();
            player = null;
        }

        // The ad request goes out in p0, and only when the "showAd" argument was true.
        if(showAd){
            Intent showAdIntent = new Intent(AppConstants.showAdsAction);
            showAdIntent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            a_2.b(context).d(showAdIntent);
        }
    }

    @Override
    public void x0() {
        super.x0();
        resumePlayback = true;
        if(player != null){
            player.W0();
            player = null;
        }

        if(callSession != null){
            callSession.pause();
        }
    }
}
