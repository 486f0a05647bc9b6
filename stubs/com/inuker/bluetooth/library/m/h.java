/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a device that a search found: a() its
 * address, b() its name, never null.
 */
package com.inuker.bluetooth.library.m;

public class h {

    private final String address;

    private final String name;

    public h(String address, String name) {
        this.address = address;
        this.name = name == null ? "" : name;
    }

    public String a() {
        return address;
    }

    public String b() {
        return name;
    }
}
