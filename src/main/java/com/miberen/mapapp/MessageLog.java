/*
 * Accumulates error and warning texts, together with a source label, and renders them as one block
 * of text. The lists are created lazily, so null means nothing of that kind was recorded.
 */
package com.miberen.mapapp;

import java.util.ArrayList;

/**
 * Collects error and warning messages together with their source.
 */
public class MessageLog {
    private ArrayList<String> warnings;
    private ArrayList<String> errors;
    private String source;

	MessageLog() {}


	public void addWarning(String source, String s) {
		// Only the latest source is kept, overwriting any earlier one from either add method.
		this.source = source;
		if (warnings == null) {
			warnings = new ArrayList<String>();
		}
		warnings.add(s);
	}

	boolean hasWarnings() {
		// Also true when only errors exist, so it signals any recorded message.
		return warnings != null || errors != null;
	}

	public void addError(String source, String s) {
		this.source = source;
		if (errors == null) {
			errors = new ArrayList<String>();
		}
		errors.add(s);
	}

	boolean hasErrors() {
		return errors != null;
	}

    String getSource() {
		return this.source;
	}

    /**
     * Errors come first, then warnings, each on its own prefixed line; with nothing recorded the
     * result is an empty string.
     */
    String formatMessages() {
        StringBuilder sb = new StringBuilder();
        if (errors != null)
            for (String s : errors) {
                sb.append("Error: ");
                sb.append(s);
                sb.append("\n");
            }
        if (warnings != null)
            for (String s : warnings) {
                sb.append("Warning: ");
                sb.append(s);
                sb.append("\n");
            }
        return sb.toString();
    }
}
