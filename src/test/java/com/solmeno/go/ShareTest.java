/*
 * Checks that shares from another app reach the portal as a multipart post and that the WebView
 * then opens the resulting /share/ID page. setUp makes sure the portal answers and registers the
 * test provider. file writes fixtures into a per-test folder. share launches MainActivity, polls
 * until the last load is under Net.BASE/share/, and fetches that page over HTTP so its listing can
 * be checked.
 */
package com.solmeno.go;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;

/** Shares from another app, posted to the portal stand-in, whose page the WebView then opens. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * JUnit deletes the folder and everything in it after each test.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    @Before public void setUp() throws Exception {
        Host.startPortal();
        Robolectric.setupContentProvider(GalleryProvider.class, GalleryProvider.AUTHORITY);
    }

    File file(String name, byte[] bytes) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), bytes);
        return f;
    }

    /** Starts the app with the share and returns the page of the share that the WebView opened. */
    String share(Intent intent) throws Exception {
        MainActivity a = Host.launch(intent).get();
        String[] url = new String[1];
        // Fails the test when no share page loads within Host.await's 20 s.
        assertTrue(Host.await(() -> (url[0] = Host.loaded(a)).startsWith(Net.BASE + "/share/")));
        return Host.page(url[0]);
    }

    /**
     * Gives the hash as lower-case hex, the same form the page prints for each file.
     */
    static String sha256(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));
    }

    @Test public void sendPostsTextAndFile() throws Exception {
        byte[] photo = {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 45, 45, 7};
        String page = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg")
            .putExtra(Intent.EXTRA_TEXT, "Tiang miring di KM 12")
            .putExtra(Intent.EXTRA_STREAM, GalleryProvider.uriFor(file("foto 1.jpg", photo))));
        assertTrue(page, page.contains("Tiang miring di KM 12"));
        // The name is expected with its space turned into an underscore, and the hash shows the 8
        // bytes arrived unchanged.
        assertTrue(page, page.contains("foto_1.jpg | image/jpeg | 8 bytes | sha256 " + sha256(photo)));
    }

    @Test public void sendMultiplePostsEachFile() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(GalleryProvider.uriFor(file("a.png", new byte[] {1, 2, 3})));
        uris.add(GalleryProvider.uriFor(file("b.txt", "catatan".getBytes())));
        String page = share(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The types come from the provider's guess by extension, and the sizes from the bytes
        // written: 3, and 7 for catatan.
        assertTrue(page, page.contains("a.png | image/png | 3 bytes"));
        assertTrue(page, page.contains("b.txt | text/plain | 7 bytes"));
    }

    @Test public void onlyOtherAppsNonEmptyFilesAreSentAtMostTen() throws Exception {
        // A file in the app's own data directory, a URI under the app's own file provider and an
        // empty file must all be left out.
        File own = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, "files/sesi.txt");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), "rahasia".getBytes());
        ArrayList<Uri> refused = new ArrayList<>();
        refused.add(Uri.parse("content://com.solmeno.go.fileprovider/cache/sesi.txt"));
        refused.add(Uri.fromFile(own));
        refused.add(GalleryProvider.uriFor(file("kosong.txt", new byte[0])));
        // A long video, over the 25 MiB limit and over what one array holds, is skipped unread.
        File video = file("video.mp4", new byte[0]);
        // The length 3L << 30 is 3,221,225,472 bytes, above Integer.MAX_VALUE (2,147,483,647); it
        // is set by length alone, without writing the bytes.
        try (RandomAccessFile r = new RandomAccessFile(video, "rw")) { r.setLength(3L << 30); }
        refused.add(GalleryProvider.uriFor(video));
        ArrayList<Uri> uris = new ArrayList<>(refused);
        // Eleven valid files follow the four refused ones, and only titik (0) to titik (9) may
        // appear. Spaces and brackets become underscores, so titik (3).txt becomes titik__3_.txt.
        for (int i = 0; i < 11; i++) uris.add(GalleryProvider.uriFor(file("titik (" + i + ").txt", new byte[] {(byte) i, 1})));
        String page = share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        for (int i = 0; i < 10; i++) assertTrue(page, page.contains("<li>titik__" + i + "_.txt | text/plain | 2 bytes"));
        assertFalse(page, page.contains("titik__10_") || page.contains("sesi") || page.contains("kosong") || page.contains("video"));

        // Counts the share lines in the log before the second launch; split gives one element more
        // than there are matches, but only the difference is compared.
        int shares = Host.portalLog().split("share ").length;
        // A share made only of refused URIs must post nothing: after 3 s of wall-clock time, with
        // the looper running meanwhile, the count is unchanged and no /share page was loaded.
        MainActivity a = Host.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, refused)).get();
        long settled = System.currentTimeMillis() + 3000;
        Host.await(() -> System.currentTimeMillis() > settled);
        assertEquals(shares, Host.portalLog().split("share ").length);
        assertFalse(Host.loaded(a).contains("/share"));
    }
}
