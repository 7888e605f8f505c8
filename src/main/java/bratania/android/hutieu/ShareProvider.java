package bratania.android.hutieu;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import bratania.android.crypto.Crypto;
import bratania.android.hutieu.utils.HutieuSettings;
import bratania.android.hutieu.utils.MimeTypes;
import bratania.android.simpleprovider.ProviderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Content provider to share raw resources and assets with other apps.
 * 
 */
public class ShareProvider extends ContentProvider {

    private static final String     logTag                = ShareProvider.class.getName ();

    /**
     * Columns query uses when the caller passes no projection and the type is not audio, image or
     * video.
     */
    private static final String[]   defaultProjection     = {
                                                          OpenableColumns.DISPLAY_NAME,
                                                          OpenableColumns.SIZE };

    /**
     * Used for a null projection when the MIME type starts with audio/, image/ or video/; the DATA
     * column is filled with the Uri itself, not a file path.
     */
    private static final String[]   mediaProjection       = {
                                                          MediaColumns.DATA,
                                                          MediaColumns.DISPLAY_NAME,
                                                          MediaColumns.MIME_TYPE,
                                                          MediaColumns.SIZE
                                                                  };
    /**
     * Empty until onCreate adds the three patterns; a Uri matching none of them gives NO_MATCH,
     * which falls through every switch below.
     */
    private final UriMatcher        uriMatcher     = new UriMatcher (UriMatcher.NO_MATCH);
    /**
     * A null provider, or a null cipher from it, means the bytes are served as stored. It is read
     * each time a stream opens, so setting it affects only streams opened afterwards.
     */
    private CipherProvider          cipherProvider;

    /** Local socket server which streams the content. */
    private ContentServer  socketServer;

    /**
     * Opens a raw resource, deciphered if needed, through a pipe.
     * 
     * @return the descriptor, or {@code null} on error.
     */
    private ParcelFileDescriptor openResource (int resId) {
        // Stays null when creating the pipe fails with an IOException.
        ParcelFileDescriptor result = null;
        try {
            final InputStream in = getContext ().getResources ().openRawResource (resId);
            final CipherProvider cp = getCipherProvider ();
            InputStream ins = in;
            // Wraps the stream only when a cipher exists, so the pipe carries deciphered bytes.
            if (null != cp) {
                final Cipher cipher = cp.getCipherForResource (resId);
                if (null != cipher) {
                    ins = new CipherInputStream (ins, cipher);
                }
            }
            // pipeStream now owns ins. Closing it when the copy ends also closes the raw resource
            // stream underneath the CipherInputStream.
            result = pipeStream (ins);
        } catch (IOException e) {
            e.printStackTrace ();
        }
        return result;
    }// openResource()

    private String[] resolveProjection (Uri uri, String[] projection) {
        // The MIME type comes from getType: the mime query parameter first, then defaults. For
        // example, a Uri with mime=image/png and no projection gets mediaProjection. A non-null
        // projection from the caller is returned unchanged in every branch.
        final String mime = getType (uri);
        if (TextUtils.isEmpty (mime)) {
            if (null == projection) {
                projection = defaultProjection;
            }
        }
        else if (mime.startsWith ("audio/") || mime.startsWith ("image/") || mime.startsWith ("video/")) {
            if (null == projection) {
                projection = mediaProjection;
            }
        }
        else if (null == projection) {
            projection = defaultProjection;
        }
        return projection;
    }// resolveProjection()

