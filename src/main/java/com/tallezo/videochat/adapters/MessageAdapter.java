/*
 * Shows a chat transcript where position alone decides the speaker: odd indices render as sent and
 * even ones as received, by toggling two sub-layouts in one row layout. Received text has each $$$
 * replaced by the name saved in the Name preferences, or Unknown. The adapter works on the
 * caller's list, so appends need a notify call and clear() empties that same list.
 */
package com.tallezo.videochat.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.callfromsantamessagesvideophone.R;

import java.util.ArrayList;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {
    ArrayList<String> messages = new ArrayList<>();
    /**
     * userName and currentMessage live on the adapter, not on each holder, so every received bind
     * overwrites them.
     */
    String userName = "Unknown";
    String currentMessage ="";
    SharedPreferences prefs;
    Context context;
    public MessageAdapter(ArrayList<String> messages, Context context) {
        this.messages = messages;
        this.context = context;
    }

    public void clear(){
        // The size is read before clearing because the list is empty afterward. notifyItemRangeRemoved is called even
        // when mSize is 0.
        int mSize = messages.size();
        if (messages.size() > 0)
            messages.clear();
        notifyItemRangeRemoved(0, mSize);
    }
    @Override
    public int getItemCount() {
        return messages.size();
    }


    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        // Example: index 0 is received, 1 sent, 2 received; inserting one item at the front flips
        // the side of every later row.
        if (position% 2 ==1){
            holder.bindSent(messages.get(position));
        }else{
            holder.bindReceived(messages.get(position));
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recycler_adapter, parent, false);
        return new MessageViewHolder(view);
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder{
        public TextView sentText,messageText;
        public LinearLayout sentLayout;
        public LinearLayout receivedLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            TextView nameText = itemView.findViewById(R.id.textViewName);
            messageText = itemView.findViewById(R.id.textViewMessage);
            sentText = itemView.findViewById(R.id.textViewMessageSent);
            sentLayout = itemView.findViewById(R.id.linearSent);
            receivedLayout = itemView.findViewById(R.id.linearReceived);
        }
        private void loadUserName(){
            // The preference is read on every such bind, so a newly saved name shows on the next
            // rebind.
            prefs = context.getSharedPreferences("Name",Context.MODE_PRIVATE);
            userName = prefs.getString("Name","Unknown");
        }
        public void bindSent(String message){
            // Both sub-layouts are set each time because a recycled row may last have shown the
            // other side.
            receivedLayout.setVisibility(View.GONE);
            sentLayout.setVisibility(View.VISIBLE);
            sentText.setText(message);
        }
        public void bindReceived(String message){
            currentMessage = message;
            if (message.contains("$$$")){
                loadUserName();
                // With the stored name Player, "Hi $$$!" becomes "Hi Player!".
                currentMessage = message.replace("$$$", userName);
            }
            receivedLayout.setVisibility(View.VISIBLE);
            sentLayout.setVisibility(View.GONE);
            messageText.setText(currentMessage);
        }

    }

}
