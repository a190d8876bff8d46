/*
 * Builds a two-page intro pager from the tutorial_view layout, with page texts built in code and
 * handed to IntroPagerAdapter. The Next button moves forward one page. Pressed on the last page,
 * it sends two local broadcasts: a request to replace the current fragment with HomeFragment and a
 * request to show the startup ad. Selecting a page switches the close button's text between SKIP
 * and CLOSE and hides Next on the last page. Callers take the root view from getView and wire up
 * closeButton themselves, since no click handler is set on it here.
 */
package com.tallezo.videochat.Helpers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.adapters.IntroPagerAdapter;
import com.tallezo.videochat.fragments.HomeFragment;

import java.util.ArrayList;

public class TutorialView {

    private View rootView;
    private ViewPager pager;
    /**
     * Public so the owner can attach the close or skip handling; its text is updated here on page
     * changes.
     */
    public TextView closeButton;
    private TextView nextButton;

    private IntroPagerAdapter adapter;
    private ArrayList<String> pageTexts = new ArrayList<>();
    /**
     * Fades a tapped button from full to half opacity over 250 ms, as set in the constructor.
     */
    private AlphaAnimation clickAnimation = new AlphaAnimation(1.0f, 0.5f);
    private Context context;

    public TutorialView(final Context context, LayoutInflater inflater, ViewGroup container, int resId) {

        this.context = context;
        // Inflated without attaching (false), so the caller adds getView() to a parent itself.
        this.rootView = inflater.inflate(R.layout.tutorial_view, container, false);
        clickAnimation.setDuration(250);
        // Pages must be filled before bindViews, since the adapter is built over pageTexts there.
        populatePages();
        bindViews(rootView);
    }

    private void bindViews(View view) {
        this.pager = view.findViewById(R.id.viewPagerTutorial);
        this.closeButton = view.findViewById(R.id.textViewClose);
        this.nextButton = view.findViewById(R.id.textViewNext);

        adapter = new IntroPagerAdapter(context, pageTexts);
        pager.setAdapter(adapter);

        pager.setPageTransformer(false, new ViewPager.PageTransformer() {
            @Override
            public void transformPage(View page, float position) {

            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // On the position equal to adapter.getCount() - 1, the Next button hides and the close
                // button reads CLOSE; every other position shows Next and SKIP.
                if (position == adapter.getCount() - 1) {
                    nextButton.setVisibility(View.GONE);
                    closeButton.setText("CLOSE");
                }
                else {
                    nextButton.setVisibility(View.VISIBLE);
                    closeButton.setText("SKIP");
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.startAnimation(clickAnimation);
                // With two pages, a current item of 1 or more triggers the broadcasts; the
                // setCurrentItem past the last page that follows still runs, and ViewPager clamps
                // it to the last page.
                if (pager.getCurrentItem() >= pageTexts.size() - 1) {

                    Intent videoIntent = new Intent(AppConstants.fragmentChangeAction);
                    videoIntent.putExtra(AppConstants.methodExtra, AppConstants.changeValue);
                    videoIntent.putExtra(AppConstants.fragmentNameExtra,
                            HomeFragment.class.getName());
                    videoIntent.putExtra(AppConstants.shouldReplaceExtra, true);
                    // The fragment change and the ad request go out as two separate local
                    // broadcasts, so only receivers registered for those actions in this process
                    // get them.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(videoIntent);

                    Intent adsIntent = new Intent(AppConstants.showAdsAction);
                    adsIntent.putExtra(AppConstants.whichAdExtra, AppConstants.startUpExtra);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(adsIntent);
                }
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
            }
        });
    }

    private void populatePages() {
        // Without a context the welcome text leaves out the app name.
        if (context != null) {
            pageTexts.add("Welcome to " + context.getResources()
                    .getString(R.string.app_name) + " Simulated Call. This game has been developed" +
                    " only for fun purpose's and has no intention to hurt the user feelings, and " +
                    "should be used only for fun.");
        } else {
            pageTexts.add("Welcome to Simulated Call. This game has been developed" +
                    " only for fun purpose's and has no intention to hurt the user feelings, and " +
                    "should be used only for fun.");
        }
        pageTexts.add("Video and audio calls are pre-recorded by professional actor. \n All rights reserved by Sample Studio." );
    }

    public View getView() { return rootView; }
}
