/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: a search request, scanning for BLE devices
 * for times rounds of duration ms each.
 */
package com.inuker.bluetooth.library.m;

public class g {

    public final int duration;

    public final int times;

    private g(int duration, int times) {
        this.duration = duration;
        this.times = times;
    }

    public static class b_2 {

        private int duration;

        private int times;

        public b_2 a(int duration, int times) {
            this.duration = duration;
            this.times = times;
            return this;
        }

        public g a() {
            return new g(duration, times);
        }
    }
}
