/*
 * Runs a scripted chat in which story lines from the chats.json asset appear one at a time, and
 * each reply the user sends brings the next line after a short pause with a notification sound.
 * The shown conversation and the script position are saved to shared preferences after each
 * scripted line, then reloaded when the view is built, so a chat resumes where it stopped. Sending
 * stays locked until the pending line's thread runs. A restart clears the chat and bumps a run
 * counter so lines scheduled earlier are dropped. Header buttons ask the host, by local broadcast,
 * to close this fragment or open an audio or video call.
 */
package com.tallezo.videochat.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.callfromsantamessagesvideophone.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.adapters.MessageAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatFragment extends Fragment {
    RecyclerView recyclerView;
    RelativeLayout sendMessageLayout;
    RelativeLayout reloadChatLayout;
    EditText inputEditText;
    ImageView sendImage;
    ImageView backImage;
    ImageView videoCallImage;
    ImageView phoneCallImage;
    ImageView reloadImage;
    TextView reloadStoryText;
    TextView dontReloadStoryText;
    MessageAdapter adapter;
    Context context;
    private SharedPreferences.Editor prefsEditor;
    private SharedPreferences prefs;
    private MediaPlayer player;
    InputMethodManager inputMethodManager;
    /**
     * Lines on screen, script lines and user replies alike, in display order; this is the list
     * saveProgress stores and the list the adapter is rebuilt over when progress is restored.
     */
    ArrayList<String> messages = new ArrayList<>();
    /**
     * Script lines parsed from the asset, read in order by storyIndex.
     */
    ArrayList<String> storyMessages = new ArrayList<>();
    /**
     * Index of the next script line to show. With 5 script lines, showing index 4 raises it to 5,
     * and 5 > 4 marks the script as finished.
     */
    int storyIndex = 0;
    Handler handler = new Handler();
    /**
     * Count of closed chat views, persisted under "Ads" in the "Name" preferences, that decides
     * when onDestroyView asks for an ad.
     */
    private int adsShown = 0;
    /**
     * False from a send until the scheduled thread has played its sound, so a second reply cannot
     * be queued before the next script line arrives.
     */
    private boolean canSend = true;
    /**
     * Counts story restarts, so a line still pending from before a restart is not shown.
     */
    private int storyRun = 0;

    /**
     * Puts the window into immersive full screen, and does nothing while the fragment has no
     * activity; it is called after a send and when the input loses focus.
     */
    private void hideSystemUi() {
        if(getActivity()!=null){
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                    // Lay the app content out behind the bars
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    // Hide the nav bar and status bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    /**
     * Closes the soft keyboard, and returns quietly if the activity, the input method service or
     * the fragment's view is not available, since the view supplies the window token.
     */
    private void hideKeyboard(){
        if(getActivity()==null)return;

        inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(inputMethodManager==null)return;
        if(getView()==null) return;

        inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    /**
     * Binds the views, restores saved progress and wires every click handler; onCreateView calls
     * it once for each new view.
     */
    private void initViews(View v){
        recyclerView = v.findViewById(R.id.recyclerView);
        inputEditText = v.findViewById(R.id.editTextInput);
        sendImage = v.findViewById(R.id.imageViewSendMessage);
        sendMessageLayout = v.findViewById(R.id.sendMessage);
        dontReloadStoryText = v.findViewById(R.id.textViewDontReloadStory);
        reloadStoryText = v.findViewById(R.id.textViewReloadStory);
        reloadChatLayout = v.findViewById(R.id.reloadChatForm);
        videoCallImage = v.findViewById(R.id.videoCall);
        phoneCallImage = v.findViewById(R.id.phoneCall);
        reloadImage = v.findViewById(R.id.reload);
        backImage = v.findViewById(R.id.imageViewBack);
        adapter = new MessageAdapter(messages, context);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Runs after the RecyclerView is bound because its null branch attaches a new adapter to
        // that view.
        loadProgress();

        // A fresh script shows its first line at once, with no delay or sound. A resumed one
        // rebinds the adapter to the restored list and scrolls to the last line.
        if(storyIndex==0){
            showNextMessage();
        }else{
            adapter = new MessageAdapter(messages, context);
            recyclerView.setAdapter(adapter);
            recyclerView.scrollToPosition(messages.size() -1);
        }


        sendImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while a script line is pending, and also ignores an empty input.
                if (!canSend)return;

                if(!inputEditText.getText().toString().equals("")){
                    v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.button_click_animation));
                    messages.add(inputEditText.getText().toString());

                    if(storyIndex ==1){
                        saveName(inputEditText.getText().toString());
                    }

                    canSend = false;

                    adapter.notifyItemInserted(messages.size()-1);
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(messages.size()-1);
                    inputEditText.setText("");

                    hideSystemUi();

                    // The next script line is shown by the background thread and the handler, not
                    // here, so the reply appears first.
                    scheduleNextMessage();
                }
            }
        });

        inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    hideSystemUi();
                }
            }
        });

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the host to end this fragment, identified by its container id, through the
                // end method of the fragment-change broadcast.
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                intent.putExtra(AppConstants.fragmentIdExtra, getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        
        phoneCallImage.setOnClickListener(this::startAudioCall);

        videoCallImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission it only requests it with code 1. With permission it
                // asks the host to add a video CallingFragment without an ad and without replacing
                // this fragment.
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                }else{
                    Intent intent = new Intent(AppConstants.fragmentChangeAction);
                    intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                    intent.putExtra(AppConstants.fragmentNameExtra, CallingFragment.class.getName());
                    intent.putExtra("isVideo", true);
                    intent.putExtra("showAd", false);
                    intent.putExtra(AppConstants.shouldReplaceExtra, false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });

        reloadImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChatLayout.setVisibility(View.VISIBLE);
            }
        });
        dontReloadStoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChatLayout.setVisibility(View.GONE);
            }
        });
        reloadStoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChatLayout.setVisibility(View.GONE);
                sendMessageLayout.setVisibility(View.VISIBLE);
                storyIndex = 0;
                storyRun++;
                messages.clear();
                adapter.clear();
                adapter.notifyDataSetChanged();
                scheduleNextMessage();
            }
        });

        // A finished script hides the input bar as soon as the view is built.
        if(storyIndex> storyMessages.size() -1){
            sendMessageLayout.setVisibility(View.GONE);
            hideKeyboard();
        }

    }

    /**
     * Same broadcast as the video button but with isVideo false, and it needs no permission check.
     */
    private void startAudioCall(View view) {

        Intent intent = new Intent(AppConstants.fragmentChangeAction);
        intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
        intent.putExtra(AppConstants.fragmentNameExtra, CallingFragment.class.getName());
        intent.putExtra("isVideo", false);
        intent.putExtra("showAd", false);
        intent.putExtra(AppConstants.shouldReplaceExtra, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Reads the whole asset into one buffer sized by available() and decodes it as UTF-8. If
     * opening or reading throws IOException, it returns null.
     */
    private String loadChatsJson(){
        String json;
        try {
            InputStream inputStream = context.getAssets().open("chats.json");
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException e){
            e.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Restores the shown lines from JSON and the script index from the "StoryProgress1"
     * preferences. Any parse exception resets both to an empty chat at index 0.
     */
    private void loadProgress(){
        SharedPreferences shared = context.getSharedPreferences("StoryProgress1", Context.MODE_PRIVATE);
        String fromJson = shared.getString("StoryProgress1", "");
        Gson gson = new Gson();
        messages = new ArrayList<>();

        try {
            messages = gson.fromJson(fromJson, new TypeToken<ArrayList<String>>() {}.getType());
            storyIndex = shared.getInt("StoryQuestionNumber1", 0);
        } catch (Exception e) {
            e.printStackTrace();
            messages = new ArrayList<>();
            storyIndex = 0;
        }

        // When nothing was saved, the empty default string makes Gson return null. That case also
        // starts from index 0 with a new adapter over the new list.
        if (messages == null) {
            messages = new ArrayList<>();
            storyIndex = 0;
            adapter = new MessageAdapter(messages, context);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * A MediaPlayer that is playing must be stopped and prepared again before start, so a sound
     * still playing restarts from the beginning. Errors are printed and do not stop the chat.
     */
    private void playSound(){
        try {
            if (player.isPlaying()) {
                player.stop();
                player.prepare();
            }
            player.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadStories();
        // Created once per fragment instance and released in onDestroyView.
        player = MediaPlayer.create(getActivity(), R.raw.notification);
    }

    public static ChatFragment newInstance() {
        return new ChatFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chating, container, false);
        // The ad counter is read here and written back in onDestroyView, so it survives across
        // chat sessions.
        prefs = context.getSharedPreferences("Name", Context.MODE_PRIVATE);
        adsShown = prefs.getInt("Ads", 0);
        initViews(view);


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // With a stored count of 0, closes one and two store 1 and 2, and close three sees 2,
        // broadcasts an ad, resets to 0 and stores 1. An ad request therefore follows every second
        // close from the third on.
        if(adsShown>=2) {
            adsShown = 0;
            Intent intent = new Intent(AppConstants.showAdsAction);
            intent.putExtra(AppConstants.whichAdExtra, AppConstants.unityOnlyValue);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        adsShown++;

        prefsEditor = context.getSharedPreferences("Name", Context.MODE_PRIVATE).edit();
        prefsEditor.putInt("Ads", adsShown);
        prefsEditor.apply();

        if(player!=null){
            player.release();
            player = null;
        }
    }

    /**
     * Expects {"chats":[{"message":...},...]} and keeps only the message strings. On a
     * JSONException, lines parsed before the error stay in the list.
     */
    private void loadStories() {
        storyMessages = new ArrayList<>();

        try {
            JSONObject obj = new JSONObject(loadChatsJson());
            JSONArray m_jArry = obj.getJSONArray("chats");

            for (int i = 0; i < m_jArry.length(); i++) {
                JSONObject jo_inside = m_jArry.getJSONObject(i);
                String message = jo_inside.getString("message");

                storyMessages.add(message);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void saveName(String name) {
        prefsEditor = context.getSharedPreferences("Name", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("Name", name);
        prefsEditor.apply();
    }

    /**
     * Stores the shown lines as a JSON array together with storyIndex, and loadProgress reads back
     * both keys.
     */
    private void saveProgress(){
        Gson gson = new Gson();
        String json = gson.toJson(messages);

        prefsEditor = context.getSharedPreferences("StoryProgress1", Context.MODE_PRIVATE).edit();
        prefsEditor.remove("StoryProgress1").apply();
        prefsEditor.putString("StoryProgress1", json);
        prefsEditor.putInt("StoryQuestionNumber1", storyIndex);
        prefsEditor.apply();
    }

    /**
     * Appends the script line at storyIndex, scrolls to it and advances the index. Once the index
     * is past the last line, it hides the input bar and keyboard instead.
     */
    private void showNextMessage() {
        if(storyIndex > storyMessages.size() -1) {
            sendMessageLayout.setVisibility(View.GONE);
            hideKeyboard();
            return;
        }

        messages.add(storyMessages.get(storyIndex));
        adapter.notifyItemInserted(messages.size()-1);
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(messages.size()-1);

        storyIndex++;
    }

    /**
     * Ends the chat without scheduling when the script is exhausted. Otherwise it starts a thread
     * that sleeps 500 ms, plays the sound, reopens sending and posts the display step to the
     * main-thread handler.
     */
    private void scheduleNextMessage(){
        if(storyIndex > storyMessages.size() -1) {
            hideKeyboard();
            sendMessageLayout.setVisibility(View.GONE);
            return;
        }

        // Captures the run number at scheduling time so the posted step can tell whether a restart
        // happened in between.
        final int scheduledRun = storyRun;
        // Wait briefly, play the notification sound, then show and save the next story message on the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                playSound();
                canSend = true;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A restart after scheduling makes the numbers differ, and the stale line
                        // is then neither shown nor saved.
                        if (scheduledRun != storyRun) {
                            return;
                        }
                        showNextMessage();
                        saveProgress();
                    }
                });
            }
        }).start();
    }

}
