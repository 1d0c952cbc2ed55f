/*
 * Stand-in for an obfuscated support-library helper (android.support.v4.view.g) that the app was
 * built against: b(item) shows an indeterminate progress in place of the menu item, a(item) takes
 * it away again.
 */
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    private g() {
    }

    public static void b(final MenuItem item) {
        item.setActionView(com.branerix.souidane.R.layout.refresh_progress);
    }

    public static void a(final MenuItem item) {
        item.setActionView(null);
    }
}
