/*
 * Builds a side menu from a layout and wires four entries: rate the app, share a store link
 * through a chooser, open the privacy page in the in-app WebView activity, and close. The menu
 * starts hidden; animateMenu(true) shows the parent and slides the holder in from the right, and
 * animateMenu(false) slides it out, then hides the parent. The constructor inflates without
 * attaching, so the caller adds getRootView() to its own hierarchy.
 */
package com.tallezo.videochat.Helpers.sidemenu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.AppConstants;
import com.tallezo.videochat.WebView;

public class SideMenu {
    private Context context;
    private TextView rateUsText,shareText,closeText,privacyText;
    private View rootView;
    private RelativeLayout parentLayout;
    private RelativeLayout holderLayout;
    public SideMenu(Context context, LayoutInflater inflater, ViewGroup viewParent){
        this.context = context;
        rootView = inflater.inflate(R.layout.side_menu_view,viewParent,false);
        bindViews();
        parentLayout.setVisibility(View.GONE);
    }

    /**
     * Wraps url and title in a nested Bundle under the extra "passing url", so the receiving
     * activity has to unwrap that Bundle with the keys urlToVisit and titleToShow; start failures
     * are printed and ignored.
     */
    private void openWebPage(String urlToVisit,String title) {
        try {

            if (context != null) {

                Intent intent = new Intent(context, WebView.class);

                Bundle params = new Bundle();
                params.putString("urlToVisit", urlToVisit);
                params.putString("titleToShow", title);
                intent.putExtra("passing url", params);
                context.startActivity(intent);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Every lookup goes through rootView, so this runs only after the constructor has inflated it.
     */
    private void bindViews() {
        rateUsText = getRootView().findViewById(R.id.textViewRateUs);
        shareText = getRootView().findViewById(R.id.textViewShare);
        closeText = getRootView().findViewById(R.id.textViewClose);
        privacyText = getRootView().findViewById(R.id.textViewPrivacyPolicy);
        holderLayout = getRootView().findViewById(R.id.relativeLayoutHolder);

        parentLayout = getRootView().findViewById(R.id.relativeLayoutParent);
        // Tapping the parent layout closes the menu, like the Close entry.
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animateMenu(false);
            }
        });
        rateUsText.setOnClickListener(this::openRateUs);
        shareText.setOnClickListener(this::shareApp);
        privacyText.setOnClickListener(this::openPrivacyPolicy);
        closeText.setOnClickListener(this::closeMenu);
    }

    private void openRateUs(View view) {
        // The link uses getPackageName(), so it always points at the installed app's own listing.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app store on the device handles the market link: nothing to open.
        }
    }
    private void shareApp(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // Subject and chooser title come from the app_name string; the shared text is the store
        // page for this package.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id="+context.getPackageName());
        context.startActivity(Intent.createChooser(sendIntent, "Share link to " + context.getResources().getString(R.string.app_name)));

    }
    private void openPrivacyPolicy(View view) {
        openWebPage(AppConstants.privacyUrl,"PRIVACY");
    }

    private void closeMenu(View view) {
        animateMenu(false);

    }

    public View getRootView(){
        return rootView;
    }
    /**
     * Both directions animate holderLayout's translationX over 500 ms between 0 and the parent
     * width; with a 1080 px parent, the show slides from 1080 to 0 and the hide from 0 to 1080.
     */
    public void animateMenu(boolean show){
        if (show){
            // The parent becomes visible before the slide so the holder is seen moving in.
            parentLayout.setVisibility(View.VISIBLE);
            holderLayout.setTranslationX(parentLayout.getWidth());
            holderLayout.animate().setDuration(500)
                    .translationX(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            parentLayout.setVisibility(View.VISIBLE);
                        }
                    }).start();
        }else{
            // Snaps the holder to fully open first, so a hide during an unfinished show still
            // slides the whole width.
            holderLayout.setTranslationX(0);
            holderLayout.animate().setDuration(500)
                    .translationX(parentLayout.getWidth())
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // Hiding waits for the slide to end so the holder stays visible while
                            // leaving; once gone, the parent stops taking taps.
                            parentLayout.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }
}
