/*
 * Adds two thin setters to an ImageButton. North-up mode maps to the selected state, which a
 * state-list drawable can show, and the heading sets the view's rotation in degrees, which turns
 * the whole button.
 */
package com.miberen.mapapp.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The map's compass button: its image turns with the map heading, and it is shown selected while
 * the map is kept north up.
 */
public class NorthUpButton extends ImageButton {

    public NorthUpButton(Context context) {
        this(context, null);
    }

    public NorthUpButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNorthUpMode(boolean northUp) {
        setSelected(northUp);
    }

    public void setHeading(float heading) {
        setRotation(heading);
    }
}
