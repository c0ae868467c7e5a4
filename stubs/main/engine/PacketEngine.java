package engine;

import android.os.ParcelFileDescriptor;

/**
 * Stand-in for the packet engine that would carry the tunnel's traffic to an ss: server. The
 * engine itself is not rebuilt here: this only keeps what LocalVpnService hands it and is started
 * and stopped by it.
 */
public class PacketEngine {
    public final ParcelFileDescriptor tunnel;
    public final String host;
    public final int port;
    public final String method;
    public final String password;
    public final boolean globalMode;
    /** Speed down and up, traffic cap, battery mode, download and upload check sizes. */
    public final long[] trafficSettings;
    public final boolean showTrafficMax;
    private volatile boolean running;

    public PacketEngine(ParcelFileDescriptor tunnel, String host, int port, String method, String password,
                        boolean globalMode, boolean showTrafficMax, long... trafficSettings) {
        this.tunnel = tunnel;
        this.host = host;
        this.port = port;
        this.method = method;
        this.password = password;
        this.globalMode = globalMode;
        this.showTrafficMax = showTrafficMax;
        this.trafficSettings = trafficSettings;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
