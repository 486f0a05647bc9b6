/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the answer to a write.
 */
package com.inuker.bluetooth.library.j.k;

public interface g {

    void a(int code);
}
