/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a characteristic: b() its properties,
 * c() its UUID.
 */
package com.inuker.bluetooth.library.k;

import java.util.UUID;

public class a_2 {

    private final UUID uuid;

    private final int properties;

    public a_2(UUID uuid, int properties) {
        this.uuid = uuid;
        this.properties = properties;
    }

    public int b() {
        return properties;
    }

    public UUID c() {
        return uuid;
    }

    @Override
    public String toString() {
        return uuid + "/" + properties;
    }
}
