/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the BluetoothDevice of an address.
 */
package com.inuker.bluetooth.library.n;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class b_2 {

    public static BluetoothDevice a(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getRemoteDevice(mac);
    }
}
