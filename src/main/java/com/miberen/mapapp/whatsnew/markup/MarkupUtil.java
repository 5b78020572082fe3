package com.miberen.mapapp.whatsnew.markup;

/**
 * Some static functions.
 */
class MarkupUtil {

    /**
     * Seeded from the clock, so each process start gives a different sequence.
     */
    private static int seed = (int) System.nanoTime();

    /**
     * Generates a pseudo random integer in the range [0..1023] with a simple linear congruential generator.
     * <p/>
     * The top 10 bits of the 32-bit seed are returned.
     */
    public static final int nextRandom() {
        final int multiplier = 1664525;
        final int addend = 1013904223;

        // Int overflow wraps modulo 2^32, which is the modulus this generator relies on.
        seed = multiplier * seed + addend;
        // The unsigned shift keeps the top 10 bits, giving 0..1023. The high bits are used because
        // the low bits of a power-of-two-modulus generator repeat with short periods.
        return seed >>> 22;
    }

    /**
     * Parse all whitespace from the givne index and returns the next index.
     *
     * @param text  The text to parse for. Must not be <code>null</code>.
     * @param index The current index.
     * @return The index of the next non-whitespace or <code>-1</code> on EOF.
     */
    public static final int skipWhitespace(final String text, int index) {
        // Only ' ' and '\n' are skipped; tabs and '\r' count as content.
        for (; index < text.length(); index++) {
            if (text.charAt(index) != ' ' && text.charAt(index) != '\n') {
                break;
            }
        }

        // An index already at or past the end also yields -1.
        return index >= text.length() ? -1 : index;
    }

    /**
     * Appends the next escaped char.
     *
     * @param buffer  The buffer to append to.
     * @param current The current char.
     * @param index   The current index.
     *
     * @return The next index of the next char to handle. This is <code>index + 1</code> if the char was escaped
     * (there for a 2 chars escape was found).
     */
    public static final int appendEscapedChar(final StringBuilder buffer, final char current, final int index) {
        // For an escapable char only the char itself is written and the backslash is dropped.
        // Returning index + 1 lets the caller's loop increment step over both chars, so "\*"
        // becomes "*".
        switch (current) {
            case '!':
            case '"':
            case '#':
            case '\'':
            case '(':
            case ')':
            case '*':
            case '+':
            case '-':
            case '.':
            case '<':
            case '>':
            case '[':
            case '\\':
            case ']':
            case '^':
            case '_':
            case '`':
            case '{':
            case '}':
                buffer.append(current);
                //we return now, because we eat the next char too.
                return index + 1;
            default:
                // For any other char only the backslash is written. The unchanged index makes the
                // caller handle the following char normally, so "\a" stays "\a".
                buffer.append('\\');
        }

        //we did not eat the next char, just return the unchanged index.
        return index;
    }

    /**
     * Parse an parenthesized token.
     *
     * @param buffer The buffer to append to.
     * @param text   The text to parse for.
     * @param start  The start index.
     * @return The next index or <code>-1</code> on EOF.
     */
    public static final int readParenthesizedToken(final StringBuilder buffer, final String text, int start) {
        // Depth starts at 1, so start must point just after the opening '('. The ')' that brings
        // depth to 0 ends the token, and so does a space at depth 1. The terminator is not
        // appended.
        int depth = 1;
        for (; start < text.length(); start++) {
            final char ch = text.charAt(start);

            // Escape pairs are resolved before depth counting, so "\)" never closes the token.
            if (ch == '\\' && start + 1 < text.length()) {
                start = appendEscapedChar(buffer, text.charAt(start + 1), start);
                continue;
            }


            boolean breakOut = false;
            switch (ch) {
                case '(':
                    depth++;
                    break;
                case ')':
                    depth--;
                    if (depth == 0) {
                        breakOut = true;
                    }
                    break;
                case ' ':
                    if (depth == 1) {
                        breakOut = true;
                    }
                    break;
                default:
                    //no-op here
                    break;
            }

            if (breakOut) {
                break;
            }

            buffer.append(ch);
        }

        // Running off the end without a terminator gives -1; otherwise the result is the
        // terminator's index.
        return start == text.length() ? -1 : start;
    }

