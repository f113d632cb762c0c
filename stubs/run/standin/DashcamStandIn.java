// Stand-in for the dashcam (a device): a plain peer for the JSON command protocol of
// AmbarellaBridge. Every complete top-level JSON object it receives is one request, answered with
// one reply of the same msg_id and rval 0; msg_id 257 starts a session and carries its token in
// param. Over Wi-Fi and Wi-Fi Direct it listens on TCP; over Bluetooth Classic it serves the
// streams of Robolectric's Bluetooth sockets, which every createRfcommSocketToServiceRecord shares
// until ShadowBluetoothDevice.reset(): the first socket the phone connects is the command socket,
// one connected while that is up is the data socket, on which it sends `download` and keeps what
// the phone uploads.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

public class DashcamStandIn implements Closeable {
    /** The camera's Bluetooth address. */
    public static final String ADDRESS = "02:00:00:00:0D:C1";
    /** Every request received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The token of the latest session (msg_id 257); -1 before any. */
    public volatile int token = -1;
    /** Sent on the data socket once the phone connects it, then the stream ends. */
    public volatile byte[] download = new byte[0];
    /** What the phone sent on the data socket. */
    public final ByteArrayOutputStream uploaded = new ByteArrayOutputStream();
    /** When set, each reply goes out in two writes a little apart, as a link may deliver it. */
    public volatile boolean inPieces;

    private final ServerSocket server;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile boolean closed;
    private Thread bluetooth;

    private DashcamStandIn() throws IOException {
        // Every local address: loopback for Wi-Fi, and this machine's own one for Wi-Fi Direct,
        // whose bridge looks for the phone's address on the camera's network.
        server = new ServerSocket(0, 50, null);
        open.add(server);
    }

    /** Listens on an ephemeral TCP port and serves the Bluetooth sockets. */
    public static DashcamStandIn start() throws IOException {
        DashcamStandIn camera = new DashcamStandIn();
        camera.thread(camera::acceptWifi);
        camera.bluetooth = camera.thread(camera::serveBluetooth);
        return camera;
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Closes every link; returns once the phone's next Bluetooth socket is no longer served. */
    @Override public void close() {
        closed = true;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
        try {
            bluetooth.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread thread(Runnable body) {
        Thread t = new Thread(body, "dashcam stand-in");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private void acceptWifi() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                open.add(socket);
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();
                thread(() -> serve(in, out, false, () -> true));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serveBluetooth() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        BluetoothSocket command = null;
        try {
            while (true) {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(null);
                while (!closed && !socket.isConnected()) Thread.sleep(10);
                if (closed) return;
                // The phone's next socket is a new one.
                ShadowBluetoothDevice.reset();
                InputStream in = shadowOf(socket).getOutputStreamSink();
                OutputStream out = shadowOf(socket).getInputStreamFeeder();
                open.add(out);
                if (command == null || !command.isConnected()) {
                    command = socket;
                    thread(() -> serve(in, out, true, socket::isConnected));
                } else {
                    thread(() -> {
                        try (OutputStream o = out) {
                            o.write(download);
                        } catch (IOException ignored) {
                        }
                    });
                    thread(() -> serve(in, uploaded, true, socket::isConnected));
                }
            }
        } catch (IOException | InterruptedException e) {
            // closed
        }
    }

    /**
     * Reads until the stream ends or the link is down; with poll, only what is available, since
     * Robolectric's piped streams block past the socket's close. Requests are answered on out,
     * unless out is the upload sink, which keeps the bytes as they are.
     */
    private void serve(InputStream in, OutputStream out, boolean poll, BooleanSupplier up) {
        StringBuilder request = new StringBuilder();
        int depth = 0;
        boolean quoted = false, escaped = false;
        byte[] buffer = new byte[4096];
        try (OutputStream o = out) {
            while (!closed && up.getAsBoolean()) {
                int n = poll && in.available() == 0 ? 0 : in.read(buffer);
                if (n < 0) break;
                if (n == 0) {
                    Thread.sleep(10);
                    continue;
                }
                if (out == uploaded) {
                    uploaded.write(buffer, 0, n);
                    continue;
                }
                for (char c : new String(buffer, 0, n, StandardCharsets.UTF_8).toCharArray()) {
                    if (depth > 0) request.append(c);
                    if (escaped) escaped = false;
                    else if (quoted) {
                        if (c == '\\') escaped = true;
                        else if (c == '"') quoted = false;
                    } else if (c == '"') quoted = true;
                    else if (c == '{' && depth++ == 0) request.append(c);
                    else if (c == '}' && depth > 0 && --depth == 0) {
                        answer(request.toString(), o);
                        request.setLength(0);
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            // the link is gone
        }
    }

    private void answer(String request, OutputStream out) throws IOException, InterruptedException {
        requests.add(request);
        JSONObject reply = new JSONObject();
        try {
            int msgId = new JSONObject(request).getInt("msg_id");
            reply.put("rval", 0).put("msg_id", msgId);
            if (msgId == 257) reply.put("param", token = 1 + new Random().nextInt(Integer.MAX_VALUE - 1));
        } catch (org.json.JSONException e) {
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        int half = inPieces ? bytes.length / 2 : bytes.length;
        out.write(bytes, 0, half);
        out.flush();
        if (half < bytes.length) {
            Thread.sleep(100);
            out.write(bytes, half, bytes.length - half);
            out.flush();
        }
    }
}
