/*
 * Stand-in for an outside SDK's start-up call that the code does not name: it starts nothing, so
 * the app runs on.
 */
package c.a.b.a.c;

import android.content.Context;

public class a_2 {

    public static void a(Context context) {
    }
}