    /** Opens descriptor to return to other. */
    @SuppressLint ("InlinedApi")
    private ParcelFileDescriptor openSocketDescriptor (final Uri contentUri) {
        // Returns null when the app lacks INTERNET permission or the server cannot start. The
        // server is taken under the lock, as its close clears the field.
        final ContentServer server;
        // ensureSocketServer locks the same monitor, and Java locks are reentrant, so calling it
        // here does not deadlock.
        synchronized (this) {
            if (!ensureSocketServer ())
                return null;
            server = socketServer;
        }

        /*
         * Send the content Uri to the socket server to notify it to get data:
         */
        final byte[] data = Crypto.encryptWithAppSignature (getContext (), 1, server.getSeed (),
                contentUri.toString ().getBytes ());

        // One-element holder shared by the background task and this thread. It is set only after
        // the payload and terminator are fully written, and the loop below polls it.
        final Socket[] result = { null };
        // Connects off the calling thread. The cancel callbacks close the socket, so a connection
        // that arrives after the caller gave up is not left open.
        final AsyncTask<Void, Void, Socket> task = new AsyncTask<Void, Void, Socket> () {

            protected Socket connectAndSend (Void... args) {
                Socket socket = null;
                try {
                    // Connects to the address and port the local server listens on.
                    socket = new Socket (server.getInetAddress (), server.getLocalPort ());

                    /* Sends our encrypted data: */
                    socket.getOutputStream ().write (data);
                    /* 0 terminates the data */
                    socket.getOutputStream ().write (0);
                    // Flushes so the server has the whole payload and its terminating 0 byte
                    // before the socket is handed to the waiting thread.
                    socket.getOutputStream ().flush ();
                    result[0] = socket;
                } catch (IOException e) {
                    e.printStackTrace ();
                    // Left null, so the waiting loop runs to its timeout and then returns null.
                    closeSocket (socket);
                }
                // Null when connecting or writing failed.
                return result[0];
            }// connectAndSend()

            protected void closeIfCancelled (Socket socket) {
                if (isCancelled ()) {
                    closeSocket (socket);
                }
            }

            protected void closeSocket (Socket socket) {
                if (null != socket)
                    try {
                        socket.close ();
                    } catch (IOException e) {
                        Log.e (logTag, e.getMessage (), e);
                    }
            }// closeSocket()

            // The no-argument form closes whatever socket was already published to the holder.
            @Override
            protected void onCancelled () {
                closeSocket (result[0]);
            }

            @Override
            protected void onCancelled (Socket socket) {
                closeSocket (socket);
            }

            @Override
            protected void onPostExecute (Socket socket) {
                closeIfCancelled (socket);
            }

            @Override
            protected Socket doInBackground (Void... args) {
                return connectAndSend (args);
            }

        };// task

        // From HONEYCOMB on, plain execute runs tasks one at a time. The thread pool keeps this
        // connection from waiting behind a running copy from pipeStream.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute ();
        }
        else {
            task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Waits up to 1000 ms in 10 ms steps, which is at most 100 sleeps. Only sleep time is
        // counted, so the real wait can be a little longer.
        final long totalTimeoutMillis = 1000;
        final long sleepInterval = 10;
        long elapsedTime = 0;
        while (result[0] == null && elapsedTime < totalTimeoutMillis) {
            try {
                Thread.sleep (sleepInterval);
                elapsedTime += sleepInterval;
            } catch (InterruptedException e) {
                // On interrupt the task is cancelled and no descriptor is returned.
                task.cancel (true);
                e.printStackTrace ();
                return null;
            }
        }// while loop

        // Returns null if no connection came up in time; the task is cancelled, so a connection
        // that comes up later is closed. Otherwise the reader reads straight from a duplicate of
        // the socket, and the socket itself is closed.
        if (result[0] == null) {
            task.cancel (true);
            return null;
        }
        try {
            return ParcelFileDescriptor.fromSocket (result[0]);
        } finally {
            try {
                result[0].close ();
            } catch (IOException e) {
                e.printStackTrace ();
            }
        }
    }// openSocketDescriptor()

    /**
     * Copies data from {@code in} to an output stream, then returns the output
     * stream as parcel file descriptor. The input stream is closed when the
     * copying ends.
     * 
     * @param in
     *            input stream, cannot be {@code null}.
     * 
     * @throws IOException
     */
    @TargetApi (Build.VERSION_CODES.GINGERBREAD)
    public static ParcelFileDescriptor pipeStream (final InputStream in) throws IOException {
        // createPipe returns the read end at index 0 and the write end at index 1. The reader gets
        // index 0, and the copy writes into index 1.
        final ParcelFileDescriptor[] result = ParcelFileDescriptor.createPipe ();
        // Closing this stream closes the input first and then the write end. The reader sees end
        // of data once the write end closes.
        final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream (result[1]) {
            public void close ()
                    throws IOException {
                try {
                    in.close ();
                } catch (IOException e) {
                    Log.e (logTag, e.getMessage (), e);
                }
                super.close ();
            }
        };
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {
            protected Void copyStream (Void... params) {
                try {
                    // Copies in 8192-byte chunks. The loop stops at end of stream (-1), on a read
                    // that returns 0, or once the task is cancelled.
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read (buffer)) > 0 && !isCancelled ()) {
                        out.write (buffer, 0, n);
                    }
                    out.flush ();
                } catch (IOException e) {
                    e.printStackTrace ();
                } finally {
                    try {
                        // Runs on success and on failure alike, so the input is always released
                        // and the reader is never left waiting on an open pipe.
                        out.close ();
                    } catch (IOException e) {
                        e.printStackTrace ();
                    }
                }
                return null;
            }

