/*
 * Keeps a running count of Buy presses in the manager's Prefser store; log reads the count, adds
 * one and writes it back.
 */
package com.drarivia.app.classes;

import android.util.Log;

import com.github.pwittchen.prefser.library.Prefser;

/**
 * Counts presses of the Buy button in the app's preferences.
 */
public class Clicks {
    private static final String BUY_CLICKS = "BUY_CLICKS";

    public static void log() {
        Prefser prefs = DrariViaManager.getInstance().drariViaPrefs;
        // On the first press no value is stored, so the default 0 gives 1.
        int clicks = prefs.get(BUY_CLICKS, Integer.class, 0) + 1;
        prefs.put(BUY_CLICKS, clicks);
        Log.d("Clicks", "buy clicks: " + clicks);
    }

    private Clicks() {
    }
}
