/*
 * Stand-in for an analytics SDK that the app calls under a one-letter name (no registry here serves
 * it): called at application start with its key and channel, it does nothing.
 */
package c.g.b;

import android.content.Context;

public class a_2 {

    public static void a(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