            @Override
            protected Void doInBackground (Void... params) {
                return copyStream (params);
            }
        };

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute ();
        }
        else {
            task.executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // Returns at once while the copy is still running. The caller owns the read end and must
        // close it.
        return result[0];
    }// pipeStream()

    /**
     * Same flow as openResource, except that the cipher is picked by asset name.
     */
    private ParcelFileDescriptor openAsset (String assetName) {
        ParcelFileDescriptor result = null;
        try {
            final InputStream in = getContext ().getAssets ().open (assetName);
            final CipherProvider cp = getCipherProvider ();
            InputStream ins = in;
            if (null != cp) {
                final Cipher cipher = cp.getCipherForAsset (assetName);
                if (null != cipher) {
                    ins = new CipherInputStream (ins, cipher);
                }
            }
            result = pipeStream (ins);
        } catch (IOException e) {
            e.printStackTrace ();
        }
        return result;
    }// openAsset()

    /**
     * The size is available() on a freshly opened stream with no cipher applied, so it counts
     * stored bytes rather than deciphered ones.
     */
    private long getResourceSize (int resId)
            throws IOException {
        long result = -1;
        final InputStream in = getContext ().getResources ().openRawResource (resId);
        try {
            result = in.available ();
        } finally {
            in.close ();
        }
        return result;
    }// getResourceSize()

    /**
     * Returns -1 for an unmatched Uri. For example, id/7 measures raw resource 7. A name Uri
     * measures its res_asset when that parameter is set, and otherwise the res_id resource. A
     * non-numeric res_id throws NumberFormatException, which is not caught here.
     */
    private long getSize (Uri uri)
            throws IOException {
        long result = -1;
        final int code = getUriMatcher ().match (uri);
        switch (code) {
        case 1:
            result = getResourceSize (Integer.parseInt (uri.getLastPathSegment ()));
            break;
        case 2: {
            final String assetName = ShareUtils.getQueryParameter (uri, "res_asset");
            if (TextUtils.isEmpty (assetName)) {
                final int resId = Integer.parseInt (ShareUtils.getQueryParameter (uri, "res_id"));
                result = getResourceSize (resId);
            }
            else {
                result = getAssetSize (assetName);
            }
            break;
        }
        case 3:
            result = getAssetSize (uri.getLastPathSegment ());
            break;
        }
        return result;
    }// getSize()

    private long getAssetSize (String assetName)
            throws IOException {
        long result = -1;
        final InputStream in = getContext ().getAssets ().open (assetName);
        try {
            result = in.available ();
        } finally {
            in.close ();
        }
        return result;
    }// getAssetSize()

    /**
     * Returns false without the INTERNET permission or when the server cannot be built. A live
     * server is reused, so concurrent requests share one.
     */
    private synchronized boolean ensureSocketServer () {
        if (!HutieuSettings.hasPermissions (getContext (), Manifest.permission.INTERNET))
            return false;

        if (null == socketServer || socketServer.isClosed ())
            try {
                // Thread count and idle time come from HutieuSettings, and the server gets this
                // provider's matcher and cipher provider.
                socketServer = new ContentServer (
                        getContext (),
                        HutieuSettings.getMaxConcurrentThreads (getContext ()),
                        HutieuSettings.getMaxIdleTime (getContext ()),
                        getUriMatcher (),
                        getCipherProvider ()) {
                    @Override
                    public synchronized void close ()
                            throws IOException {
                        // The field is cleared before closing, under the provider's lock, so the
                        // next request builds a new server.
                        synchronized (ShareProvider.this) {
                            socketServer = null;
                        }
                        // The parent close runs only after the field is cleared, so a new request
                        // never picks up a closing server.
                        super.close ();
                    }
                };
            } catch (IOException e) {
                e.printStackTrace ();
                return false;
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace ();
                return false;
            }
        return true;
    }// ensureSocketServer()

    protected UriMatcher getUriMatcher () {
        return uriMatcher;
    }

    protected void setCipherProvider (CipherProvider cipherProvider) {
        this.cipherProvider = cipherProvider;
    }

    protected CipherProvider getCipherProvider () {
        return cipherProvider;
    }

    /**
     * Nothing is stored, so no rows are ever deleted.
     */
    @Override
    public int delete (Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns the MIME type of {@code uri}.
     * 
     * @param uri
     *            the URI.
     * 
     * @return MIME type of {@code uri}.
     */
    @Override
    public String getType (Uri uri) {
        String result = null;
        final int code = getUriMatcher ().match (uri);
        switch (code) {
        case 1:
        case 2:
        case 3:
            result = ShareUtils.getQueryParameter (uri, "mime");
            if (!TextUtils.isEmpty (result))
                return result;

            switch (code) {
            case 1:
                result = "*/*";
                break;
            case 2:
            case 3:
                result = MimeTypes.getMimeType (uri);
                break;
            }// switch code
            break;
        }
        return result;
    }

    @Override
    public Uri insert (Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate () {
        // getClass() is used rather than ShareProvider.class, so a subclass registered under its
        // own authority still matches.
        final String authority = ProviderUtils.getAuthority (getContext (), getClass ());
        // # matches only a numeric segment and * matches one whole segment, so an asset path
        // containing a slash must be encoded into a single segment.
        uriMatcher.addURI (authority, "id/#", 1);
        uriMatcher.addURI (authority, "name/*", 2);
        uriMatcher.addURI (authority, "assets/*", 3);
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile (final Uri uri, final String mode) {
        final ParcelFileDescriptor pfd = openFile (uri, mode);
        if (null == pfd)
            return null;

        try {
            // A negative size, from an unmatched Uri, gives a null result.
            final long length = getSize (uri);
            return (length < 0) ? null : new AssetFileDescriptor (pfd, 0, length) {
                @Override
                public FileInputStream createInputStream ()
                        throws IOException {
                    final CipherProvider cp = getCipherProvider ();
                    FileInputStream ins = super.createInputStream ();
                    // Since GINGERBREAD the pipe or socket from openFile already carries
                    // plaintext; only a direct descriptor, below it, holds the stored bytes.
                    if (null != cp && Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                        final Cipher cipher = cp.getCipherForAsset (uri.getLastPathSegment ());
                        if (null != cipher) {
                            final CipherInputStream cis = new CipherInputStream (ins, cipher);
                            // Subclasses FileInputStream because createInputStream must return
                            // one. Every read goes to the cipher stream over the same descriptor,
                            // and close releases both.
                            ins = new FileInputStream (pfd.getFileDescriptor ()) {
                                public int available ()
                                        throws IOException {
                                    return cis.available ();
                                }

                                public void close ()
                                        throws IOException {
                                    super.close ();
                                    cis.close ();
                                }

                                public int read ()
                                        throws IOException {
                                    return cis.read ();
                                }

                                public int read (byte[] buffer)
                                        throws IOException {
                                    return cis.read (buffer);
                                }

                                public int read (byte[] buffer, int offset, int length)
                                        throws IOException {
                                    return cis.read (buffer, offset, length);
                                }

                                public long skip (long byteCount)
                                        throws IOException {
                                    return cis.skip (byteCount);
                                }

                            };
                        }
                    }
                    return ins;
                }
            };

        } catch (IOException e) {
            e.printStackTrace ();
            // No one takes the opened descriptor, so it is closed here.
            try {
                pfd.close ();
            } catch (IOException e1) {
                e1.printStackTrace ();
            }
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile (Uri uri, String mode) {
        // use_socket sends every matched Uri through the socket server before any version check.
        final boolean useSocket = ShareUtils.getDefaultBooleanQueryParameter (uri, "use_socket");

        ParcelFileDescriptor result = null;
        final int code = getUriMatcher ().match (uri);
        switch (code) {
        case 1:
            if (useSocket)
                return openSocketDescriptor (uri);

            // The # pattern has already ensured a numeric segment, so this parse succeeds for
            // matched Uris.
            final int resId = Integer.parseInt (uri.getLastPathSegment ());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                /* Since GINGERBREAD, this works for both compressed and noncompressed */
                result = openResource (resId);
            }
            else if (ShareUtils.getDefaultBooleanQueryParameter (uri, "compressed")) {
                result = openSocketDescriptor (uri);
            }
            else {
                try {
                    result = getContext ().getResources ().openRawResourceFd (resId).getParcelFileDescriptor ();
                } catch (Resources.NotFoundException e1) {
                    e1.printStackTrace ();
                    // Falls back to the socket when the resource cannot be opened as a descriptor.
                    result = openSocketDescriptor (uri);
                }
            }
            break;
        case 2: {
            if (useSocket)
                return openSocketDescriptor (uri);

            // A non-empty res_asset makes the name Uri point to an asset; otherwise it points to
            // the res_id resource.
            final String assetName = ShareUtils.getQueryParameter (uri, "res_asset");
            if (TextUtils.isEmpty (assetName)) {// this points to a resource
                final int resId2 = Integer.parseInt (ShareUtils.getQueryParameter (uri, "res_id"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    result = openResource (resId2);
                }
                else if (ShareUtils.getDefaultBooleanQueryParameter (uri, "compressed")) {
                    result = openSocketDescriptor (uri);
                }
                else
                    try {
                        result = getContext ().getResources ().openRawResourceFd (resId2).getParcelFileDescriptor ();
                    } catch (Resources.NotFoundException e1) {
                        e1.printStackTrace ();
                        result = openSocketDescriptor (uri);
                    }
                break;
            }
            else {
                /* This points to an asset. */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    result = openAsset (assetName);
                }
                else if (ShareUtils.getDefaultBooleanQueryParameter (uri, "compressed")) {
                    result = openSocketDescriptor (uri);
                }
                else {
                    try {
                        result = getContext ().getAssets ().openFd (assetName).getParcelFileDescriptor ();
                    } catch (Resources.NotFoundException e) {
                        e.printStackTrace ();
                        result = openSocketDescriptor (uri);
                    } catch (IOException e) {
                        e.printStackTrace ();
                        result = openSocketDescriptor (uri);
                    }
                }
            }
            break;
        }// NAME
        case 3: {
            if (useSocket)
                return openSocketDescriptor (uri);

            // The asset name is the single path segment after assets/.
            final String assetName = uri.getLastPathSegment ();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                result = openAsset (assetName);
            }
            else if (ShareUtils.getDefaultBooleanQueryParameter (uri, "compressed")) {
                result = openSocketDescriptor (uri);
            }
            else {
                try {
                    result = getContext ().getAssets ().openFd (assetName).getParcelFileDescriptor ();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace ();
                    result = openSocketDescriptor (uri);
                } catch (IOException e) {
                    e.printStackTrace ();
                    result = openSocketDescriptor (uri);
                }
            }
        }
            break;
        }// switch code

        // Null when the Uri matches none of the three codes or every way of opening failed.
        return result;
    }// openFile()

    /**
     * Projection will be resolved by {@link #getType(Uri)}.
     */
    @Override
    public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Builds one row, filling values in the order of the resolved projection.
        projection = resolveProjection (uri, projection);
        final MatrixCursor result = new MatrixCursor (projection);
        final String[] projParams = result.getColumnNames ();
        final MatrixCursor.RowBuilder rb = result.newRow ();
        for (String p : projParams) {
            if (OpenableColumns.DISPLAY_NAME.equals (p)) {
                final int code = getUriMatcher ().match (uri);
                switch (code) {
                case 1:
                    // For id Uris, the display name comes from the content query parameter.
                    rb.add (ShareUtils.getQueryParameter (uri, "content"));
                    break;
                case 2:
                    rb.add (uri.getLastPathSegment ());
                    break;
                case 3:
                    // File.getName drops any directory part, so fonts/a.ttf is shown as a.ttf.
                    rb.add (new File (uri.getLastPathSegment ()).getName ());
                    break;
                default:
                    // A Uri that matches no code gets no cursor at all when a display name is
                    // asked for.
                    return null;
                }
            }
            else if (OpenableColumns.SIZE.equals (p)) {
                try {
                    rb.add (getSize (uri));
                } catch (IOException e) {
                    // The size is left null when the content cannot be opened.
                    rb.add (null);
                }
            }
            else if (MediaColumns.DATA.equals (p)) {
                rb.add (uri);
            }
            else if (MediaColumns.MIME_TYPE.equals (p)) {
                rb.add (getType (uri));
            }
        }// for
        return result;
    }// query()

    @Override
    public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Nothing is stored, so no rows are ever updated.
        return 0;
    }

}
