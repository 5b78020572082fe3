package com.miberen.mapapp;

import com.miberen.mapapp.util.AppLog;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Lookup of translated names from the {@code CM} resource bundle.
 */
public class CM {
	
	/**
	 * Stays null if the bundle cannot be loaded. getName then returns every key unchanged instead
	 * of failing.
	 */
	private static ResourceBundle bundle = null;
	
	static {
		try {
			bundle = ResourceBundle.getBundle("com.miberen.mapapp.CM");
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	private CM() {
	}
	
	/**
	 * Get the name stored for <code>code</code> in the default language.
	 * 
	 * @param code
	 *            The lookup key
	 * @return The translated name, or the key itself if none is found
	 */
	public static final String getName(String code) {
		if (bundle != null) {
			try {
				return bundle.getString(code);
			} catch (MissingResourceException e) {
			}
		}
		return code;
	}

}
