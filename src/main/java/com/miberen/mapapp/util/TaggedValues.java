package com.miberen.mapapp.util;

import java.util.ArrayList;

/**
 * Holder for lists of tags with values.
 */
public class TaggedValues {
    /**
     * A tagged item consisting of a label and the value, that may either be a single object
     * or a list of objects.
     */
    public static class TaggedItem {
        /**
         * Type reflecting that the item contains a single object.
         */
        public static int TYPE_SINGLE = 0;
        /**
         * Type reflecting that the item contains an {@link ArrayList} of values.
         */
        public static int TYPE_MULTIPLE = 1;

        /**
         * The label/tag.
         */
        public String label;

        /**
         * Defaults to 0, which equals TYPE_SINGLE.
         */
        private int type;
        /**
         * Null until it is set.
         */
        private ArrayList<Object> items;

        /**
         * Returns the type.
         *
         * @return either {@link TaggedItem#TYPE_SINGLE} or {@link TaggedItem#TYPE_MULTIPLE}.
         */
        public int getType() {
            return type;
        }

        /**
         * Get the objects,
         *
         * @return the item list or null if that was not set at all.
         */
        public ArrayList<Object> getItems() {
            return items;
        }
    }

}
