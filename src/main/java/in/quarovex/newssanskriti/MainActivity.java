/*
 * Starts an update check when the activity is created and again whenever a menu item is chosen;
 * only the menu-triggered check passes true.
 */
package in.quarovex.newssanskriti;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public final class MainActivity extends Activity {

    private final ReleaseUpdates updates = new ReleaseUpdates(this);

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        updates.check(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Check for updates");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any selected item triggers the explicit check, since the menu holds just one entry.
        updates.check(true);
        return true;
    }
}
