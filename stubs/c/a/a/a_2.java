/*
 * Stand-in for an analytics SDK that the app calls under a one-letter name (no registry here serves
 * it): called when the activity is created, it does nothing.
 */
package c.a.a;

import android.app.Activity;

public class a_2 {

    public static void a(Activity activity) {
    }
}
