/*
 * Hosts every screen in one container, R.id.frameLayoutHolder, and switches fragments when other
 * parts of the app send local broadcasts that open, close or replace a fragment, request an ad, or
 * show, hide or rename. Fragment changes made while the activity is paused go into pendingActions
 * and are committed in order from onPostResume. Ads come from Google Mobile Ads, and a Unity Ads
 * placement is shown when the Google ad does not load. Video clips are fetched through
 * AppDownloader's cache proxy on a single-thread executor, and a clip counts as present when its
 * file is in the cache directory. onCreate sets up views, receivers, the first tutorial screen,
 * ads and the remote data downloads, in that order.
 */
package com.tallezo.videochat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.tallezo.videochat.Helpers.FragmentHolder;
import com.tallezo.videochat.Helpers.HttpRequests.AppDownloader;
import com.tallezo.videochat.Helpers.HttpRequests.HttpRequestTask;
import com.tallezo.videochat.Helpers.HttpRequests.ResultCallback;
import com.tallezo.videochat.Helpers.InterstitialAdManager;
import com.tallezo.videochat.Helpers.Models.DataModel;
import com.tallezo.videochat.Helpers.Models.NameDataModel;
import com.tallezo.videochat.Helpers.RandomAssetPicker;
import com.tallezo.videochat.Helpers.RewardedAdManager;
import com.tallezo.videochat.callbacks.BooleanCallback;
import com.tallezo.videochat.callbacks.BooleanListener;
import com.tallezo.videochat.fragments.AudioChatFragment;
import com.tallezo.videochat.fragments.CallingFragment;
import com.tallezo.videochat.fragments.ChatFragment;
import com.tallezo.videochat.fragments.HomeFragment;
import com.tallezo.videochat.fragments.NamesFragment;
import com.tallezo.videochat.fragments.TutorialFragment;
import com.tallezo.videochat.fragments.VideoChatFragment;
import com.tallezo.videochat.fragments.VideoGreetingFragment;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.danikula.videocache.CacheListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private NameDataModel nameData;
    private DataModel dataModel;

    private RelativeLayout loadingScreen;
    private RelativeLayout overlay;
    private RelativeLayout loadingNameLayout;

    private ProgressBar progressBar;

    private com.google.android.gms.ads.AdView bannerAd;

    private ArrayList<String> names;

    private InterstitialAdManager interstitialAdManager;

    private boolean rewardEarned;

    private HttpRequestTask nameFetcher;
    private ResultCallback nameCallback;

    private HttpRequestTask dataFetcher;
    private ResultCallback dataCallback;

    private SharedPreferences prefs;

    private RewardedAdManager rewardedAdManager;

    /**
     * Added to on the executor's thread and read in onDestroy on the main thread.
     */
    private List<CacheListener> downloadTasks=new CopyOnWriteArrayList<>();
    /**
     * One thread with an unbounded queue, so reachability checks and downloads run one at a time
     * in submission order and are never rejected. onCreate lets the thread end after 5 s idle.
     */
    private final Executor executor = new ThreadPoolExecutor(1,1, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Starts true so the TutorialFragment opened in onCreate, before the first onResume, commits at
     * once instead of being queued.
     */
    private boolean resumed=true;

    Queue<FragmentHolder> pendingActions=new ArrayDeque<>();



    /**
     * A false argument never clears rewardEarned; only initRewardedAd resets it. isRewardGranted
     * always mirrors rewardEarned afterwards.
     */
    private void setRewardEarned(boolean earned){
        // isAdReady is only ever set here, never cleared by this class.
        if(earned){
            rewardEarned=true;
            com.tallezo.videochat.Helpers.AppConstants.isAdReady=true;


        }
        if(!rewardEarned){
            com.tallezo.videochat.Helpers.AppConstants.isRewardGranted=false;
        }else{
            com.tallezo.videochat.Helpers.AppConstants.isRewardGranted=true;
        }
    }

    /**
     * Reads the bundled names.json asset into one UTF-8 string, or returns null after printing the
     * stack trace if the asset can't be opened or read.
     */
    private String readNamesJson(){
        String fileContent = null;
        try {
            InputStream is = getAssets().open("names.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            fileContent = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return fileContent;
    }

    /**
     * Probes dataUrl on the executor and, only if it answers HTTP 200, runs downloadDefaultVideos
     * there. That method queues its downloads on the same single thread, so they run after the
     * probe task ends.
     */
    private void fetchMissingVideos(){

        executor.execute(new Runnable() {
            @Override
            public void run() {

                boolean exist=urlExists(AppConstants.dataUrl);
                if(exist){

                   downloadDefaultVideos();
                }
            }
        });
    }

    /**
     * The cache check runs on the caller's thread. The download is queued with the fragment id, so
     * that fragment is popped once the clip reaches 100 percent.
     */
    private void downloadIfMissing(String fileName, int fragment){

        boolean fileExists=fileExists(fileName);

            if(!fileExists){
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadVideo(fileName, fragment);
                    }
                });

            }


    }


    /**
     * Queues a download for each of three clips missing from the cache: the no-name greeting,
     * question q0 and idle clip i0. Each is passed fragment id -1, so finishing a clip only hides
     * the name loading layout.
     */
    private void downloadDefaultVideos(){
        ArrayList<String> list=new ArrayList<>();
        list.add(AppConstants.nameBaseUrl+"no-name-long.mp4");
        list.add(AppConstants.questionBaseUrl+"q0.mp4");
        list.add(AppConstants.idleBaseUrl+"i0.mp4");
        for(int i=0; i<list.size(); i++) {
            boolean fileExists = fileExists(list.get(i));
            if (!fileExists) {
                // Copies i into a local that doesn't change, so the anonymous Runnable can capture
                // it.
                int index=i;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        downloadVideo(list.get(index), -1);
                    }
                });

            }
        }

    }

    /**
     * For methodExtra equal to endValue it removes the fragment named by fragmentIdExtra. For
     * changeValue it builds a fragment from the intent's extras and opens it, replacing the top
     * entry when shouldReplaceExtra is true. Any other method value does nothing.
     */
    private BroadcastReceiver fragmentChangeReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String method=intent.getStringExtra(com.tallezo.videochat.Helpers.AppConstants.methodExtra);
            boolean end=method.equals(com.tallezo.videochat.Helpers.AppConstants.endValue);
            if(end) {
                int fragmentId=intent.getIntExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentIdExtra,-1);
                // -1 is the default when the sender gave no id, so the broadcast is ignored.
                if(fragmentId!=-1) {
                    int backStack=getSupportFragmentManager().getBackStackEntryCount();
                    // With a single back stack entry the removal is skipped, so the last screen
                    // stays in the container.
                    if(backStack==1){
                        return;
                    }
                    removeFragmentById(fragmentId);
                }
            }else{
                boolean change=method.equals(com.tallezo.videochat.Helpers.AppConstants.changeValue);
                if(change){
                    Fragment fragment= fragmentFromIntent(intent);
                    boolean clear=intent.getBooleanExtra(com.tallezo.videochat.Helpers.AppConstants.shouldReplaceExtra, false);
                    openFragment(fragment, clear);
                }

            }
        }


    };

    /**
     * Each receiver is named after the action it takes; toggleBannerReceiver also takes name
     * changes. Each must be unregistered in onDestroy.
     */
    private void registerReceivers(){
        LocalBroadcastManager.getInstance(this).registerReceiver(fragmentChangeReceiver, new IntentFilter(com.tallezo.videochat.Helpers.AppConstants.
                fragmentChangeAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(showAdsReceiver, new IntentFilter(com.tallezo.videochat.Helpers.AppConstants.
                showAdsAction));
        LocalBroadcastManager.getInstance(this).registerReceiver(toggleBannerReceiver, new IntentFilter(com.tallezo.videochat.Helpers.AppConstants.
                toggleBannerAction));
    }

    private void unregisterReceivers(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fragmentChangeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showAdsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(toggleBannerReceiver);
    }





    /**
     * With replace true, the current top entry is popped and the new fragment replaces the
     * container's content on a new unnamed entry, so the depth stays the same: 2 entries pop to 1
     * and go back to 2. On an empty stack the pop does nothing and the depth becomes 1, as for the
     * first tutorial screen.
     */
    private void commitFragment(Fragment m, boolean replace){

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction= fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_fragment, R.anim.exit_fragment);
        fragmentTransaction.setReorderingAllowed(true);
        if(replace){
            fragmentManager.popBackStack();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.frameLayoutHolder, m);
            // commit() throws if the activity's state has already been saved; openFragment queues
            // calls while paused so that this happens after resume.
            fragmentTransaction.commit();
        }else{
            fragmentTransaction.add(m, m.toString());
            fragmentTransaction.addToBackStack(m.getTag());
            fragmentTransaction.replace(R.id.frameLayoutHolder, m);
            // commitAllowingStateLoss does not throw after the state is saved, but the change may
            // be lost if the activity is then recreated.
            fragmentTransaction.commitAllowingStateLoss();
        }

    }


    /**
     * Rebuilds names from the bundled asset. Each element of the "names" array must hold a "name"
     * string, and a JSON error stops the loop but keeps the names already read.
     */
    private void loadNames(){
        names=new ArrayList<>();
        try{
            JSONObject root=new JSONObject(readNamesJson());
            JSONArray list= root.getJSONArray("names");
            for(int i=0; i<list.length(); i++){
                JSONObject node=list.getJSONObject(i);
                String name=node.getString("name");
                names.add(name);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Maps fragmentNameExtra, a fragment class name, to a new instance built from the other
     * extras. An unmatched name returns null.
     */
    private Fragment fragmentFromIntent(Intent intent){
        Fragment fragment=null;
        String name=intent.getStringExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentNameExtra);

        if(name.equals(VideoChatFragment.class.getName())) {
            boolean showAd = intent.getBooleanExtra("showAd", false);
            // The fragment gets "nextFile" and "showAd", which defaults to false when absent.
            fragment= VideoChatFragment.newInstance(intent.getStringExtra("nextFile"),showAd);

        }else
            if(name.equals(AudioChatFragment.class.getName())){
                boolean showAd=intent.getBooleanExtra("showAd", false);

                fragment=AudioChatFragment.newInstance(intent.getStringExtra("nextFile"), showAd);
        }else
            if(name.equals(CallingFragment.class.getName())){

                fragment=CallingFragment.newInstance(intent.getBooleanExtra("isVideo",false) ,intent.getBooleanExtra("showAd",false));
        }else
            if(name.equals(ChatFragment.class.getName())){
                fragment=ChatFragment.newInstance();
        }else
            if(name.equals(TutorialFragment.class.getName())){
                fragment=TutorialFragment.newInstance();
        }else
            if(name.equals(HomeFragment.class.getName())){
                fragment=HomeFragment.newInstance();

        }else
            if(name.equals(NamesFragment.class.getName())){
                // nameData stays null until names.json has been fetched and parsed, so an empty
                // list is shown until then.
                if(nameData==null) {
                    fragment = NamesFragment.newInstance(new ArrayList<>());
                }else {
                    fragment = NamesFragment.newInstance(nameData.names);
                }
        }
        else
            if(name.equals(VideoGreetingFragment.class.getName())){
                // chosenName is read from the "myName" preferences. An empty value or "NONE"
                // selects the no-name-long clip.
                String chosenName=prefs.getString("chosenName", "");
               if(chosenName.equals("") || chosenName.equals("NONE")){
                   chosenName="no-name-long";
               }
                boolean showAd=intent.getBooleanExtra("showAd", false);
                // While data.json has not yet been parsed there are no actions for a greeting, so
                // a plain video chat with a random clip is opened instead.
                if(dataModel==null ) {
                    fragment = VideoChatFragment.newInstance(RandomAssetPicker.getVideoPicker(this).
                            nextFile(), showAd);
                }else
                fragment=VideoGreetingFragment.newInstance(chosenName, dataModel.actions, showAd);
        }
        return fragment;
    }

    /**
     * While paused, the commit is wrapped in a FragmentHolder and queued. onPostResume runs it
     * later with the same replace flag.
     */
    public void openFragment(Fragment m, boolean replace){
        if(!resumed){
            FragmentHolder holder=new FragmentHolder(){
                @Override
                public void onAttached() {
                    commitFragment(getFragment(), replace);
                }
            };
            holder.onPositionChanged(R.id.frameLayoutHolder);
            holder.setFragment(m);
            pendingActions.add(holder);
        }else {
            commitFragment(m, replace);

        }
    }

    /**
     * Shows the startup interstitial only if it has already loaded. In every case the manager is
     * then replaced with a non-startup one, which later interstitial requests load through.
     * onResume hides the overlay again.
     */
    private void showStartupAd(){
        if(interstitialAdManager.isAdLoaded()){
            interstitialAdManager.showAd();
            overlay.setVisibility(View.VISIBLE);
        }
        interstitialAdManager=new InterstitialAdManager(this, false);
    }


    /**
     * The overlay covers the screen while the ad loads. If the Google interstitial loads, it is
     * shown and the overlay stays until onResume. Otherwise the Unity video placement is shown,
     * and the overlay is hidden on both its failure and its completion.
     */
    private void showInterstitialAd(){
        overlay.setVisibility(View.VISIBLE);

        interstitialAdManager.loadAd(new BooleanCallback() {
            @Override
            public void onChanged(boolean value) {
                if(value){
                    if(loadingNameLayout!=null)
                    loadingNameLayout.setVisibility(View.GONE);
                    interstitialAdManager.showAd();
                }else{

                    UnityAds.show(MainActivity.this, AppConstants.videoPlacement, new IUnityAdsShowListener() {
                        @Override
                        public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                            if (overlay != null)
                                overlay.setVisibility(View.GONE);
                        }

                        @Override
                        public void onUnityAdsShowStart(String s) {

                        }

                        @Override
                        public void onUnityAdsShowClick(String s) {

                        }

                        @Override
                        public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                            if (overlay != null)
                                overlay.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });


    }

    /**
     * Loads the rewarded ad. rewardedAdLoadCallback receives the result and routes it to
     * showRewardedAd.
     */
    private void loadRewardedAd(){
        overlay.setVisibility(View.VISIBLE);
        rewardedAdManager.loadAd();
    }

    /**
     * unityOnlyValue and unityAndAdmobValue take the same path. Any whichAd value that matches
     * none of the four is ignored.
     */
    private BroadcastReceiver showAdsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String whichAd=intent.getStringExtra(com.tallezo.videochat.Helpers.AppConstants.whichAdExtra);

                if(whichAd.equals(com.tallezo.videochat.Helpers.AppConstants.watchVideoRewardAction)){

                    loadRewardedAd();
                }else
                    if(whichAd.equals(com.tallezo.videochat.Helpers.AppConstants.unityOnlyValue)){
                        showInterstitialAd();
                    }else
                        if(whichAd.equals(com.tallezo.videochat.Helpers.AppConstants.unityAndAdmobValue)){
                            showInterstitialAd();
                        }else
                            if(whichAd.equals(com.tallezo.videochat.Helpers.AppConstants.startUpExtra)){
                                showStartupAd();
                            }
        }
    };

    /**
     * If the rewarded ad is not ready, the Unity rewarded placement is used; when that show fails
     * too, videoRewardAction asks for the no-internet notice. On both Unity outcomes
     * isRewardGranted ends false.
     */
    private void showRewardedAd(boolean isLoaded){
        if (isLoaded) {
            // A reward from this ad comes back through rewardCallback into setRewardEarned.
            rewardedAdManager.showAd();
        }else{
            UnityAds.show(this, AppConstants.rewardedPlacement, new IUnityAdsShowListener() {
                @Override
                public void onUnityAdsShowFailure(String s, UnityAds.UnityAdsShowError unityAdsShowError, String s1) {
                    com.tallezo.videochat.Helpers.AppConstants.isRewardGranted=false;
                    if(overlay!=null)
                        overlay.setVisibility(View.GONE);
                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(new Intent(com.tallezo.videochat.Helpers.AppConstants.videoRewardAction));
                }

                @Override
                public void onUnityAdsShowStart(String s) {

                }

                @Override
                public void onUnityAdsShowClick(String s) {

                }

                @Override
                public void onUnityAdsShowComplete(String s, UnityAds.UnityAdsShowCompletionState unityAdsShowCompletionState) {
                    com.tallezo.videochat.Helpers.AppConstants.isRewardGranted=false;
                    if(overlay!=null)
                        overlay.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Passed to RewardedAdManager in initRewardedAd. Its boolean is taken as whether the rewarded
     * ad loaded, and showRewardedAd picks the Google or Unity path from it.
     */
    private BooleanCallback rewardedAdLoadCallback = new BooleanCallback() {
        @Override
        public void onChanged(boolean value) {
            showRewardedAd(value);
        }
    };


    /**
     * Passed to RewardedAdManager along with the load callback, and forwards each reward report to
     * setRewardEarned.
     */
    private BooleanListener rewardCallback=new BooleanListener() {
        @Override
        public void onToggled(boolean earned) {
            setRewardEarned(earned);
        }
    };


    /**
     * Sticky immersive mode, so bars pulled in by a swipe hide again on their own.
     */
    private void hideSystemBars(){
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }
    
    /**
     * Besides hiding the bars, the layout flags keep content laid out full screen, so it does not
     * jump when the bars appear. The listener reapplies hiding whenever the FULLSCREEN bit is
     * cleared.
     */
    private void watchSystemUi(){
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE|
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        decorView.setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            // bars became visible again, hide them
                            hideSystemBars();

                        }
                    }
                });
    }
    
    /**
     * Helpers.AppConstants.backPressed is set on every back press. With one entry or fewer the
     * activity finishes instead of popping, so the container is never left empty.
     */
    @Override
    public void onBackPressed(){
        com.tallezo.videochat.Helpers.AppConstants.backPressed=true;
        FragmentManager fragmentManager= getSupportFragmentManager();
        int entryCount=fragmentManager.getBackStackEntryCount();
        if(entryCount>1){
            FragmentTransaction fragmentTransaction =fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.enter_fragment, R.anim.exit_fragment);

            fragmentManager.popBackStack();
        }else{
            MainActivity.this.finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From here fragment changes commit at once. Those queued while paused run in
        // onPostResume, which comes after this.
        resumed=true;
        if(overlay!=null) {
            // Hides the ad overlay when the activity returns to the front, for example after a
            // full-screen ad closes.
            overlay.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Fragment changes from here on are queued in pendingActions instead of committed.
        resumed=false;
    }

    /**
     * Loads the banner but keeps it hidden. Only a toggleBannerAction broadcast with
     * shouldToggleBannerExtra=false shows it.
     */
    private void loadBannerAd(){
        bannerAd=findViewById(R.id.adView);
        AdRequest adRequest =new AdRequest.Builder().build();
        bannerAd.loadAd(adRequest);
        bannerAd.setVisibility(View.GONE);
    }

    /**
     * Finds the fragment by id, removes it and pops the back stack, with the same steps whether
     * run at once or queued while paused.
     */
    private void removeFragmentById(int id){
        if(!resumed){

            FragmentHolder holder=new FragmentHolder(){
                @Override
                public void onAttached() {
                    FragmentManager fragmentManager=getSupportFragmentManager();
                    Fragment fragment = fragmentManager.findFragmentById(id);
                    if (fragment != null) {

                        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                        fragmentTransaction.setCustomAnimations(R.anim.enter_fragment, R.anim.exit_fragment);

                        fragmentTransaction.remove(fragment);
                        fragmentTransaction.commit();
                        fragmentManager.popBackStack();
                    }

                }
            };
            pendingActions.add(holder);
        }else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment fragment = fragmentManager.findFragmentById(id);
            if (fragment != null) {

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.enter_fragment, R.anim.exit_fragment);

                fragmentTransaction.remove(fragment);
                fragmentTransaction.commit();
                fragmentManager.popBackStack();
            }
        }
    }

    /**
     * Creates the startup interstitial and ignores its load result; a startUpExtra broadcast later
     * shows it via showStartupAd. The bar loop runs 51 steps of 100 ms, about 5.1 s, with max 50.
     */
    private void startLoadingBar(){

        // true marks this manager as the startup one. showStartupAd swaps it for a non-startup
        // manager after use.
        interstitialAdManager=new InterstitialAdManager(this, true);
        interstitialAdManager.loadAd(new BooleanCallback() {
            @Override
            public void onChanged(boolean value) {
            }
        });

        new Thread(new Runnable(){
            int progress=0;
            @Override
            public void run() {
                while(progress<=50){
                    ++progress;
                    progressBar.setProgress(progress);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The loading screen is hidden on the UI thread, because views may only be changed
                // there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        loadingScreen.setVisibility(View.GONE);

                    }
                });
            }
        }).start();
    }

    /**
     * Starts two asynchronous requests. Their callbacks fill dataModel from data.json and nameData
     * from names.json, and fragmentFromIntent checks both for null until they arrive.
     */
    private void fetchRemoteData(){
        dataCallback=new ResultCallback() {
            @Override
            public void onResult(String s) {
                dataModel=dataFetcher.parseJson(s, DataModel.class);
            }
        };
        dataFetcher=new HttpRequestTask(this, dataCallback);
        dataFetcher.setUrl(AppConstants.dataUrl);
        dataFetcher.execute();

        nameCallback=new ResultCallback() {
            @Override
            public void onResult(String s) {
                nameData=nameFetcher.parseJson(s, NameDataModel.class);
                if(nameData!=null){
                    // "NONE" at index 0 gives the names list a no-name choice, which
                    // fragmentFromIntent and toggleBannerReceiver map to the no-name-long clip.
                    nameData.names.add(0, "NONE");
                }
            }
        };
        nameFetcher=new HttpRequestTask(this, nameCallback);
        nameFetcher.setUrl(AppConstants.namesUrl);
        nameFetcher.execute();


    }

    /**
     * With changedName, the chosen name's video is checked or downloaded off the main thread, then
     * fragmentIdExtra is popped. Without it, shouldToggleBannerExtra true, the default, hides the banner
     * and false shows it.
     */
    private BroadcastReceiver toggleBannerReceiver =new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean toggleBanner= intent.getBooleanExtra(com.tallezo.videochat.Helpers.AppConstants.shouldToggleBannerExtra, true);
            boolean changedName= intent.getBooleanExtra("changedName", false);
            // A one-element array, so the Runnable below can replace the name. It starts as
            // searchNameExtra's value when the broadcast is received.
            String[] chosenFile={com.tallezo.videochat.Helpers.AppConstants.searchNameExtra};
            if(changedName){
                int fragmentId= intent.getIntExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentIdExtra,-1);
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingNameLayout.setVisibility(View.VISIBLE);
                            }
                        });

                        // searchNameExtra is read again on the executor thread. "NONE" maps to the
                        // no-name-long clip.
                        if(com.tallezo.videochat.Helpers.AppConstants.searchNameExtra.equals("NONE")){
                            chosenFile[0]="no-name-long";
                        }


                        // If the clip is already cached, the name screen identified by fragmentId
                        // is closed right away through an endValue broadcast.
                        boolean exist=fileExists(AppConstants.nameBaseUrl+chosenFile[0]+".mp4");
                        if(exist){
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    Intent replaceIntent=new Intent(com.tallezo.videochat.Helpers.AppConstants.fragmentChangeAction);
                                    replaceIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.methodExtra, com.tallezo.videochat.Helpers.AppConstants.endValue);
                                    replaceIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentIdExtra,fragmentId);
                                    LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(replaceIntent);
                                    loadingNameLayout.setVisibility(View.GONE);
                                }
                            });

                        }else{
                            // dataUrl doubles as a reachability probe before the download starts.
                            boolean remoteExists=urlExists(AppConstants.dataUrl);
                            if(remoteExists){
                                // downloadIfMissing queues the download behind this task.
                                // onDownloadProgress then hides the loading layout and closes the
                                // fragment.
                                downloadIfMissing(AppConstants.nameBaseUrl+chosenFile[0]+".mp4", fragmentId);
                            }else {// server unreachable
                             runOnUiThread(new Runnable() {
                                 @Override
                                 public void run() {
                                    loadingNameLayout.setVisibility(View.GONE);// stop the loading screen

                                }
                             });
                            }
                        }
                    }
                });


            }else{
                if(toggleBanner){
                    if(bannerAd!=null)
                        bannerAd.setVisibility(View.GONE);

                }else{
                    if(bannerAd!=null)
                        bannerAd.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    /**
     * rewardEarned starts false until rewardCallback reports an earned reward.
     */
    private void initRewardedAd(){
        rewardEarned=false;
        rewardedAdManager=new RewardedAdManager(this, rewardedAdLoadCallback, rewardCallback);

    }

    private void initUnityAds(){

        // UnityAds.initialize is skipped if it has already run in this process.
        if(!UnityAds.isInitialized()) {
            UnityAds.initialize(this, AppConstants.unityGameId, AppConstants.testMode);
        }
        Log.d("UNITY_ADS ", UnityAds.getVersion());

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((ThreadPoolExecutor) executor).allowCoreThreadTimeOut(true);
        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_main);
        // The "myName" preferences file holds chosenName, which fragmentFromIntent reads.
        prefs=getSharedPreferences("myName", MODE_PRIVATE);
        // The completion status is not used. Ad loads are started later in this method without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        loadNames();

        loadingScreen=findViewById(R.id.loadingScreen);
        overlay=findViewById(R.id.relativeLayoutOverlay);
        loadingNameLayout=findViewById(R.id.relativeLayoutLoadingName);
        progressBar=findViewById(R.id.progressBar);
        // The maximum of 50 matches the bound of startLoadingBar's loop.
        progressBar.setMax(50);
        progressBar.setProgress(0);

        watchSystemUi();
        registerReceivers();
        // resumed starts true, so this first screen commits at once, with replace on an empty back
        // stack giving a depth of 1.
        openFragment(TutorialFragment.newInstance(),true);
        initUnityAds();

        // startLoadingBar must run before any startUpExtra broadcast, because showStartupAd reads
        // interstitialAdManager.
        startLoadingBar();
        loadBannerAd();
        initRewardedAd();
        fetchRemoteData();
        fetchMissingVideos();



    }

    /**
     * For example, nameBaseUrl plus no-name-long.mp4 loses the baseUrl prefix, leaving
     * /name/no-name-long.mp4, and is checked as the cache directory, then SantaVideos, then
     * /name/no-name-long.mp4.
     */
    private boolean fileExists(String fileUrl){
        String cleanUrl=fileUrl.replaceAll(AppConstants.baseUrl, "");
        return new File(getCacheDir().getAbsolutePath()+ AppConstants.videoFolder+cleanUrl).exists();

    }

    private String getDownloadUrl(String url){
        return AppDownloader.getCache(this).getProxyUrl(url, true);
    }

    /**
     * Registers a progress listener for the URL, then reads the proxy stream to its end and drops
     * the bytes. The point of the read is that the proxy writes the file into its cache. Runs on
     * the executor thread.
     */
    private void downloadVideo(String url, int fragmentId) {
        InputStream is = null;
        // fragmentId is wrapped in an array so that onDownloadProgress can set it to -1 after the
        // first 100 percent report.
        int[] number={fragmentId};
        CacheListener dl=(file, url1, percentDownloaded) -> {
            onDownloadProgress(number, file, url1, percentDownloaded);
        };
        AppDownloader.getCache(this).registerCacheListener(dl, url);
        // Kept so that onDestroy can unregister every listener from the shared cache.
        downloadTasks.add(dl);

        // A static field, overwritten by each download. The executor runs downloads one at a time.
        AppDownloader.baseUrl=url;

        try {
            URL Url = new URL(getDownloadUrl(url));
            is = Url.openStream();

            int read = -1;
            byte[] bytes = new byte[1024];

            // read through the stream so the proxy caches the file
            while ((read = is.read(bytes)) != -1) {

            }
            is.close();
        } catch (final IOException e) {

            e.printStackTrace();
            // No clip came: the loading screen stops, as when the server is unreachable.
            runOnUiThread(() -> loadingNameLayout.setVisibility(View.GONE));
        }
    }

    /**
     * Acts only at 100 percent. It hides the loading layout and, for a real fragment id, sends an
     * endValue broadcast that fragmentChangeReceiver turns into removeFragmentById. Setting the id
     * to -1 afterwards means repeated 100 percent reports send no second broadcast.
     */
    private void onDownloadProgress(int[] fragmentId, File file, String url, int percentDownloaded){
        if(percentDownloaded==100){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadingNameLayout.setVisibility(View.GONE);
                    if(fragmentId[0]!=-1) {
                        Intent replaceIntent = new Intent(com.tallezo.videochat.Helpers.AppConstants.fragmentChangeAction);
                        replaceIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.methodExtra, com.tallezo.videochat.Helpers.AppConstants.endValue);
                        replaceIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentIdExtra, fragmentId[0]);
                        LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(replaceIntent);
                        fragmentId[0]=-1;

                    }
                }
            });
        }
    }

    /**
     * Returns true only for an HTTP 200 answer, and false for any other code or any exception,
     * such as a refused connection or a connect timeout of one second. The connection is always
     * closed in the finally block.
     */
    private boolean urlExists(String dataUrl){
        HttpURLConnection conn=null;
        try {
            URL url = new URL(dataUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(1000);

            conn.connect();
            int response=conn.getResponseCode();
            if(response==HttpURLConnection.HTTP_OK){
                return true;
            }else{
                return false;
            }

        }catch(Exception e){
            e.printStackTrace();
            return false;
        }finally {
            if(conn!=null){
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        // Unregisters every listener added by downloadVideo, so the app-wide cache keeps no
        // reference to this activity.
        for(int i=0; i<downloadTasks.size(); i++){
            AppDownloader.getCache(this).unregisterCacheListener(downloadTasks.get(i));
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reacts to any request code. If the first permission was granted, a video CallingFragment
        // is opened on a new back stack entry. showAd is not sent, so it defaults to false.
        if(grantResults.length>0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
            Intent fragmentChangeIntent =new Intent(com.tallezo.videochat.Helpers.AppConstants.fragmentChangeAction);
            fragmentChangeIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.methodExtra, com.tallezo.videochat.Helpers.AppConstants.changeValue);
            fragmentChangeIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.fragmentNameExtra, CallingFragment.class.getName());
            fragmentChangeIntent.putExtra("isVideo", true);
            fragmentChangeIntent.putExtra(com.tallezo.videochat.Helpers.AppConstants.shouldReplaceExtra, false);
            LocalBroadcastManager.getInstance(this).sendBroadcast(fragmentChangeIntent);

        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs the holders queued while paused in FIFO order, once fragment commits are allowed
        // again.
        while(!pendingActions.isEmpty()){
            FragmentHolder holder=pendingActions.remove();
            holder.onAttached();
        }
    }
}
