/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a log line each.
 */
package com.inuker.bluetooth.library.n;

import android.util.Log;

public class a_2 {

    private static final String TAG = "BluetoothLog";

    public static void a(String msg) {
        Log.i(TAG, msg);
    }

    public static void c(String msg) {
        Log.d(TAG, msg);
    }
}
