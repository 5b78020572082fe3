/*
 * Static helpers that build strings from resources, MessageFormat patterns and plain
 * concatenation.
 */
package com.miberen.mapapp;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;

import java.text.MessageFormat;

/**
 * Helper class to format all sort of things to strings.
 *
 */
public class StringFormatter {

    static final CharSequence getHtmlString(Context ctx, int resId, Object[] arguments) {
        // A null context gives an empty string; otherwise the resource is filled in as a
        // MessageFormat pattern and the result parsed as HTML.
        if (ctx == null) return "";

        String pattern = ctx.getString(resId).toString();
        String str = formatString(pattern, arguments);

        return Html.fromHtml(str);
    }

    public static final String getAppString(Context ctx, int resId) {
        // Reads through the application context; with no context a fixed error marker is returned
        // instead of throwing.
        if (ctx == null || ctx.getApplicationContext() == null) {
            return "err: frs!";
        }
        Resources res = ctx.getApplicationContext().getResources();
        return res.getString(resId);
    }

    /**
     * Concatenate the string retrieved via the resource id and the append elements.
     */
    public static final String concatResource(Context ctx, int resId, String... a) {
        StringBuilder sb = new StringBuilder(getAppString(ctx, resId));
        for (String s : a) {
            sb.append(s);
        }
        return sb.toString();
    }

    public static final String formatString(String formatString, Object[] arguments) {
        // MessageFormat rules apply: {0}-style placeholders, and single quotes mark quoted text,
        // so a lone apostrophe in a pattern does not appear in the output.
        return MessageFormat.format(formatString, arguments);
    }

    public static final String concatStrings(String s, String... a) {
        StringBuilder sb = new StringBuilder(s);
        for (String ss : a) {
            sb.append(ss);
        }
        return sb.toString();
    }

    /**
     * Concatenate all objects passed in params list.
     */
    public static final String joinObjects(Object... a) {
        StringBuilder sb = new StringBuilder();
        for (Object obj : a) {
            if (obj instanceof String) {
                sb.append(obj);
            } else {
                // Strings are appended directly and other objects through toString, so a null
                // element throws NullPointerException.
                sb.append(obj.toString());
            }
        }

        return sb.toString();
    }

    public static final String getFormattedString(Context ctx, int resId, Object... arguments) {
        String formatString = getAppString(ctx, resId);
        return formatString(formatString, arguments);
    }
}
