package com.miberen.mapapp;

import android.content.Context;
import android.content.SharedPreferences;

import com.miberen.mapapp.util.AppLog;
import com.miberen.mapapp.util.PrefsHelper;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Stores a (small) timestamp cache encrypted in the app prefs.
 */
class PrefsTimestampCache {

    /**
     * Singleton instance.
     */
    private static PrefsTimestampCache instance;

    /**
     * Get the singleton instance.
     *
     * @param ctx The android context. Needed use the prefs.
     * @return The singleton instance.
     */
    static PrefsTimestampCache getInstance(Context ctx) throws Base64Util.Base64Exception, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Lazy and unsynchronized. If construction throws, instance stays null and the next call
        // tries again.
        if (instance == null) {
            instance = new PrefsTimestampCache(ctx);
        }
        return instance;
    }

    HashMap<String, Long> timestamps = new HashMap<String, Long>();
    private StringCipher crypto;
    private boolean saveSuspended;

    private PrefsTimestampCache(Context ctx) throws Base64Util.Base64Exception, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The cipher must exist before load, because load decrypts every stored key and value.
        crypto = CipherFactory.create(ctx);
        load(ctx);
    }

    /**
     * Save the timestamps.
     *
     * @param ctx The android context
     */
    private void save(Context ctx) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // With no entries nothing is written, so any values already in the prefs remain as they
        // are.
        if (timestamps == null || timestamps.isEmpty()) return;

        SharedPreferences prefs = ctx.getSharedPreferences("sfb.jse", 0);
        SharedPreferences.Editor e = prefs.edit();
        // The whole file is cleared and rewritten, so the prefs mirror the in-memory map,
        // including any removals.
        e.clear();
        Iterator<Entry<String, Long>> iter = timestamps.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, Long> entry = iter.next();
            // Both key and value are stored encrypted. The value is the timestamp written as a
            // decimal string before encryption.
            e.putString(crypto.encrypt(entry.getKey()), crypto.encrypt(Long.toString(entry.getValue())));
        }
        PrefsHelper.applyEditor(e);
    }

    /**
     * Load the timestamps.
     *
     * @param ctx The android context
     */
    private void load(Context ctx) throws Base64Util.Base64Exception, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SharedPreferences prefs = ctx.getSharedPreferences("sfb.jse", 0);
        Map<String, ?> all = prefs.getAll();
        Iterator<? extends Map.Entry<String, ?>> iter = all.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<String, ?> entry = iter.next();

            Object val = entry.getValue();
            // Only entries with a String value are read. Values of any other type are skipped.
            if ((val instanceof String)) {
                try {
                    String key = crypto.decrypt(entry.getKey());
                    long ts = Long.parseLong(crypto.decrypt((String) val));
                    timestamps.put(key, ts);
                } catch (NumberFormatException e) {
                    AppLog.logException(e);
                }
            }
        }
    }

    /**
     * Suspend the time stamp save operation. This can be used, if more changes are expected in the near future. Note: Remember to set this value back when
     * the time is right.
     */
    void suspendSave() {
        saveSuspended = true;
    }

    /**
     * Removes the entry for the given key.
     *
     * @param ctx The android context
     * @param key The key to remove.
     */
    void touch(Context ctx, String key) {
        // Removes the key rather than refreshing it, so isFresh returns false for it afterwards.
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(key);
        remove(ctx, keys);
    }

    /**
     * Touch all the elements given in the all parameter in one call.
     *
     * @param ctx The android context
     * @param all The keys to touch.
     */
    void touchAll(Context ctx, ArrayList<String> all) {
        // Every key in the batch gets the same timestamp.
        long now = System.currentTimeMillis();
        Iterator<String> iter = all.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            timestamps.put(key, now);
        }

        // While saving is suspended, changes stay in memory only, until flush is called.
        if (!saveSuspended) {
            try {
                save(ctx);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }

    /**
     * Check if the entry for test is fresh or not.
     *
     * @param test The key to check for freshness.
     * @return true if the entry for test is fresh.
     */
    boolean isFresh(String test) {
        // An unknown key is never fresh.
        if (timestamps.containsKey(test)) {
            long entryTs = timestamps.get(test);
            long now = System.currentTimeMillis();

            // 30 days in millis
            long thirtyDays = 30L * 24L * 60L * 60L * 1000L;
            // The boundary is inclusive. The L suffixes keep the product in long: 2,592,000,000
            // exceeds the int maximum of 2,147,483,647. A timestamp in the future gives a negative
            // difference and counts as fresh.
            return now - entryTs <= thirtyDays;
        }
        return false;
    }

    /**
     * Save the timestamps to the prefs and end a suspended save operation.
     *
     * @param ctx The android context
     */
    synchronized void flush(Context ctx) {
        try {
            save(ctx);
        } catch (Exception e) {
            AppLog.logException(e);
        }
        // Suspension ends even when the save failed and was only logged.
        saveSuspended = false;
    }

    /**
     * Remove the entries for the given keys.
     *
     * @param ctx The android context
     * @param keys The keys to remove.
     */
    void remove(Context ctx, ArrayList<String> keys) {
        Iterator<String> iter = keys.iterator();
        while (iter.hasNext()) {
            String key = iter.next();
            timestamps.remove(key);
        }

        if (!saveSuspended) {
            try {
                save(ctx);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }
    }
}
