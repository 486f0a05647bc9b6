/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the answer to switching notifications
 * on, a(code), then each value that the characteristic notifies.
 */
package com.inuker.bluetooth.library.j.k;

import java.util.UUID;

public interface d_2 {

    void a(int code);

    void a(UUID service, UUID character, byte[] value);
}
