/*
 * Shows ActionDataModel entries as tappable names; a tap passes that entry's url to the
 * StringCallback's onActionChosen. The adapter keeps the caller's list object, so later changes to
 * it appear only after a notify call.
 */
package com.tallezo.videochat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callfromsantamessagesvideophone.R;
import com.tallezo.videochat.Helpers.Models.ActionDataModel;
import com.tallezo.videochat.callbacks.StringCallback;

import java.util.ArrayList;

public class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {
    private ArrayList<ActionDataModel> actions;
    private StringCallback listener;

    public ActionAdapter(Context context, ArrayList<ActionDataModel> actions, StringCallback listener){
        this.actions = actions;
        this.listener = listener;
    }
    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        holder.nameText.setText(actions.get(position).name);
        // The click listener captures the position from this bind; each rebind of a recycled
        // holder replaces it.
        holder.nameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onActionChosen(actions.get(position).url);
            }
        });
    }

    @Override
    public ActionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_action_adapter_view, parent,false);
        return new ActionViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // The row count follows the shared list directly, so the list must not be null.
        return actions.size();
    }

    public class ActionViewHolder extends RecyclerView.ViewHolder{
        TextView nameText;
        public ActionViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.textViewAction);
        }
    }
}
