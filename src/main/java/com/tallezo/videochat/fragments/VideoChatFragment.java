/*
 * Plays a queue of media files one after another in an ExoPlayer view, then asks by local
 * broadcast for the call screen to end, while a CallSession runs on a texture view alongside.
 * newInstance builds the queue from one file name followed by "busy_sound.mp3". onCreateView takes
 * the first entry, and the player's listener pulls each next one until the queue is empty. onPause
 * releases the player and onResume rebuilds it to play currentFile again, pausing and resuming the
 * call session with it. onDetach releases the player and, when the showAd argument was true,
 * requests an ad.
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

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import com.callfromsantamessagesvideophone.R;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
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
     * Files still waiting to be played; the file playing now has already been removed from it.
     */
    private ArrayList<String> queue = new ArrayList<>();
    /**
     * isLastTrack starts true and onCreateView sets it false once it takes a file from the queue.
     */
    private boolean  resumePlayback = false, isLastTrack = true, showAd = false;
    private PlayerView playerView;
    private SimpleExoPlayer player;
    private String currentFile;

    private CallSession callSession;

    public VideoChatFragment(){
        // onCreate replaces this list with the "filesToPlay" argument when arguments are present.
        queue = new ArrayList<>();
    }


    /**
     * A null item is ignored. onCreateView passes null when the queue was empty or missing.
     */
    private void playFile(String item){
        if(item == null) return;

        // The player is created once and reused until onDetach or onPause releases it and sets it to null.
        if(player == null){
            player = new SimpleExoPlayer.Builder(context).build();
            // The video is scaled to fit, and the view stretches it to fill its frame, ignoring
            // the aspect ratio.
            player.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
            // With play-when-ready set once here, each prepare below starts playback as soon as
            // the source is ready.
            player.setPlayWhenReady(true);

            player.addListener(new Player.Listener() {
                @Override
                public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    // Playback ended, continue with the next queued file
                    if (playbackState == Player.STATE_ENDED) {
                        // Example: for ["hello.mp4", "busy_sound.mp3"], onCreateView plays the first file
                        // and this plays busy_sound.mp3. When that finishes, the queue is empty
                        // and the end request is sent.
                        if (queue.size() > 0) {
                            String nextName = queue.get(0);
                            // The entry is removed before playing, so the queue shrinks by one per
                            // finished file and the end of the last one ends the call.
                            queue.remove(0);
                            playFile(nextName);
                        } else {
                            Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                            toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                            toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, getId());
                            LocalBroadcastManager.getInstance(context).sendBroadcast(toggleFragmentIntent);
                        }
                    }
                }
            });

            playerView.setPlayer(player);
        }

        DefaultDataSourceFactory f = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "examplestudio.videoChat"));

        // The item is treated as an asset file name and turned into a Uri by AssetMediaHelper.
        Uri uri = AssetMediaHelper.buildAssetSource(item, context);

        ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(f).createMediaSource(MediaItem.fromUri(uri));
        // On a reused player this replaces whatever source was loaded before.
        player.prepare(videoSource);

    }

    private void bindEndCall(View v){
        ImageView endAudioChatCall = v.findViewById(R.id.imageViewAudioChatEndCall);

        endAudioChatCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isLastTrack is true only when onCreateView found nothing to play. Otherwise the button
                // ends the call only while files remain queued. Once the last file is playing, the
                // button does nothing and the player listener sends the end request.
                if(isLastTrack){
                    Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                    toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                    toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, getId());
                    LocalBroadcastManager.getInstance(context).sendBroadcast(toggleFragmentIntent);
                } else {

                    if (queue.size() > 0) {
                        Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                        toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                        toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, getId());
                        LocalBroadcastManager.getInstance(context).sendBroadcast(toggleFragmentIntent);
                    }
                }
            }
        });

    }


    public static VideoChatFragment newInstance(String names, boolean showAd){
        VideoChatFragment videoChatFragment = new VideoChatFragment();
        ArrayList<String> names_arr = new ArrayList<>();
        // The single file name comes first and busy_sound.mp3 is always queued after it, so every
        // call ends with that sound.
        names_arr.add(names);
        names_arr.add("busy_sound.mp3");

        Bundle data = new Bundle();
        data.putStringArrayList("filesToPlay", names_arr);
        // Stored for onCreate, which reads showAd for the ad request sent in onDetach.
        data.putBoolean("showAd", showAd);
        videoChatFragment.setArguments(data);
        return videoChatFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // resumePlayback is set in onPause, which releases the player. currentFile is only set in onCreateView,
        // so this replays the first queued file.
        if(resumePlayback){
            playFile(currentFile);
        }

        // callSession is null until onCreateView has created it.
        if(callSession != null){
            callSession.resume();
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
        if(getArguments() != null){
            // Replaces the constructor's list; the queue is null if the "filesToPlay" key is
            // absent.
            queue = getArguments().getStringArrayList("filesToPlay");
            showAd = getArguments().getBoolean("showAd");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_chat, container, false);
        textureView = view.findViewById(R.id.mTextureView);

        bindEndCall(view);

        String fileName = null;

        // An empty queue throws IndexOutOfBoundsException and a null queue throws
        // NullPointerException; either leaves fileName null, so playFile does nothing and
        // isLastTrack makes the end button end the call at once.
        try{
            fileName = queue.get(0);
            currentFile = fileName;
            queue.remove(0);
            isLastTrack = false;
        } catch (Exception e){
            e.printStackTrace();
            isLastTrack = true;
        }

        // Looked up before playFile, which attaches a newly built player to this view.
        playerView = view.findViewById(R.id.player_view);

        playFile(fileName);

        // The session is built after playback starts and is paused and resumed with the fragment.
        callSession = new CallSession(context, textureView, "offline", false);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(player != null){
            // Releasing frees the player's resources; setting it to null lets a later playFile
            // build a new player.
            player.release();
            player = null;
        }

        // The ad request goes out in onDetach, and only when the "showAd" argument was true.
        if(showAd){
            Intent showAdIntent = new Intent(AppConstants.showAdsAction);
            showAdIntent.putExtra(AppConstants.whichAdExtra, AppConstants.unityAndAdmobValue);
            LocalBroadcastManager.getInstance(context).sendBroadcast(showAdIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Set on every pause so the next onResume rebuilds the player released just below.
        resumePlayback = true;
        if(player != null){
            player.release();
            player = null;
        }

        if(callSession != null){
            callSession.pause();
        }
    }
}