    /**
     * Parse until the given next char.
     *
     * @param buffer        The buffer to append to.
     * @param text          The text to parse.
     * @param start         The statrt index.
     * @param charToSeekFor The char to seek for.
     * @return The next index or <code>-1</code> on EOF.
     */
    public static final int readUntilChar(final StringBuilder buffer, final String text, int start,
                                          char charToSeekFor) {
        for (; start < text.length(); start++) {
            final char ch = text.charAt(start);

            // A backslash as the last char is copied as-is, since no pair can follow it.
            if (ch == '\\' && start + 1 < text.length()) {
                start = appendEscapedChar(buffer, text.charAt(start + 1), start);
                continue;
            }

            if (ch == charToSeekFor) {
                break;
            }

            buffer.append(ch);
        }

        return start == text.length() ? -1 : start;
    }

    /**
     * Appends a tag.
     *
     * @param buffer   The buffer to append to.
     * @param text     The text to parse.
     * @param start    The start index.
     * @param escapeUnsafeTags If <code>true</code> the opening bracket of tags with an unsafe name is escaped.
     *
     * @return The index of the next char or -1 if an invalid tag was found.
     */
    public static final int appendTag(final StringBuilder buffer, final String text, int start, boolean escapeUnsafeTags) {
        // start must point at '<'. Any read past the end throws, and the catch turns that into -1.
        try {
            boolean closingTag = false;

            if (text.charAt(start + 1) == '/') {
                start = start + 2;
                closingTag = true;
            } else {
                // "<!" is copied and the index of '!' is returned, so the caller handles the rest
                // of the node.
                if (text.charAt(start + 1) == '!') {
                    //this tag is a special node, and we dont handle this here.
                    buffer.append("<!");
                    return start + 1;
                }

                start = start + 1;
            }

            if (escapeUnsafeTags) {
                // The name is collected separately so it can be checked before choosing "<" or
                // "&lt;". Only the check uses the trimmed, lowercased form; the name is appended
                // as written.
                final StringBuilder tagNameBuilder = new StringBuilder();
                start = appendUntilAnyCharQuoted(tagNameBuilder, text, start, ' ', '/', '>');
                if (start == -1) {
                    return -1;
                }

                final String tagName = tagNameBuilder.toString();
                final String cleanedTagName = tagName.trim().toLowerCase();
                if (HtmlTags.isUnsafeElement(cleanedTagName)) {
                    buffer.append("&lt;");
                } else {
                    buffer.append("<");
                }

                if (closingTag) {
                    buffer.append('/');
                }

                buffer.append(tagNameBuilder);
            } else {
                buffer.append('<');
                if (closingTag) {
                    buffer.append('/');
                }

                start = appendUntilAnyCharQuoted(buffer, text, start, ' ', '/', '>');
            }

            if (start != -1) {
                // Attributes are copied up to '/' or '>'. Quoted values are skipped, so a '>'
                // inside a quoted value does not end the tag. If this returns -1, the charAt below
                // throws and the catch yields -1.
                start = appendUntilAnyCharQuoted(buffer, text, start, '/', '>');
                char current = text.charAt(start);
                if (current == '/') {
                    // Self-closing tags are normalised, so "<br/>" becomes "<br />".
                    buffer.append(" /"); //add a blank before the ending slash.
                    start = start + 1;
                    //we eat all until we got the next '>'.
                    start = appendUntilAnyCharQuoted(buffer, text, start, '>');
                    if (start == -1) {
                        return -1;
                    }

                    current = text.charAt(start);
                }

                if (current == '>') {
                    buffer.append('>');
                    // Returns the index of '>', not the index after it; the caller's increment
                    // moves past it.
                    return start;
                } else {
                    return -1;
                }
            } else {
                return -1;
            }
        } catch (final StringIndexOutOfBoundsException e) {
            return -1;
        }
    }

    /**
     * Append text to the string builder until any char if found or EOF.
     *
     * @param buffer The buffer to append to.
     * @param text   The text to parse
     * @param start  The start index.
     * @param seek   The list of chars to seek for.
     * @return The index of the next char to handle or <code>-1</code> on EOF.
     */
    public static final int readUntilAnyChar(final StringBuilder buffer, final String text, int start, char... seek) {
        for (; start < text.length(); start++) {
            final char ch = text.charAt(start);

            // Same escape handling as readUntilChar, so an escaped seek char does not stop the
            // scan.
            if (ch == '\\' && start + 1 < text.length()) {
                start = appendEscapedChar(buffer, text.charAt(start + 1), start);
                continue;
            }

            boolean seekFound = false;
            int len = seek.length;
            for (int i = 0; i < len; i++) {
                if (ch == seek[i]) {

                    seekFound = true;
                    break;
                }
            }

            if (seekFound) {
                break;
            } else {
                buffer.append(ch);
            }
        }

        return start == text.length() ? -1 : start;
    }

