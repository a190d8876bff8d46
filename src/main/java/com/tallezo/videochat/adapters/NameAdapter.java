/*
 * Lists names with an optional lock overlay per row and reports taps, with name, position and lock
 * state, to a TrackCallback. allNames keeps the full set and shownNames the rows on screen. The
 * filter keeps names that start with the query, ignoring case, and swaps shownNames through
 * DiffUtil so only changed rows update. A row is unlocked when it is the NONE entry at position 0,
 * when the myName preferences count totalUnlocked above 3, or when that name's own boolean there
 * is true.
 */
package com.tallezo.videochat.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.DiffUtil;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.callbacks.ListDiffCallback;
import com.tallezo.videochat.callbacks.TrackCallback;

import java.util.ArrayList;

public class NameAdapter extends RecyclerView.Adapter<NameAdapter.NameViewHolder> implements Filterable {
    private Context context;
    private ArrayList<String> allNames;
    private ArrayList<String> shownNames = new ArrayList<>();
    /**
     * Latest filter result, adopted as shownNames in publishResults.
     */
    private ArrayList<String> matchedNames = new ArrayList<>();
    private TrackCallback listener;
    private SharedPreferences prefs;

    public NameAdapter(Context context, ArrayList<String> names, int fragmentId, TrackCallback listener){
        this.context = context;
        this.allNames = names;
        // Both fields start as the same list object, so the first filter is diffed against the
        // full set.
        this.shownNames = names;
        this.listener = listener;
        prefs = context.getSharedPreferences("myName",Context.MODE_PRIVATE);
    }
    @Override
    public void onBindViewHolder(NameViewHolder holder, int position) {
        holder.nameText.setText(shownNames.get(position));
        holder.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Lock state comes from the overlay's visibility at tap time, so it matches what
                // the row shows.
                listener.onNameClicked(shownNames.get(position),position,holder.lockLayout.getVisibility()==View.VISIBLE);
            }
        });
        // NONE is special only at position 0; a NONE name elsewhere gets the ordinary tint and
        // lock rules.
        if (position == 0 && holder.nameText.getText().equals("NONE")){
            holder.nameText.getBackground().setTint(Color.parseColor("#A0000000"));
        }else{
            holder.nameText.getBackground().setTint(Color.parseColor("#30000000"));
        }
        if (position == 0 && holder.nameText.getText().equals("NONE")){
            holder.lockLayout.setVisibility(View.GONE);
        }else if (prefs.getInt("totalUnlocked",0) > 3){
            holder.lockLayout.setVisibility(View.GONE);
        }else if (prefs.getBoolean(shownNames.get(position),false)){
            holder.lockLayout.setVisibility(View.GONE);

        }else{
            holder.lockLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public NameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.name_single_adapter_item, parent,false);
        return new NameViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return shownNames.size();
    }

    /**
     * Rebinds every row, so lock states read from the preferences again.
     */
    public void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                // performFiltering runs on the Filter's worker thread, so the empty-query refresh
                // is posted to the UI thread, which needs context to be an Activity.
                String charString = charSequence.toString();
                if (charString.isEmpty()) {

                    // An empty query restores the full list object itself, not a copy.
                    matchedNames = allNames;
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NameAdapter.this.notifyDataSetChanged();
                        }
                    });
                } else {
                    ArrayList<String> filteredList = new ArrayList<>();
                    for (String name : allNames) {
                        // Example: the query al matches Alpha and ALPINE but not Pal.
                        if (name.toLowerCase().startsWith(charString.toLowerCase())) {
                            filteredList.add(name);
                        }
                    }
                    matchedNames = filteredList;
                }

                FilterResults filterResults = new FilterResults();
                filterResults.values = matchedNames;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // publishResults runs on the main thread, so the list swap and the diff's row
                // notifications happen together.
                ArrayList<String> oldNames = shownNames;
                shownNames = (ArrayList<String>) filterResults.values;
                DiffUtil.calculateDiff(new ListDiffCallback(shownNames,oldNames)).dispatchUpdatesTo(NameAdapter.this);
            }
        };
    }
    public class NameViewHolder extends RecyclerView.ViewHolder{
        public TextView nameText;
        public RelativeLayout itemLayout;
        public RelativeLayout lockLayout;

        public NameViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textViewName);
            itemLayout = itemView.findViewById(R.id.relativeLayoutParent);
            lockLayout = itemView.findViewById(R.id.relativeLayoutLock);

        }
    }

}
