/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a listener to a device's link, told
 * a(mac, 16) when it comes up and a(mac, -1) when it drops.
 */
package com.inuker.bluetooth.library.j.h;

public interface a_2 {

    void a(String mac, int status);
}
