/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: what a search reports: a() when it
 * starts, a(h) for each device found, b() when it ends, c() when it is cancelled.
 */
package com.inuker.bluetooth.library.m.l;

import com.inuker.bluetooth.library.m.h;

public interface b_2 {

    void a();

    void a(h device);

    void b();

    void c();
}
