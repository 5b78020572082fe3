/*
 * Declares no methods; nests FlagState, whose package-visible enabled flag starts false.
 */
package com.miberen.mapapp;

public interface Flagged {

	class FlagState {
		boolean enabled;
	}
}
