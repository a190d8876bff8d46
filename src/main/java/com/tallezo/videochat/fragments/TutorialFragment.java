/*
 * Shows a tutorial view inside the fragment layout. Its close button asks the host to replace the
 * current fragment with HomeFragment, then asks for the start-up ad by a second local broadcast.
 */
package com.tallezo.videochat.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.TutorialView;

public class TutorialFragment extends Fragment {
    private Context context;
    private RelativeLayout tutorialLayout;
    private TutorialView tutorial;

    /**
     * Builds the tutorial view, adds it to the layout and wires its close button.
     */
    private void initTutorial(View v){
        tutorialLayout = v.findViewById(R.id.relativeLayoutTutorialParent);
        // Receives the root of the view hierarchy, not the tutorial layout itself, along with this
        // fragment's container id.
        tutorial = new TutorialView(context, getLayoutInflater(), (ViewGroup) tutorialLayout.getRootView(), getId());
        tutorialLayout.addView(tutorial.getView());

        tutorial.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AppConstants.fragmentChangeAction);
                intent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                intent.putExtra(AppConstants.fragmentNameExtra, HomeFragment.class.getName());
                // shouldReplace true makes the host replace this fragment with the home screen
                // rather than add the home screen on top of it.
                intent.putExtra(AppConstants.shouldReplaceExtra, true);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // Sent after the navigation request, asking the host for the start-up ad.
                Intent shouldShowAdsIntent = new Intent(AppConstants.showAdsAction);
                shouldShowAdsIntent.putExtra(AppConstants.whichAdExtra, AppConstants.startUpExtra);
                LocalBroadcastManager.getInstance(context).sendBroadcast(shouldShowAdsIntent);
            }
        });
    }

    public TutorialFragment() {}

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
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
        View view = inflater.inflate(R.layout.fragment_introduce, container, false);
        initTutorial(view);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
