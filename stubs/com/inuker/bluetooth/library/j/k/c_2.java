/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the answer to an MTU request.
 */
package com.inuker.bluetooth.library.j.k;

public interface c_2 {

    void a(int code, Integer mtu);
}
