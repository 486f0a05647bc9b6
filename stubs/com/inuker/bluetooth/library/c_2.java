/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: keeps the application context for the library
 * (this replacement's BluetoothClient uses the context that it is given).
 */
package com.inuker.bluetooth.library;

import android.content.Context;

public class c_2 {

    private static Context context;

    public static void a(Context context) {
        c_2.context = context.getApplicationContext();
    }
}
