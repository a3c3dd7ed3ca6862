// Stand-in for MMKV (native code): a persistent key-value store kept in the app's SharedPreferences
// file "mmkv". Doubles are stored losslessly as their long bits.
package com.tencent.mmkv;

import android.content.Context;
import android.content.SharedPreferences;

public class MMKV {

    private static MMKV sDefault;

    private final SharedPreferences preferences;

    private MMKV(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    /**
     * MMKV's own initialize returns its root directory and sets up native storage; this one
     * returns nothing and only opens the SharedPreferences file that every later defaultMMKV call
     * shares.
     */
    public static void initialize(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDefault = new MMKV(application.getSharedPreferences("mmkv", Context.MODE_PRIVATE));
    }

    public static MMKV defaultMMKV() {
        if (sDefault == null) {
            throw new IllegalStateException("MMKV.initialize(Context) has not been called");
        }
        return sDefault;
    }

    public boolean encode(String key, String value) {
        return preferences.edit().putString(key, value).commit();
    }

    public boolean encode(String key, boolean value) {
        return preferences.edit().putBoolean(key, value).commit();
    }

    public boolean encode(String key, int value) {
        return preferences.edit().putInt(key, value).commit();
    }

    public boolean encode(String key, double value) {
        return preferences.edit().putLong(key, Double.doubleToRawLongBits(value)).commit();
    }

    public String decodeString(String key) {
        return decodeString(key, null);
    }

    public String decodeString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean decodeBool(String key) {
        return preferences.getBoolean(key, false);
    }

    public int decodeInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    /** 0.0 when nothing is stored: the bits of 0L. */
    public double decodeDouble(String key) {
        return Double.longBitsToDouble(preferences.getLong(key, 0L));
    }

    public void remove(String key) {
        preferences.edit().remove(key).commit();
    }
}
