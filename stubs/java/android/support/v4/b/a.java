// Stand-in for the support library's ContextCompat (shrunk name android.support.v4.b.a).
package android.support.v4.b;

import android.content.Context;

public class a {

    // checkSelfPermission
    public static int a(Context context, String permission) {
        // Needs API 23, unlike ContextCompat.
        return context.checkSelfPermission(permission);
    }
}
