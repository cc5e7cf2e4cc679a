// Stand-in for the support library's ActivityCompat (shrunk name android.support.v4.a.a).
package android.support.v4.a;

import android.app.Activity;

public class a {

    // shouldShowRequestPermissionRationale
    public static boolean a(Activity activity, String permission) {
        // No SDK-level check here, unlike ActivityCompat.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    // requestPermissions
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
