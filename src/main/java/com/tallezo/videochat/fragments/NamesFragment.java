/*
 * Shows a searchable list of the names passed in through newInstance and lets the user pick one.
 * Picking "NONE" or an unlocked name stores it in the "myName" preferences and in
 * AppConstants.searchNameExtra, then broadcasts toggleBannerAction with this fragment's id.
 * Picking a locked name opens an overlay that offers a rewarded video ad. The reward result is
 * read from the shared flag AppConstants.isAdReady in onResume, which then unlocks and selects the
 * pending name. Context is taken in onAttach and prefs in onCreateView, so listeners and callbacks
 * work only after both have run.
 */
package com.tallezo.videochat.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.AppConstants;
import com.tallezo.videochat.Helpers.CustomLinearLayoutManager;
import com.tallezo.videochat.adapters.NameAdapter;
import com.tallezo.videochat.callbacks.TrackCallback;

import java.util.ArrayList;

public class NamesFragment extends Fragment implements TrackCallback {

    /**
     * Set in onAttach and used for every broadcast, for the preferences and, cast to Activity, for
     * hiding the keyboard.
     */
    private Context context;

    private RecyclerView recyclerView;
    private NameAdapter adapter;
    private SearchView searchView;
    private TextView closeView, okayView, overlayText, cancelView;
    /**
     * Starts empty and is replaced by the "names" argument in onCreate; the adapter receives this
     * list when the view is built.
     */
    private ArrayList<String> names = new ArrayList<>();
    private RelativeLayout overlayLayout, noInternetLayout;

    private ImageView watchAdView;

    private SharedPreferences prefs;

    /**
     * The locked name tapped last, kept until onResume finds a reward and unlocks it; it stays
     * empty until a locked name is tapped.
     */
    private String chosenName = "";

    /**
     * Listens for AppConstants.videoRewardAction and only shows the no-internet panel; the panel's
     * okay button hides it again.
     */
    private BroadcastReceiver noInternetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            noInternetLayout.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Uppercases the first character, e.g. "anna" becomes "Anna". An empty string throws in
     * substring and a null throws on the call; both are caught and the input is returned
     * unchanged.
     */
    private String capitalize(String chosencontact) {
        try {
            chosencontact = chosencontact.substring(0, 1).toUpperCase() + chosencontact.substring(1);
        } catch (Exception e) {

        }
        return chosencontact;
    }

