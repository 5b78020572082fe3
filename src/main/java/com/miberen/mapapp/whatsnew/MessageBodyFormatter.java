/*
 * Converts the markup to HTML with txtmark's DEFAULT_SAFE configuration, then turns that HTML into
 * spanned text with Html.fromHtml.
 */
package com.miberen.mapapp.whatsnew;

import android.text.Html;

import com.github.rjeschke.txtmark.Configuration;
import com.github.rjeschke.txtmark.Processor;

/**
 * Turns a message body (txtmark markup) into styled text for a TextView, as the detail view
 * renders it for its WebView.
 */
class MessageBodyFormatter {

    static CharSequence format(String body) {
        return Html.fromHtml(Processor.process(body, Configuration.DEFAULT_SAFE));
    }
}
