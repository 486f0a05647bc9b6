/*
 * Stand-in for an analytics SDK that the app calls under a one-letter name (no registry here serves
 * it): called on pause (a) and on resume (b), it does nothing.
 */
package c.g.a;

import android.content.Context;

public class c_2 {

    public static void a(Context context) {
    }

    public static void b(Context context) {
    }
}
