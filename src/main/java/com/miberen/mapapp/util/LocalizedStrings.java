package com.miberen.mapapp.util;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedStrings {

	private static ResourceBundle bundle;
	private static ArrayList<String> keyList;
	
	static {
		// If loading fails, the error is logged and bundle stays null, after which translate
		// returns every key unchanged.
		try {
			bundle = ResourceBundle.getBundle("com.miberen.mapapp.util.OSMi18n");
			keyList = new ArrayList<String>();

			Enumeration<String> en = bundle.getKeys();
			while(en.hasMoreElements())
				keyList.add(en.nextElement());
		} catch (Exception e) {
			AppLog.logException(e);
		}
	}
	
	/**
	 * Check a key, if there is a translation for it.
	 * <br><br>
	 * Keys are interpreted as lower-case and spaces are converted to underscores.
	 * Returns the key itself if there is no translation.
	 */
	public static final String translate(final String key) {
		if(key == null)
			return null;
		if(bundle == null)
			return key;
		try {
			return bundle.getString(normalizeKey(key));
		} catch (MissingResourceException mre) {
			// no translation, return the key
		}
		return key;
	}
	
	private static String normalizeKey(String key) {
		// Spaces become underscores before trim, so "Bus Stop " becomes "bus_stop_". Lower-casing
		// uses the default locale.
		return key.toLowerCase().replace(' ', '_').trim();
	}
	
}
