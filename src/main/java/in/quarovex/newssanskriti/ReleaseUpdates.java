/*
 * Checks a remote release manifest and, when it names a newer version code than the installed app,
 * downloads and verifies the package before offering to install it. `check` does the network and
 * file work on a background thread, and the `busy` flag lets only one check run at a time. The
 * cached package is trusted only when its SHA-256 matches the manifest's `sha256` value. All
 * dialogs and toasts are posted back to the activity's UI thread.
 */
package in.quarovex.newssanskriti;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ReleaseUpdates {

    /**
     * Paths are appended directly to this base, so a value set through the `sanskriti.releases`
     * system property must end with a slash.
     */
    private static final String ROOT = System.getProperty("sanskriti.releases", "https://releases.example/bhakti/releases/");
    private final Activity activity;
    private final AtomicBoolean busy = new AtomicBoolean();

    ReleaseUpdates(Activity activity) {
        this.activity = activity;
    }

    /**
     * Caching is turned off so each check sees the current manifest; the caller must close the
     * returned stream.
     */
    private static InputStream open(String path) throws IOException {
        URL url = new URL(ROOT + path);
        URLConnection connection = url.openConnection();
        connection.setUseCaches(false);
        connection.setConnectTimeout(12_000);
        connection.setReadTimeout(45_000);
        return connection.getInputStream();
    }

    /**
     * When `explicit` is false, failures and "already up to date" stay silent; only a ready update
     * produces a dialog.
     */
    void check(boolean explicit) {
        if (!busy.compareAndSet(false, true)) return;
        new Thread(() -> {
            try {
                StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(open("latest.json"), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) text.append(line);
                }
                JSONObject release = new JSONObject(text.toString());
                // An installed code of 41 with an available code of 42 leads to a download; with
                // 42 installed, the method stops here.
                int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                int available = release.getInt("versionCode");
                if (available <= current) {
                    if (explicit) message("You have the latest version.");
                    return;
                }
                File directory = new File(activity.getCacheDir(), "releases");
                directory.mkdirs();
                // The version is part of the name, so a package already downloaded for the same
                // release can be reused.
                File file = new File(directory, "Sanskriti-" + available + ".apk");
                String expected = release.getString("sha256");
                // Download again only when no cached package with the expected checksum exists.
                if (!file.exists() || !digest(file).equals(expected)) {
                    // Bytes go to a temporary file first, so the named package only appears after
                    // its checksum has matched.
                    File partial = File.createTempFile("release-", ".part", directory);
                    try {
                        try (InputStream input = open("Sanskriti.apk"); OutputStream output = new FileOutputStream(partial)) {
                            byte[] data = new byte[65536];
                            for (int size; (size = input.read(data)) != -1; ) output.write(data, 0, size);
                        }
                        // Either failure raises an exception, which the outer catch turns into the
                        // optional failure toast.
                        if (!digest(partial).equals(expected) || !partial.renameTo(file)) throw new IOException();
                    } finally {
                        // After a successful rename the temporary path no longer exists, so this
                        // delete only cleans up after failures.
                        partial.delete();
                    }
                }
                activity.runOnUiThread(() -> {
                    // The activity may have closed during the download, and a dialog cannot be
                    // shown on it then.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    new AlertDialog.Builder(activity)
                            .setTitle("Sanskriti update ready")
                            .setMessage("Install the downloaded update now?")
                            .setNegativeButton("Later", null)
                            .setPositiveButton("Install", (dialog, which) -> install(file))
                            .show();
                });
            } catch (Exception e) {
                if (explicit) message("Could not verify the update. Check your connection and try again.");
            } finally {
                // Cleared on every outcome, so a later call can start a new check.
                busy.set(false);
            }
        }, "Sanskriti updates").start();
    }

    /**
     * Returns lowercase hex, so the manifest's checksum must also be lowercase to compare equal.
     */
    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = new byte[65536];
            for (int size; (size = input.read(data)) != -1; ) digest.update(data, 0, size);
        }
        StringBuilder hex = new StringBuilder();
        // Masking makes the byte unsigned, so -1 is written as "ff", not as a negative number.
        for (byte value : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return hex.toString();
    }

    private void install(File file) {
        // The authority must match a FileProvider registered by the app, or this call throws.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", file);
        // The read grant lets the package installer open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            message("Android could not open the installer.");
        }
    }

    private void message(String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
