/*
 * Static helpers shared by Message: one formats epoch milliseconds as day.month.year through a
 * shared formatter and Date, the other picks a translation from a JSON object keyed by language
 * code.
 */
package com.miberen.mapapp.whatsnew;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFormatter {

    private static SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    private static Date scratchDate = new Date();
    private static int lastIndex = -1;

    static String formatDate(long date) {
        scratchDate.setTime(date);
        return dateFormat.format(scratchDate);
    }


    /**
     * Returns the text for lang when that key exists; otherwise the "en" text; otherwise the last
     * value visited; null for an empty object. With lang "de" and keys {fr, en}, the en text is
     * returned.
     */
    static String localize(String lang, JSONObject translations) throws JSONException {
        String text = null;
        Iterator<String> iterator = translations.keys();
        String en = null;
        int index = 0;
        while (iterator.hasNext()) {
            String key = iterator.next();
            text = translations.getString(key);
            if (lang.equals(key)) {
                return text;
            }
            if ("en".equals(key)) {
                en = text;
            }
            index++;
        }

        return en != null ? en : text;
    }
}
