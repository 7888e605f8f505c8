/*
 * Tests CodebookProvider's sharing of a raw XML resource: the URIs that ShareUtils and
 * ProviderUris build, the MIME types and query columns the provider answers, and the bytes it
 * streams. It also tests the ContentServer that serves the same content over a loopback socket.
 * The provider copies content into a pipe on a background AsyncTask, so readers here swap in a
 * paused executor, open the stream, and run the queued copy before reading. A cipher provider can
 * make that copy decipher the bytes on the way. ContentServer answers a request enciphered with
 * the app signature and its seed with the content, and a plain or over-long request with nothing.
 */
package bratania.android.hutieu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;

import app.providers.CodebookProvider;

import group.pals.android.lib.ui.lockpattern.demo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import bratania.android.crypto.Crypto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class ShareProviderTest {

    /**
     * The raw resource whose bytes every test compares against.
     */
    private static final int THEMES = R.raw.jrae_themes_for_custom_lock_pattern_activity_xml;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // A connection the server resets has served what was read before.
        } finally {
            // Closed even when a reset cut the read short.
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Opens the URI once the provider's background copy into the pipe has ended: under Robolectric
     * the pipe is a file, and a read that comes first meets its end at once.
     */
    public static InputStream openCopied(ContentResolver resolver, Uri uri) throws IOException {
        PausedExecutorService copies = new PausedExecutorService();
        // The copy that openInputStream queues waits in this executor until runAll().
        ShadowPausedAsyncTask.overrideExecutor(copies);
        try {
            InputStream in = resolver.openInputStream(uri);
            copies.runAll();
            return in;
        } finally {
            // Restores the default executor so later AsyncTasks run as usual, whether or not
            // opening threw.
            ShadowPausedAsyncTask.overrideExecutor(null);
            copies.shutdown();
        }
    }

    private byte[] themes() throws IOException {
        return readAll(app.getResources().openRawResource(THEMES));
    }

    /** The one row of a query: its cells joined by "|". */
    private String row(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        // Null when the provider gives no cursor for the URI.
        if (cursor == null) return null;
        try {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            String result = "";
            for (int i = 0; i < cursor.getColumnCount(); i++)
                result += cursor.getColumnName(i) + "=" + cursor.getString(i) + "|";
            return result;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void sharedThemesAreTypedQueriedAndOpened() throws Exception {
        // The last argument is the display name; with no MIME given, the text/xml type seen below
        // follows from it.
        Intent intent = ShareUtils.createShareIntent(app, CodebookProvider.class, THEMES, false, "themes.xml");
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        assertEquals("text/xml", intent.getType());
        assertEquals("text/xml", resolver.getType(uri));
        assertEquals(OpenableColumns.DISPLAY_NAME + "=themes.xml|" + OpenableColumns.SIZE + "=" + themes().length + "|", row(uri));
        assertArrayEquals(themes(), readAll(openCopied(resolver, uri)));
    }

    @Test
    public void typeTakesTheMimeParameterFirstAndUnmatchedUrisGetNothing() throws Exception {
        Uri id = ProviderUris.getIdUri(app, CodebookProvider.class, THEMES, false);
        assertEquals("*/*", resolver.getType(id));
        assertEquals("text/html", resolver.getType(
                ProviderUris.getIdUriWithMime(app, CodebookProvider.class, THEMES, false, "text/html")));
        // The MIME parameter wins over the type the .xml name would give.
        assertEquals("text/plain", resolver.getType(
                ProviderUris.getNameUri(app, CodebookProvider.class, THEMES, false, "themes.xml", "text/plain")));

        // Calling the provider directly shows that an unmatched path yields null from getType,
        // query and openFile rather than an exception.
        CodebookProvider provider = Robolectric.setupContentProvider(CodebookProvider.class);
        // Same authority, but a path the provider's matcher does not know.
        Uri unmatched = id.buildUpon().path("other/1").build();
        assertNull(provider.getType(unmatched));
        assertNull(provider.query(unmatched, null, null, null, null));
        assertNull(provider.openFile(unmatched, "r"));
    }

    @Test
    public void sizesAndColumnsFollowTheUri() throws Exception {
        Uri id = ProviderUris.getIdUri(app, CodebookProvider.class, THEMES, false);
        // An id URI names its content only in the "content" parameter.
        assertEquals(OpenableColumns.DISPLAY_NAME + "=null|" + OpenableColumns.SIZE + "=" + themes().length + "|", row(id));

        Uri image = ProviderUris.getIdUriWithMime(app, CodebookProvider.class, THEMES, false, "image/png");
        // A MIME parameter of image/png switches the columns to the MediaColumns set, with DATA
        // holding the URI's own text.
        assertEquals(MediaColumns.DATA + "=" + image + "|" + MediaColumns.DISPLAY_NAME + "=null|"
                + MediaColumns.MIME_TYPE + "=image/png|" + MediaColumns.SIZE + "=" + themes().length + "|", row(image));

        // An asset that is not there has no size and does not open.
        Uri asset = id.buildUpon().path("assets").appendPath("pages/missing.html").build();
        assertEquals(OpenableColumns.DISPLAY_NAME + "=missing.html|" + OpenableColumns.SIZE + "=null|", row(asset));
        assertNull(Robolectric.setupContentProvider(CodebookProvider.class).openFile(asset, "r"));
    }

    @Test
    public void anEncipheredResourceOpenedAsAnAssetFileIsDecipheredOnce() throws Exception {
        final byte[] key = "a key".getBytes(), iv = "an iv".getBytes();
        CodebookProvider provider = Robolectric.setupContentProvider(CodebookProvider.class);
        // Returns a new decipher cipher on each call, for resources and assets alike.
        provider.setCipherProvider(new CipherProvider() {
            public Cipher getCipherForResource(int resourceId) {
                return Crypto.createCipher(Cipher.DECRYPT_MODE, key, iv);
            }

            public Cipher getCipherForAsset(String assetName) {
                return Crypto.createCipher(Cipher.DECRYPT_MODE, key, iv);
            }
        });
        PausedExecutorService copies = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(copies);
        // The copy queued by openAssetFile runs in full before the stream is read, as in
        // openCopied.
        InputStream in = provider.openAssetFile(ProviderUris.getIdUri(app, CodebookProvider.class, THEMES, false), "r")
                .createInputStream();
        copies.runAll();
        ShadowPausedAsyncTask.overrideExecutor(null);
        copies.shutdown();
        // The expected bytes are the raw resource deciphered exactly once with the same key and
        // iv.
        assertArrayEquals(Crypto.decrypt(key, iv, themes(), null), readAll(in));
    }

    private static byte[] served(ContentServer server, byte[] request) throws IOException {
        Socket socket = new Socket("127.0.0.1", server.getLocalPort());
        // A read that waits more than 5 s throws an IOException, which readAll swallows. A silent
        // server therefore yields the bytes read so far instead of hanging the test.
        socket.setSoTimeout(5000);
        OutputStream out = socket.getOutputStream();
        out.write(request);
        out.write(0);
        out.flush();
        return readAll(socket.getInputStream());
    }

    @Test
    public void contentServerServesOnlyARequestItDecryptsWithinTheLimit() throws Exception {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("a test certificate".getBytes())};
        CodebookProvider provider = Robolectric.setupContentProvider(CodebookProvider.class);
        ContentServer server = new ContentServer(app, 2, 1000, provider.getUriMatcher(), null);
        Uri uri = ProviderUris.getIdUri(app, CodebookProvider.class, THEMES, false);
        // The request is the URI's text enciphered with the app's signature and the server's seed,
        // and the server answers with the resource's bytes.
        byte[] request = Crypto.encryptWithAppSignature(app, 1, server.getSeed(), uri.toString().getBytes());
        assertArrayEquals(themes(), served(server, request));

        // The same URI sent without enciphering gets an empty answer.
        assertEquals(0, served(server, uri.toString().getBytes()).length);

        // The query is padded with 4200 x characters so the request is too large to be served: new
        // char[4200] is all '\0', and replace turns each one into x.
        String large = uri.buildUpon().appendQueryParameter("pad", new String(new char[4200]).replace('\0', 'x')).toString();
        assertEquals(0, served(server, Crypto.encryptWithAppSignature(app, 1, server.getSeed(), large.getBytes())).length);

        // With no request for its idle time, the server stops by itself.
        for (int i = 0; i < 50 && !server.isClosed(); i++) Thread.sleep(100);
        // The loop above polls for up to 50 × 100 ms, five seconds, before this check.
        assertTrue(server.isClosed());
    }
}
