/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a device's services (its GATT profile).
 */
package com.inuker.bluetooth.library.k;

import java.util.List;

public class c_2 {

    private final List<d_2> services;

    public c_2(List<d_2> services) {
        this.services = services;
    }

    public List<d_2> a() {
        return services;
    }

    @Override
    public String toString() {
        return services.toString();
    }
}
