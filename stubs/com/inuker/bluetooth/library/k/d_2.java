/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a service: b() its UUID, a() its
 * characteristics.
 */
package com.inuker.bluetooth.library.k;

import java.util.List;
import java.util.UUID;

public class d_2 {

    private final UUID uuid;

    private final List<a_2> characters;

    public d_2(UUID uuid, List<a_2> characters) {
        this.uuid = uuid;
        this.characters = characters;
    }

    public UUID b() {
        return uuid;
    }

    public List<a_2> a() {
        return characters;
    }

    @Override
    public String toString() {
        return uuid + " " + characters;
    }
}
