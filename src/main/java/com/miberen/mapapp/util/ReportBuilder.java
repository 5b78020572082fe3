/*
 * Accumulates report text in one StringBuilder; header, add and indented each append whole lines
 * ending in '\n', and toString returns everything appended so far.
 */
package com.miberen.mapapp.util;

/**
 * Builds a plain text report line by line.
 */
public class ReportBuilder {

    private final StringBuilder sb = new StringBuilder();

    /** The title, underlined. */
    public void header(String title) {
        sb.append(title).append('\n');
        // One '=' per character of the title, so "Trips" gets five.
        for (int i = 0; i < title.length(); i++) {
            sb.append('=');
        }
        sb.append('\n');
    }

    public void add(CharSequence line) {
        sb.append(line).append('\n');
    }

    /** The line after the given number of spaces. */
    public void indented(CharSequence line, int spaces) {
        for (int i = 0; i < spaces; i++) {
            sb.append(' ');
        }
        add(line);
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