    /**
     * Strips leading whitespace and code markers from the given line.
     * <p/>
     * Leading markup chars:
     * <ul>
     * <li><code>`</code></li>
     * <li><code>~</code></li>
     * </ul>
     *
     * @param line A line from a text body where the leading markup mentioned in the description will be stripped.
     * @return The stripped line.
     */
    public static final String stripLeadingMarkers(final String line) {
        // Whitespace, '`' and '~' are skipped in any mix. The remainder is trimmed, so trailing
        // whitespace goes too.
        for (int i = 0; i < line.length(); i++) {
            final char c = line.charAt(i);
            if (!(Character.isWhitespace(c) || c == '`' || c == '~')) {
                return line.substring(i).trim();
            }
        }
        // An empty line, or one made only of markers and whitespace, gives "".
        return "";
    }

    /**
     * Append an numerical xml entity to the string builder.
     *
     * @param buffer The buffer to append to.
     * @param tc     The char to append.
     */
    public static final void appendNumericEntity(final StringBuilder buffer, char tc) {
        buffer.append("&#");
        // Decimal code of the UTF-16 unit; '@' gives "&#64;". A surrogate pair becomes two
        // separate entities.
        buffer.append((int) tc);
        buffer.append(';');
    }

    /**
     * Append the tag name.
     *
     * @param buffer The buffer to append to.
     * @param tag    The tag.
     */
    public static final void appendTagName(final StringBuilder buffer, final String tag) {
        // Index 0 is always skipped, and a '/' at index 1 is skipped too; "</b>" appends "b".
        int start = 1;
        if (tag.charAt(1) == '/') {
            start = 2;
        }

        // The tag must contain a char that is not a letter or digit after the name. Otherwise
        // charAt runs past the end and throws.
        for (int i = start; Character.isLetterOrDigit(tag.charAt(i)); i++) {
            buffer.append(tag.charAt(i));
        }
    }

