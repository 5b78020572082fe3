/*
 * Holds label data for display, with a base getTitle that returns null. ResourceTitleProvider
 * overrides getTitle and resolves the string resource named by its TileCacheInfo.Annotation's
 * textRes. The other subclasses only carry data: NamedLabel a name, ValueLabel a value, TextLabel
 * a text and ListLabel an item array.
 */
package com.miberen.mapapp;

import android.content.Context;

/**
 * Super class for "title providers".
 */
public abstract class TitleProvider {

    protected TitleProvider() {
    }

    public static class NamedLabel extends TitleProvider {

        private final String name;

        public NamedLabel(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

    }

    /**
     * getTitle ignores the stored name and always reads cacheInfo.textRes. The one-argument
     * constructor leaves the name null.
     */
    public static class ResourceTitleProvider extends NamedLabel {

        private final TileCacheInfo.Annotation cacheInfo;

        public ResourceTitleProvider(TileCacheInfo.Annotation cacheInfo) {
            this(cacheInfo, null);
        }

        public ResourceTitleProvider(TileCacheInfo.Annotation cacheInfo, String title) {
            super(title);
            this.cacheInfo = cacheInfo;
        }

        @Override
        public String getTitle(final Context context) {
            return context.getString(cacheInfo.textRes);
        }
    }

    public static class ValueLabel extends TitleProvider {

        private final String value;

        public ValueLabel(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static class TextLabel extends TitleProvider {
        private String text;

        public String getText() {
            return text;
        }
    }

    public static class ListLabel extends TitleProvider {
        private String[] items;

        public String[] getItems() {
            return items;
        }
    }

    public static class ItemLabels extends TitleProvider {

        public String getLabel(int pos) {
            return null;
        }

        public String getDescription() {
            return null;
        }

        public String[] getLabels() {
            return null;
        }

        public String getHint() {
            return null;
        }
    }


    /**
     * Callers must expect null from any subclass that does not override this.
     */
    public String getTitle(final Context context) {
        return null;
    }
}
