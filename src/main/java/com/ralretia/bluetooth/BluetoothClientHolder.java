/*
 * Lazily creates one BluetoothClient bound to the application instance and returns that same
 * object to every later caller of getClient.
 */
package com.ralretia.bluetooth;

import com.ralretia.EvseApplication;

import com.inuker.bluetooth.library.BluetoothClient;

/**
 * 持有 BluetoothClient 单例，避免多处创建多个实例
 */
public class BluetoothClientHolder {

    private static BluetoothClient client;

    public static BluetoothClient getClient() {
        if (client == null) {
            // The second null check inside the class lock stops two threads that both saw null
            // from each creating a client.
            synchronized (BluetoothClientHolder.class) {
                if (client == null) {
                    client = new BluetoothClient(EvseApplication.getInstance());
                }
            }
        }
        return client;
    }
}
