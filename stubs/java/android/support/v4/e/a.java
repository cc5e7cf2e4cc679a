// Stand-in for the support library's EnvironmentCompat (shrunk name android.support.v4.e.a).
package android.support.v4.e;

import android.os.Environment;

import java.io.File;

public class a {

    // getStorageState
    public static String a(File path) {
        return Environment.getExternalStorageState(path);
    }
}
