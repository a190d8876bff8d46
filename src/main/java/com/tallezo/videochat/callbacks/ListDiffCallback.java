/*
 * Lets DiffUtil compare two lists of strings. Two rows count as the same item, and as unchanged,
 * exactly when their strings are equal. Because contents match whenever items match, no row is
 * ever reported as changed, only inserted, removed or moved.
 */
package com.tallezo.videochat.callbacks;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

public class ListDiffCallback extends DiffUtil.Callback {
    List<String> newItems;
    List<String> oldItems;
    /**
     * Takes the new list first and the old list second; swapping them reverses the computed
     * inserts and removes.
     */
    public ListDiffCallback(List<String> newItems, List<String> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }
    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        return super.getChangePayload(oldItemPosition, newItemPosition);
    }

    @Override
    public int getNewListSize() {
        // Sized from the new list, while getOldListSize reports the old list.
        return newItems.size();
    }

    @Override
    public int getOldListSize() {
        return oldItems.size();
    }
}
