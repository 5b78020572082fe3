/*
 * Base for map overlays holding visible, enabled and label state; subclasses set visibility while
 * drawing.
 */
package com.miberen.mapapp;

public abstract class Overlay<T> {

    private boolean visible, enabled;
    private String label;

    public final void setVisible(boolean flag) {
        this.visible = flag;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getLabel() {
        return label;
    }

}
