package in.quarovex.newssanskriti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Starts the app here (see README) and prints what it shows after the update check. */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Waits for the update check, then runs what it posted to the main thread. */
    static void settle() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Sanskriti updates")) thread.join();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println(dialog != null ? shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage()
                : "Toast: " + ShadowToast.getTextOfLatestToast());
        File releases = new File(activity.getCacheDir(), "releases");
        System.out.println(releases + ": " + Arrays.toString(releases.list()));
    }
}
