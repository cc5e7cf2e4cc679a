// Stand-in for the support library's activity base class (shrunk name android.support.v7.app.c):
// a plain framework Activity whose g() hands out the action bar.
package android.support.v7.app;

import android.app.Activity;

public class c extends Activity {

    public a g() {
        // Never null, unlike getSupportActionBar.
        return new a(getActionBar());
    }
}
