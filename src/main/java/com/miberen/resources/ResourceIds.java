/*
 * Groups fixed integer resource IDs by kind, for ad views and animations, as public compile-time
 * constants.
 */
package com.miberen.resources;

public final class ResourceIds {

    /**
     * Resource-IDs for ad related views.
     */
    public static final class AdResourceIds {
        public static final int banner_gopro = 2131427375;
        public static final int adfree = 2131427373;
    }

    /**
     * Resource-IDs for animations.
     */
    public static final class AnimResourceIds {
        public static final int push_bottom_in = 2130771994;
        public static final int push_bottom_out = 2130771995;
    }
}
