/*
 * Runs a local socket server that returns raw resources and assets to clients that send an
 * encrypted request URI. The constructor binds to a system-chosen port, draws a 16-byte seed and
 * starts the accept thread. For each connection, the accept thread starts a handler while the
 * number of active handlers is below the thread limit. Each handler reads the request up to a zero
 * byte, decrypts it with the seed, matches the resulting URI and streams the content back,
 * decrypting it first if the cipher provider supplies a cipher. The server closes itself when an
 * accept times out while no handler is running, and `close()` closes every handler's socket.
 */
package bratania.android.hutieu;

import android.content.Context;
import android.content.UriMatcher;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import bratania.android.crypto.Crypto;

public class ContentServer extends ServerSocket {

  private static final String TAG = ContentServer.class.getName();

  private final Context context;
  private final CipherProvider cipherProvider;
  private final AcceptThread acceptThread;
  /**
   * Match codes 1, 2 and 3 choose how `handleUri` finds content; any other code writes nothing.
   */
  private final UriMatcher uriMatcher;
  /**
   * Random seed used with the crypto of incoming requests.
   *
   * @see SecureRandom#getSeed(int)
   */
  private final byte[] seed;
  private int maxThreads;
  /**
   * Milliseconds an `accept()` may wait; 0 means wait forever, so the idle shutdown never happens.
   */
  private int idleTimeout;

  public ContentServer(Context context, int maxThreads, int idleTimeout,
                       UriMatcher uriMatcher, CipherProvider cipherProvider) throws IOException, NoSuchAlgorithmException {
    // Port 0 binds to a free ephemeral port, so clients must learn it from `getLocalPort()`.
    super(0);
    this.context = context;
    this.uriMatcher = uriMatcher;
    this.cipherProvider = cipherProvider;
    seed = SecureRandom.getSeed(16);
    this.maxThreads = maxThreads;
    this.idleTimeout = idleTimeout;
    // The thread starts last, after every field it reads has been assigned.
    acceptThread = new AcceptThread();
    acceptThread.start();
  }//ContentServer()

  public Context getContext() {
    return context;
  }//getContext()

  public int getMaxThreads() {
    return maxThreads;
  }//getMaxThreads()

  public int getIdleTimeout() {
    return idleTimeout;
  }//getIdleTimeout()

  @Override
  public void close() throws IOException {
    // Interrupting first closes every handler socket; `super.close()` then makes a blocked
    // `accept()` throw.
    acceptThread.interrupt();
    super.close();
  }//close()

  public byte[] getSeed() {
    return seed;
  }//getSeed()

  private abstract class ClientHandler extends Thread {

    private final Socket socket;

    public ClientHandler(Socket socket) {
      this.socket = socket;
    }//ClientHandler()

