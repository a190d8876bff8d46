package com.tallezo.videochat.callbacks;

import androidx.recyclerview.widget.f;

import java.util.List;

/**
 * The constructor takes the new list first and the old list second, so callers must not swap them.
 */
public class ListDiffCallback extends f.b_2 {
    List<String> newItems;
    List<String> oldItems;
    public ListDiffCallback(List<String> newItems, List<String> oldItems) {
        this.newItems = newItems;
        this.oldItems = oldItems;
    }
    @Override
    public boolean a(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition).equals(newItems.get(newItemPosition));
    }

    @Override
    public boolean b(int oldItemPosition, int newItemPosition) {
        return oldItems.get(oldItemPosition) == newItems.get(newItemPosition);
    }

    @Override
    public Object c(int oldItemPosition, int newItemPosition) {
        return super.c(oldItemPosition, newItemPosition);
    }

    @Override
    public int d() {
        // Sized from the new list, while e reports the old list.
        return newItems.size();
    }

    @Override
    public int e() {
        return oldItems.size();
    }
}
