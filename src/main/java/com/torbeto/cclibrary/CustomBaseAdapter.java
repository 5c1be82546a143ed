/*
 * Base list adapter that keeps items in an ArrayList subtype and takes count, item and id from it.
 * Subclasses provide getRealCount and the views, and can read the stored last-tapped position and
 * author/title emphasis.
 */
package com.torbeto.cclibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * setData must be called before the list asks for the count, since getCount dereferences items.
 */
public abstract class CustomBaseAdapter<T extends ArrayList<?>> extends BaseAdapter {
    public static enum Emphasis {AUTHOR, TITLE};

    protected Context context;
    protected T items;
    protected LayoutInflater inflater;
    protected int lastPositionTapped;
    protected Emphasis emphasis;

    public CustomBaseAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Replaces the list reference and tells attached views to refresh.
     */
    public void setData(T items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Kept separate from getCount, which reports the number of items in the list.
     */
    abstract public int getRealCount();

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public int getLastPositionTapped() {
        return lastPositionTapped;
    }

    public void setLastPositionTapped(int lastPositionTapped) {
        this.lastPositionTapped = lastPositionTapped;
    }

    public void setEmphasis(Emphasis emphasis) {
        this.emphasis = emphasis;
    }

}
