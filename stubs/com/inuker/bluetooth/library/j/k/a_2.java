/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the answer to a connect: 0 and the
 * device's services, or a failure code and no profile.
 */
package com.inuker.bluetooth.library.j.k;

import com.inuker.bluetooth.library.k.c_2;

public interface a_2 {

    void a(int code, c_2 profile);
}
