/*
 * Shows the home screen, which greets the user by hour of day and by the name saved in the
 * "myName" preferences. Its buttons and the name row send fragment-change broadcasts to the host
 * to open an audio or video CallingFragment with an ad, a ChatFragment, or the NamesFragment, none
 * replacing this screen. Video calls first need camera permission, and a grant arriving in
 * onRequestPermissionsResult opens the video call. A side menu is added over the home layout. A
 * banner toggle is sent on pause and resume. The name text is refreshed on every resume, so a name
 * chosen on another screen shows when the user returns.
 */
package com.tallezo.videochat.fragments;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.sidemenu.SideMenu;

import java.util.Calendar;

public class HomeFragment extends Fragment {
    private Context context;
    private Button callButton;
    private Button videoCallButton;
    private Button chatButton;
    private Button personalizeButton;
    private ImageView sideMenuIcon;
    private LinearLayout nameLayout;
    private TextView nameText;
    private TextView timeText;
    private RelativeLayout homeLayout;
    private SideMenu sideMenu;
    private SharedPreferences prefs;

    Animation normal = new AlphaAnimation(1.0f, 0.7f);

    public HomeFragment() {}

    /**
     * Chooses a greeting from the current hour: 6–11 morning, 12–16 afternoon, 17–21 evening, and
     * everything else, such as hour 5 or 23, night.
     */
    private String greeting() {
        Calendar c = Calendar.getInstance();
        int timeOfDay = c.get(Calendar.HOUR_OF_DAY);

        if (timeOfDay >= 6 && timeOfDay < 12) {
            return "Good morning";
        } else if (timeOfDay >= 12 && timeOfDay < 17) {
            return "Good afternoon";
        } else if (timeOfDay >= 17 && timeOfDay < 22) {
            return "Good evening";
        } else {
            return "Good night";
        }
    }

    /**
     * Also stores homeLayout, which setupSideMenu needs, so this must run first.
     */
    private void initButtons(View v){
        homeLayout = v.findViewById(R.id.relativeLayoutHome);
        callButton = v.findViewById(R.id.buttonCall);
        videoCallButton = v.findViewById(R.id.buttonVideoCall);
        chatButton = v.findViewById(R.id.buttonChat);
        personalizeButton = v.findViewById(R.id.buttonPersonalize);

        sideMenuIcon = v.findViewById(R.id.imageViewSideMenu);
        sideMenuIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(sideMenu!=null){
                    sideMenu.animateMenu(true);
                }
            }
        });

        // Audio call request with showAd true, so the host is asked to show an ad with the call.
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.fragmentNameExtra, CallingFragment.class.getName());
                intent.putExtra("isVideo", false);
                intent.putExtra("showAd", true);
                intent.putExtra(AppConstants.shouldReplaceExtra, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // Requests the camera with code 1 when it is missing; onRequestPermissionsResult then
        // opens the call. When already granted, it opens a video CallingFragment with an ad.
        videoCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                }else{
                    Intent intent = new Intent(AppConstants.fragmentChangeAction);
                    intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                    intent.putExtra(AppConstants.fragmentNameExtra, CallingFragment.class.getName());
                    intent.putExtra("isVideo", true);
                    intent.putExtra("showAd", true);
                    intent.putExtra(AppConstants.shouldReplaceExtra, false);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.fragmentNameExtra, ChatFragment.class.getName());
                intent.putExtra(AppConstants.shouldReplaceExtra, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // The personalize button and the name row both open NamesFragment with the same broadcast.
        personalizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.fragmentNameExtra, NamesFragment.class.getName());
                intent.putExtra(AppConstants.shouldReplaceExtra, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
    }

    private void initNameAndTime(View v){
        nameLayout = v.findViewById(R.id.linearLayoutName);
        nameText = v.findViewById(R.id.textViewName);
        timeText = v.findViewById(R.id.textViewTime);

        nameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.fragmentNameExtra, NamesFragment.class.getName());
                intent.putExtra(AppConstants.shouldReplaceExtra, false);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });

        // The greeting is set once, when the view is built, not again on resume.
        timeText.setText(greeting());
    }

    /**
     * Builds the side menu over homeLayout and adds its root view as the last child of that
     * layout.
     */
    private void setupSideMenu() {
        sideMenu = new SideMenu(context, getLayoutInflater(), homeLayout);
        homeLayout.addView(sideMenu.getRootView());
    }

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Stored here because onResume reads the chosen name from these preferences.
        prefs = context.getSharedPreferences("myName", Context.MODE_PRIVATE);
        initButtons(view);
        initNameAndTime(view);
        setupSideMenu();

        return view;
    }

    /**
     * Uppercases the first letter and lowercases the rest, so "aNNA" becomes "Anna"; strings of
     * length 0 or 1 are returned unchanged.
     */
    private String capitalize(String data){
        if(data.length()<=1) return data;
        return (data.substring(0, 1).toUpperCase() + data.substring(1).toLowerCase());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Acts only on request code 1 with camera granted as the first result. The video call it
        // opens carries no showAd extra, unlike the button's request.
        if(requestCode==1 && permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(Manifest.permission.CAMERA) && grantResults[0]==PackageManager.PERMISSION_GRANTED){
            Intent intent = new Intent(AppConstants.fragmentChangeAction);
            intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
            intent.putExtra(AppConstants.fragmentNameExtra, CallingFragment.class.getName());
            intent.putExtra("isVideo", true);
            intent.putExtra(AppConstants.shouldReplaceExtra, false);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Sends the banner toggle with true while the home screen is paused, and onResume sends it
        // with false.
        Intent intent = new Intent(AppConstants.toggleBannerAction);
        intent.putExtra(AppConstants.shouldToggleBannerExtra, true);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent intent = new Intent(AppConstants.toggleBannerAction);
        intent.putExtra(AppConstants.shouldToggleBannerExtra, false);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        // Runs only once a view exists. An empty or "NONE" chosen name shows a plain "Hi "; any
        // other name is capitalized after a comma.
        if(nameText!=null) {
            if (prefs.getString("chosenName", "").equals("") || prefs.getString("chosenName", "").equals("NONE"))
                nameText.setText("Hi ");
            else nameText.setText("Hi, " + capitalize(prefs.getString("chosenName", "")));
        }
    }
}
