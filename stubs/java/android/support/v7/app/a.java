// Stand-in for the support library's action bar handle (shrunk name android.support.v7.app.a):
// each call is passed on to the framework's action bar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    // setDisplayShowHomeEnabled
    public void b(boolean show) {
        bar.setDisplayShowHomeEnabled(show);
    }

    // setLogo
    public void a(int resId) {
        bar.setLogo(resId);
    }

    // setDisplayUseLogoEnabled
    public void a(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }
}