    /**
     * Does nothing when no view in the activity has focus, since the window token comes from the
     * focused view.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setupRecyclerView(){
        // The adapter gets the fragment's id and this fragment as its TrackCallback, so taps on
        // names arrive in onNameClicked.
        adapter = new NameAdapter(context, names, getId(), this);
        CustomLinearLayoutManager mLayoutManager = new CustomLinearLayoutManager(context, CustomLinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setAdapter(adapter);
        // Removing the item animator turns off RecyclerView's item change animations.
        recyclerView.setItemAnimator(null);
    }

    private void bindSearch(View v) {
        recyclerView = v.findViewById(R.id.recyclerView);
        searchView = v.findViewById(R.id.searchView);
        closeView = v.findViewById(R.id.textViewClose);

        // The adapter must exist before any query text arrives, since both query callbacks use it.
        setupRecyclerView();

        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.onActionViewExpanded();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and every text change both run the adapter's filter, so the list follows
                // each keystroke; returning false keeps SearchView's default handling.
                adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
                return false;
            }
        });

        // Opens the search field expanded as soon as the view is built rather than waiting for a
        // tap.
        searchView.onActionViewExpanded();

        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toggleFragmentIntent = new Intent(AppConstants.fragmentChangeAction);
                toggleFragmentIntent.putExtra(AppConstants.methodExtra, AppConstants.endValue);
                // The end request carries getId() under fragmentIdExtra, the same as the other end
                // requests in this package.
                toggleFragmentIntent.putExtra(AppConstants.fragmentIdExtra, getId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(toggleFragmentIntent);
            }
        });

    }

    private void bindNoInternet(View v){
        noInternetLayout = v.findViewById(R.id.relativeLayoutNoInternet);
        okayView = v.findViewById(R.id.textViewOkay);

        okayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                noInternetLayout.setVisibility(View.GONE);
            }
        });

    }

    private void bindOverlay(View v) {
        overlayLayout = v.findViewById(R.id.relativeLayoutOverlay);
        watchAdView = v.findViewById(R.id.textViewWatchAd);
        overlayText = v.findViewById(R.id.textViewText);
        cancelView = v.findViewById(R.id.textViewCancel);

        // The overlay starts hidden, and only onNameClicked shows it for a locked name.
        overlayLayout.setVisibility(View.GONE);

        watchAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the rewarded video ad; this listener unlocks nothing, onResume does
                // that when AppConstants.isAdReady is set.
                Intent showVideoIntent = new Intent(AppConstants.showAdsAction);
                showVideoIntent.putExtra(AppConstants.whichAdExtra, AppConstants.watchVideoRewardAction);
                LocalBroadcastManager.getInstance(context).sendBroadcast(showVideoIntent);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only hides the overlay; chosenName keeps the tapped name.
                overlayLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The list is stored under "names" and read back in onCreate.
     */
    public static NamesFragment newInstance(ArrayList<String> names) {
        NamesFragment fragment = new NamesFragment();
        Bundle data = new Bundle();
        data.putStringArrayList("names", names);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(context != null){
            // Hides any keyboard left open by the search field when the screen returns.
            hideKeyboard((Activity)context);
        }

        // A reward was earned: unlock and select the pending name
        if(AppConstants.isAdReady){
            // The flag is cleared first so the reward is handled once, even if onResume runs
            // again.
            AppConstants.isAdReady = false;
            AppConstants.searchNameExtra = chosenName;
            prefs.edit().putString("chosenName", chosenName).apply();
            // The name itself is the key of its unlocked flag in the same preferences file.
            prefs.edit().putBoolean(chosenName, true).apply();
            // Read-modify-write, e.g. 2 becomes 3. After that, onNameClicked offers to unlock all
            // remaining names.
            prefs.edit().putInt("totalUnlocked", prefs.getInt("totalUnlocked", 0) + 1).apply();
            adapter.refreshList();
            Intent intent = new Intent(AppConstants.toggleBannerAction);
            intent.putExtra("changedName", true);
            intent.putExtra(AppConstants.fragmentIdExtra, getId());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            // The overlay opened for the locked name is closed once that name has been unlocked
            // and selected.
            overlayLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // Registered on every onAttach with this context, and unregistered with the same context in onDetach.
        LocalBroadcastManager.getInstance(context).registerReceiver(noInternetReceiver, new IntentFilter(AppConstants.videoRewardAction));
    }

    @Override
    public void onNameClicked(String name, int position, boolean isLocked){
        // "NONE" or an unlocked name is selected at once. A locked name is only remembered in
        // chosenName, so the reward handled in onResume unlocks it.
        if(name.equals("NONE") || !isLocked){
            AppConstants.searchNameExtra = name;
            prefs.edit().putString("chosenName", name).apply();
            Intent intent = new Intent(AppConstants.toggleBannerAction);
            intent.putExtra("changedName", true);
            intent.putExtra(AppConstants.fragmentIdExtra, getId());
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }else {
            // Locked name: offer a rewarded ad to unlock it
            overlayLayout.setVisibility(View.VISIBLE);
            hideKeyboard((Activity) context);
            chosenName = name;
            overlayText.setText("Do you want to watch video ad \n to unlock name " + capitalize(name));

            // Only a count of exactly 3 switches the text; from 0 to 2 or from 4 on, the per-name
            // text set above stays.
            if (prefs.getInt("totalUnlocked", 0) == 3) {
                overlayText.setText("Do you want to watch video ad \n to unlock all remaining names");
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the empty list from the field stays; getStringArrayList returns
            // null if the key is absent.
            names = getArguments().getStringArrayList("names");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_names, container, false);
        // prefs must be set here, before any listener, onNameClicked or onResume uses it.
        prefs = context.getSharedPreferences("myName", Context.MODE_PRIVATE);

        // Search binding also builds the list and its adapter.
        bindSearch(view);
        bindOverlay(view);
        bindNoInternet(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(noInternetReceiver);
    }
}
