package com.miberen.mapapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import com.miberen.mapapp.model.Item;
import com.miberen.mapapp.util.AppLog;

import java.util.ArrayList;

/**
 * Base adapter class for lists of model items, using the item IDs as stable row IDs.
 *
 */
class ModelListAdapter<T extends Item> extends ArrayAdapter<T> {

    /**
     * Kept for subclasses to inflate their row views.
     */
    final LayoutInflater inflater;
    /**
     * Stays null until setListener is called.
     */
    Callback listener;

    /**
     * Constructor.
     *
     * @param ctx      the context.
     * @param inflater the service to inflate the layout.
     */
    ModelListAdapter(Context ctx, LayoutInflater inflater) {
        //no layout resource is passed here
        super(ctx, -1);
        this.inflater = inflater;
    }

    /**
     * Constructor.
     *
     * @param ctx      the context.
     * @param inflater the service to inflate the layout.
     * @param objects  the items to show.
     */
    ModelListAdapter(Context ctx, LayoutInflater inflater, ArrayList<T> objects) {
        //no layout resource is passed here
        super(ctx, -1, objects);
        this.inflater = inflater;
    }

    /**
     * Finds the position of the item having the passed ID.
     *
     * @param id the ID of the item to search for.
     * @return the index of the item. {@code -1} if the row ID was not found.
     */
    int findPositionById(long id) {
        // Linear scan. With duplicate keys the first matching position wins.
        final int cnt = getCount();
        for (int i = 0; i < cnt; i++) {
            T item = getItem(i);
            if (item.key == id) return i;
        }
        return -1;
    }

    /**
     * Sets the listener of this adapter.
     *
     * @param listener the listener
     */
    void setListener(Callback listener) {
        this.listener = listener;
    }

    /**
     * Finds an item having the passed ID.
     *
     * @param id the item's ID.
     * @return the item or {@code null} if not found.
     */
    T findItemById(long id) {
        final int cnt = getCount();
        for (int i = 0; i < cnt; i++) {
            T item = getItem(i);
            if (item.key == id) return item;
        }
        return null;
    }

    /**
     * Uses the item key as the row ID. A null item or an out-of-range position yields -1, and the
     * exception is logged, not thrown.
     */
    @Override
    public long getItemId(int position) {
        try {
            T it = getItem(position);
            if (it != null) {
                return it.key;
            }
        } catch (IndexOutOfBoundsException e) {
            AppLog.logException(e);
        }
        return -1;
    }

    /**
     * Valid only while item keys are unique and never change for an item.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }
}