    /**
     * Returns null when the request is interrupted, exceeds 4096 bytes, fails to read, or fails to
     * decrypt or parse.
     */
    private Uri readUri() {
      Uri ret = null;
      try {
        // A client that stays silent for 60 seconds makes `read` throw, and the method returns
        // null.
        socket.setSoTimeout(1000 * 60);
        final InputStream is = socket.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
          final byte[] buffer = new byte[8192];
          int count;
          int totalRead = 0;
          while ((count = is.read(buffer)) > 0) {
            totalRead += count;
            // The limit counts all bytes read so far; three reads of 2000 bytes reach 6000 on the
            // third and return null.
            if (isInterrupted() || totalRead > 1024 * 4) return ret;//interrupted or request too large
            // A zero byte marks the end only when it is the last byte of a read; it is dropped
            // before the bytes are stored.
            bytes.write(buffer, 0, buffer[count - 1] == 0 ? count - 1 : count);
            if (buffer[count - 1] == 0) break;//end of transmission
          }
        } finally {
          bytes.close();
        }
        try {
          // A failed decrypt is caught here, leaving `ret` null so `run` serves nothing.
          byte[] decodedBytes = Crypto.decryptWithAppSignature(getContext(), 1, getSeed(), bytes.toByteArray(), null);
          ret = Uri.parse(new String(decodedBytes));
        } catch (Throwable e) {
          e.printStackTrace();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      return ret;
    }//readUri()

    private void handleUri(Uri uri) {
      try {
        int resId;
        String value;
        switch (uriMatcher.match(uri)) {
          case 1: {
            //resource id as last path segment
            resId = Integer.parseInt(uri.getLastPathSegment());
            writeStream(context.getResources().openRawResource(resId), resId);
            break;
          }
          case 2: {
            //asset name or resource id from query parameters
            value = ShareUtils.getQueryParameter(uri, "res_asset");
            if (!TextUtils.isEmpty(value)) {
              writeStream(context.getAssets().open(value), value);
              break;
            }
            value = ShareUtils.getQueryParameter(uri, "res_id");
            if (!TextUtils.isEmpty(value)) {
              resId = Integer.parseInt(value);
              writeStream(context.getResources().openRawResource(resId), resId);
            }
            break;
          }
          case 3: {
            //asset name as last path segment
            value = uri.getLastPathSegment();
            writeStream(context.getAssets().open(value), value);
            break;
          }
        }//switch
      } catch (NumberFormatException e) {
        e.printStackTrace();
      } catch (IOException e) {
        e.printStackTrace();
      } catch (Resources.NotFoundException e) {
        e.printStackTrace();
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }//handleUri()

    /**
     * Copies inputStream to output stream.
     *
     * @param inputStream input stream, wrapped in a {@link CipherInputStream} if a cipher applies; will be closed
     *                    after done.
     * @param key         Integer or String.
     * @throws IOException
     */
    private void writeStream(InputStream inputStream, Object key) throws IOException {
      // The key's type selects the provider call: an Integer asks for a resource cipher and a
      // String for an asset cipher. A null cipher leaves the stream unencrypted.
      if (cipherProvider != null && key != null) {
        final Cipher cipher = key instanceof Integer ? cipherProvider.getCipherForResource((int) key) : key instanceof String ? cipherProvider.getCipherForAsset((String) key) : null;
        if (cipher != null) inputStream = new CipherInputStream(inputStream, cipher);
      }
      try {
        final OutputStream outputStream = socket.getOutputStream();
        try {
          final byte[] buffer = new byte[8192];
          int count;
          // Copying stops at end of stream, on interrupt, or once socket output is shut down.
          while ((count = inputStream.read(buffer)) > 0
              && !isInterrupted()
              && !socket.isOutputShutdown()) {
            outputStream.write(buffer, 0, count);
          }
          outputStream.flush();
        } finally {
          // Closing a socket's output stream also closes the socket.
          if (outputStream != null) outputStream.close();
        }
      } finally {
        // The source stream is closed even when writing fails.
        inputStream.close();
      }
    }//writeStream()

    /**
     * Called once from the `finally` block of `run`, on this handler's thread.
     */
    public abstract void onFinished(ClientHandler handler);

    @Override
    public void interrupt() {
      try {
        socket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
      super.interrupt();
    }//interrupt()

    @Override
    public void run() {
      try {
        Uri uri = readUri();
        if (uri != null) handleUri(uri);
      } finally {
        try {
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        onFinished(this);
      }
    }//run()

  }//ClientHandler

  private class AcceptThread extends Thread {

    /**
     * The size of this list is the active handler count that `run` compares with `maxThreads`.
     */
    private final List<ClientHandler> handlers;

    public AcceptThread() {
      // Handlers add and remove themselves from other threads; interrupt() iterates under this
      // list's own lock.
      handlers = Collections.synchronizedList(new ArrayList<ClientHandler>());
    }//AcceptThread()

    @Override
    public void interrupt() {
      synchronized (handlers) {
        for (ClientHandler h : handlers) h.interrupt();
      }
      super.interrupt();
    }//interrupt()

    @Override
    public void run() {
      while (!isInterrupted() && isBound()) {
        // At the limit, the loop polls every 99 ms instead of accepting, and new connections wait
        // in the socket backlog.
        if (handlers.size() >= getMaxThreads()) {
          try {
            sleep(99);
          } catch (InterruptedException e) {
            e.printStackTrace();
            // `sleep` clears the interrupt flag, so it is set again here so the loop condition
            // exits; this also closes the handlers.
            interrupt();
          }
        } else try {
          // Applied on every pass, so an idle `accept()` throws `SocketTimeoutException`, which is
          // a subclass of `InterruptedIOException`.
          setSoTimeout(getIdleTimeout());
          ClientHandler handler = new ClientHandler(accept()) {
            @Override
            public void onFinished(ClientHandler handler) {
              handlers.remove(handler);
            }//onFinished()
          };
          // The handler is added before `start()` so its own removal in `onFinished` can never run
          // before the add.
          handlers.add(handler);
          handler.start();
        } catch (InterruptedIOException e) {
          // An idle timeout shuts the server down only when no handler is active; otherwise the
          // loop accepts again.
          if (handlers.isEmpty()) {
            Log.v(TAG, "Reach max idle time, stopping server...");
            try {
              close();
            } catch (IOException e1) {
              e1.printStackTrace();
            }
            break;
          }//else continue
        } catch (IOException e) {
          e.printStackTrace();
        }
      }//while
    }//run()

  }//AcceptThread

}//ContentServer
