package com.tallezo.videochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.callfromsantamessagesvideophone.R;

import java.util.ArrayList;

/**
 * One page per string in items, and each page shows its string.
 */
public class IntroPagerAdapter extends androidx.viewpager.widget.PagerAdapter {
    private TextView descText;
    private ArrayList<String> items;
    private LayoutInflater inflater;
    private Context context;
    public IntroPagerAdapter(Context context, ArrayList<String> items){
        this.context = context;
        this.items = items;
    }
    /**
     * descText always points to the page created last, so it is used only right after instantiateItem inflates
     * that page.
     */
    private void bindViews(View view){
        descText = view.findViewById(R.id.textViewDesc);
    }
    private void bindDescription(int position){
        descText.setText(items.get(position));
    }
    /**
     * Removes the page view that instantiateItem added. This works because instantiateItem returns the view itself as the page
     * object.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The page object and its view are the same instance, as returned by instantiateItem.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.introduce_view_page, container,
                false);
        bindViews(itemView);
        bindDescription(position);
        container.addView(itemView);
        return itemView;
    }
}
