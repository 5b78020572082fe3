/*
 * Holds a fixed set of element names and answers membership queries on it.
 */
package com.miberen.mapapp.whatsnew.markup;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * HTML element names that a message body may not open: they run scripts, embed other documents,
 * submit data or change the page itself.
 */
class HtmlTags {

    private static final Set<String> UNSAFE = new HashSet<>(Arrays.asList(
            "applet", "base", "basefont", "button", "embed", "form", "frame", "frameset", "iframe",
            "input", "link", "meta", "object", "script", "select", "style", "textarea", "title"));

    /**
     * @param name a lower-case element name
     * @return whether the element is unsafe
     */
    static boolean isUnsafeElement(String name) {
        // The lookup is exact and case-sensitive, so "Script" is not found and callers must
        // lower-case first; a null name gives false.
        return UNSAFE.contains(name);
    }
}
