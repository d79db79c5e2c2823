/*
 * Drives MainActivity against a local HTTP server that serves a JSON release descriptor at
 * /latest.json and the same fixed package bytes at every other path. Each test sets the
 * descriptor's version and checksum, starts the activity, waits for the background check through
 * Start.settle, then inspects dialogs, toasts, started intents and the releases cache folder. The
 * server, descriptor and request counter are static, so they are shared across tests and reset
 * only by start.
 */
package in.quarovex.newssanskriti;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReleaseUpdatesTest {

    private static final byte[] PACKAGE = "release 2".getBytes();
    /**
     * Volatile because server handler threads read latest and update packageRequests while test
     * threads write them.
     */
    private static volatile String latest;
    private static volatile int packageRequests;

    @BeforeClass
    public static void serve() throws Exception {
        // Port 0 lets the system pick a free port; the resulting base URL is published through the
        // sanskriti.releases system property before any activity starts.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/latest.json") ? latest.getBytes() : PACKAGE;
            // Reference comparison is deliberate: body is PACKAGE only when the path was not
            // /latest.json, so this counts package downloads.
            if (body == PACKAGE) packageRequests++;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("sanskriti.releases", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static Activity start(int versionCode, byte[] checksummed) throws Exception {
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(checksummed);
        // For start(2, PACKAGE) this yields versionCode 2 with the SHA-256 hex of "release 2";
        // hashing other bytes makes the served package disagree with its checksum.
        latest = "{\"versionCode\": " + versionCode + ", \"sha256\": \"" + HexFormat.of().formatHex(sha) + "\"}";
        packageRequests = 0;
        // setup() runs onCreate, which starts the launch check; settle then waits for the update
        // thread and drains the main looper so posted dialogs and toasts exist.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Start.settle();
        return activity;
    }

    private static void checkFromMenu(Activity activity) throws Exception {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // The first menu item must be the update entry, and selecting it triggers the explicit
        // check.
        assertEquals("Check for updates", menu.getItem(0).getTitle());
        activity.onOptionsItemSelected(menu.getItem(0));
        Start.settle();
    }

    private static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sanskriti update ready", shadowOf(dialog).getTitle());
        return dialog;
    }

    @Test
    public void startDownloadsNewerReleaseAndOffersIt() throws Exception {
        Activity activity = start(2, PACKAGE);
        assertEquals("Install the downloaded update now?", shadowOf(dialog()).getMessage());
        assertArrayEquals(PACKAGE, Files.readAllBytes(new File(activity.getCacheDir(), "releases/Sanskriti-2.apk").toPath()));
    }

    @Test
    public void menuCheckWhenUpToDateSaysSo() throws Exception {
        // Serving version 1 counts as up to date here, so the launch check shows nothing and only
        // the menu check reports.
        Activity activity = start(1, PACKAGE);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        checkFromMenu(activity);
        assertEquals("You have the latest version.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void installOpensInstallerOrSaysThereIsNone() throws Exception {
        start(2, PACKAGE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://in.quarovex.newssanskriti.files/releases/Sanskriti-2.apk", intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

        // With checkActivities(true), startActivity fails when no activity resolves the intent, so
        // the second click exercises the missing-installer message.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.settle();
        assertEquals("Android could not open the installer.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongChecksumKeepsNothingAndOnlyExplicitCheckSaysSo() throws Exception {
        Activity activity = start(2, "another package".getBytes());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(ShadowToast.getLatestToast());
        checkFromMenu(activity);
        assertEquals("Could not verify the update. Check your connection and try again.", ShadowToast.getTextOfLatestToast());
        // list() returns null for a missing folder, so this requires the releases folder to exist
        // yet hold no file after failed verification.
        assertEquals(0, new File(activity.getCacheDir(), "releases").list().length);
    }

    @Test
    public void cachedPackageWithRightChecksumIsNotDownloadedAgain() throws Exception {
        File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "releases/Sanskriti-2.apk");
        cached.getParentFile().mkdirs();
        // Pre-seeds the cache with matching bytes; zero package requests afterwards shows the
        // cached file was offered without downloading.
        Files.write(cached.toPath(), PACKAGE);
        start(2, PACKAGE);
        dialog();
        assertEquals(0, packageRequests);
    }
}
