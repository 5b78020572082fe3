/*
 * Extends the plugin contract for marker overlays: a provider describes itself, builds an input
 * view wired to the caller's text watcher and editor-action listener, formats a latitude/longitude
 * pair as text, and parses user input back, reporting success as a boolean and writing values into
 * the caller's array.
 */
package com.miberen.mapapp.provider.ui;

import android.content.Context;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miberen.mapapp.provider.ProviderPlugin;

public interface MarkerOverlayProvider extends ProviderPlugin {

    void setCallback(MarkerOverlayProvider.Callback callback);
    
    public interface Callback {
    }
    
    public enum OverlayType {
        MarkerOverlay,
    }

    public String getDescription(Context context);
    
    public View createView(LayoutInflater inflater, ViewGroup root,
            TextWatcher textWatcher, TextView.OnEditorActionListener editorActionListener);
    
    public String formatPosition(double latitude, double longitude);
    
    public boolean parseInput(String input, double[] outPut);

    public boolean isReady();

    /**
     * Whether formatting a position needs the network (the map screen then asks only when online).
     */
    boolean requiresNetwork();
}
