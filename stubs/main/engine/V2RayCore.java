/*
 * Binds the loopback listener before returning, so a taken port throws to the caller of start; a
 * daemon thread then accepts clients and serves each on its own thread, copying bytes both ways
 * between client and destination. stop closes the listener and every live client, which ends those
 * copies. The config and tunnel fields are stored but never read.
 */
package engine;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the v2ray core, which is not rebuilt here. It keeps the configuration and the
 * tunnel it is handed, and serves a SOCKS5 inbound (no authentication, CONNECT only) on
 * 127.0.0.1 that relays each connection straight to its destination instead of through the
 * configured server.
 */
public class V2RayCore {
    public final String config;
    public final ParcelFileDescriptor tunnel;
    private volatile ServerSocket serverSocket;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    public V2RayCore(String config, ParcelFileDescriptor tunnel) {
        this.config = config;
        this.tunnel = tunnel;
    }

    public void start(int socksPort) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", socksPort));
        serverSocket = socket;
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    Socket client = socket.accept();
                    clients.add(client);
                    new Thread(() -> {
                        serve(client);
                        clients.remove(client);
                    }, "socks-client").start();
                } catch (IOException ignored) {
                }
            }
        }, "socks-inbound");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public boolean isRunning() {
        return serverSocket != null && !serverSocket.isClosed();
    }

    public void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            for (Socket client : clients) {
                client.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static void serve(Socket client) {
        try (Socket c = client) {
            DataInputStream in = new DataInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            // Greeting: version 5, then the offered methods; "no authentication" is chosen.
            if (in.readUnsignedByte() != 5) {
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[]{5, 0});
            // Request: version, command, reserved, address type, address, port.
            in.readUnsignedByte();
            int command = in.readUnsignedByte();
            in.readUnsignedByte();
            String host;
            int type = in.readUnsignedByte();
            if (type == 1 || type == 4) {
                byte[] address = new byte[type == 1 ? 4 : 16];
                in.readFully(address);
                host = InetAddress.getByAddress(address).getHostAddress();
            } else if (type == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                return;
            }
            int port = in.readUnsignedShort();
            if (command != 1) {
                out.write(new byte[]{5, 7, 0, 1, 0, 0, 0, 0, 0, 0});
                return;
            }
            try (Socket remote = new Socket()) {
                try {
                    remote.connect(new InetSocketAddress(host, port), 10000);
                } catch (IOException e) {
                    out.write(new byte[]{5, 5, 0, 1, 0, 0, 0, 0, 0, 0});
                    return;
                }
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                Thread upstream = new Thread(() -> pipe(in, remote), "socks-up");
                upstream.start();
                pipe(remote.getInputStream(), c);
            }
        } catch (IOException ignored) {
        }
    }

    private static void pipe(InputStream from, Socket to) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = from.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
        }
    }
}
