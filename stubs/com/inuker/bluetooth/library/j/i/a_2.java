/*
 * Part of the stand-in for the BLE library com.inuker.bluetooth.library (no registry here serves
 * it), under the one-letter name the app calls: the options of a connect: retries and
 * timeout of the link, then of the discovery of its services.
 */
package com.inuker.bluetooth.library.j.i;

public class a_2 {

    public final int connectRetries;

    public final int connectTimeout;

    public final int discoverRetries;

    public final int discoverTimeout;

    private a_2(b_2 builder) {
        connectRetries = builder.connectRetries;
        connectTimeout = builder.connectTimeout;
        discoverRetries = builder.discoverRetries;
        discoverTimeout = builder.discoverTimeout;
    }

    public static class b_2 {

        private int connectRetries;

        private int connectTimeout;

        private int discoverRetries;

        private int discoverTimeout;

        public b_2 a(int connectRetries) {
            this.connectRetries = connectRetries;
            return this;
        }

        public b_2 b(int connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public b_2 c(int discoverRetries) {
            this.discoverRetries = discoverRetries;
            return this;
        }

        public b_2 d(int discoverTimeout) {
            this.discoverTimeout = discoverTimeout;
            return this;
        }

        public a_2 a() {
            return new a_2(this);
        }
    }
}