    /**
     * Appends all xml escapes chars from start to end.
     *
     * @param buffer The buffer to append the escaped contents to.
     * @param text   The text to escape.
     * @param start  The start index.
     * @param end    The end index.
     */
    public static final void appendXmlEscaped(final StringBuilder buffer, final String text, final int start, final int end) {
        // end is exclusive. Quotes are left as they are, so this output is meant for element text;
        // attribute values go through appendAttributeEscaped.
        for (int i = start; i < end; i++) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                default:
                    buffer.append(ch);
            }
        }
    }

    /**
     * Appends everything from bracketed starts (after the open bracket) splitting lines and filtering everything to the
     * end bracket.
     *
     * @param sb    The buffer to append to.
     * @param text  The text to parse.
     * @param start The start index of the opening parantheses.
     * @return The index of the closing bracket <code>]</code> or <code>-1</code> on EOF.
     */
    public static final int appendBracketed(final StringBuilder sb, final String text, int start) {
        // Depth starts at 1, so start must be the index just after '['. Nested brackets are kept,
        // and only the matching ']' ends the scan. Backslashes get no special handling here.
        int depth = 1;
        for (; start < text.length(); start++) {
            final char ch = text.charAt(start);

            boolean breakOut = false;
            switch (ch) {
                case '[':
                    depth++;
                    sb.append(ch);
                    break;
                case ']':
                    depth--;
                    if (depth == 0) {
                        breakOut = true;
                        break;
                    }
                    sb.append(ch);
                    break;
                case '\n':
                    // Line breaks become single spaces, so the bracketed text ends up on one line.
                    sb.append(' ');
                    break;
                default:
                    sb.append(ch);
            }

            if (breakOut) {
                break;
            }
        }

        return start == text.length() ? -1 : start;
    }

    /**
     * Append to the buffer until the seeked char is reached.
     *
     * @param buffer The buffer to append to.
     * @param text   The text to parse.
     * @param start  The statt index.
     * @param seek   The char to seek for.
     * @return The next index or <code>-1</code> if <code>seek</code> was not found.
     */
    public static final int appendUntilChar(final StringBuilder buffer, final String text, int start, char seek) {
        // Unlike readUntilChar, no escape handling: a backslash is copied and cannot hide seek.
        for (; start < text.length(); start++) {
            final char ch = text.charAt(start);
            if (ch == seek) {
                break;
            }

            buffer.append(ch);
        }

        return start == text.length() ? -1 : start;
    }

    /**
     * Append to the buffer until any char is reached, but ignore everything inside quotes.
     *
     * @param buffer The buffer to append to.
     * @param text   The text to parse.
     * @param start  The statt index.
     * @param seek   The char to seek for.
     * @return The next index or <code>-1</code> if <code>seek</code> was not found.
     */
    public static final int appendUntilAnyCharQuoted(final StringBuilder buffer, final String text, int start, char... seek) {
        // The quote char that opened a quoted run is the one that closes it.
        char openingQuote = '\0';
        boolean insideQuotes = false;

        while (start < text.length()) {
            final char ch = text.charAt(start);

            if (insideQuotes) {
                // Inside quotes a backslash and the char after it are copied verbatim, so an
                // escaped quote does not close the run.
                if (ch == '\\') {
                    buffer.append(ch);
                    start++;
                    if (start < text.length()) {
                        buffer.append(text.charAt(start));
                        start++;
                    }
                    continue;
                } else if (ch == openingQuote) {
                    buffer.append(ch);
                    // The closing quote is consumed here so the switch below cannot reopen quotes
                    // on it.
                    start++; //advance one, because we processed the char already
                    insideQuotes = false;
                    continue;
                }
            }

            switch (ch) {
                case '\'':
                case '"':
                    openingQuote = ch;
                    insideQuotes = true;
                    break;
                default:
                    //no-op here
                    break;
            }

            // Seek chars are only matched outside quotes; inside quotes they are copied.
            if (!insideQuotes) {
                boolean breakOut = false;

                for (char c : seek) {
                    if (ch == c) {
                        breakOut = true;
                        break;
                    }
                }

                if (breakOut) {
                    break;
                }
            }
            buffer.append(ch);
            start++;
        }

        // -1 also when the text ends inside an open quote.
        return start == text.length() ? -1 : start;
    }

    /**
     * Append an hexadecimal xml entitiy to the string builder.
     *
     * @param buffer The buffer to append to.
     * @param c      The char to append.
     */
    public static final void appendHexEntity(final StringBuilder buffer, char c) {
        buffer.append("&#x");
        // Lowercase hex without padding; '@' gives "&#x40;".
        buffer.append(Integer.toHexString(c));
        buffer.append(';');
    }

    /**
     * Appends the attribute escaped text from start to end.
     *
     * @param buffer The buffer to append the escaped contents to.
     * @param text   The text to escape.
     * @param start  The start index.
     * @param end    The end index.
     */
    public static final void appendAttributeEscaped(final StringBuilder buffer, final String text, final int start, final int end) {
        for (int i = start; i < end; i++) {
            final char ch = text.charAt(i);
            switch (ch) {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                // Quotes are escaped too, so the output can go inside either single- or
                // double-quoted attribute values.
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&apos;");
                    break;
                default:
                    buffer.append(ch);
            }

        }
    }

    /**
     * Appens the randomly escaped (hex or numeric entity) text from start to end.
     *
     * @param buffer The buffer to append the escaped contents to.
     * @param text   The text to escape.
     * @param start  The start index.
     * @param end    The end index.
     */
    public static final void appendRandomlyEscaped(final StringBuilder buffer, final String text, final int start, final int end) {
        for (int i = start; i < end; i++) {
            // A random number is drawn for every char, whether or not it is used.
            final int rnd = nextRandom();
            final char ch = text.charAt(i);

            switch (ch) {
                case '<':
                case '>':
                case '&':
                case '@':
                case '\'':
                case '"':
                    // These chars never appear literally in the output. About half become decimal
                    // entities (0..511) and half hex entities (512..1023).
                    if (rnd < 512) {
                        appendNumericEntity(buffer, ch);
                    } else {
                        appendHexEntity(buffer, ch);
                    }
                    break;
                default:
                    // Other chars stay literal for 0..31 (about 3%), become decimal for 32..519
                    // (about 48%), and hex for 520..1023 (about 49%).
                    if (rnd < 32) {
                        buffer.append(ch);
                    } else if (rnd < 520) {
                        appendNumericEntity(buffer, ch);
                    } else {
                        appendHexEntity(buffer, ch);
                    }
                    break;
            }
        }
    }
}
