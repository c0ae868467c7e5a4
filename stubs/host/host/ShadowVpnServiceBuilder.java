/*
 * Unlike the real VpnService.Builder, which sets up a system tunnel, each setter here only records
 * its argument in static fields. establish() returns the read end of a pipe whose write end is
 * already closed, so reads end at once.
 */
package host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device stand-in for the tests and the start example: the host has no tunnel device, so this
 * Robolectric shadow of VpnService.Builder records what a service asks for and hands back one end
 * of a pipe as the tunnel.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> allowedApplications = new ArrayList<>();
    public static final List<String> disallowedApplications = new ArrayList<>();
    public static String session;
    public static int established;

    @RealObject
    private VpnService.Builder builder;

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        allowedApplications.clear();
        disallowedApplications.clear();
        session = null;
        established = 0;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) {
        allowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApplications.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder setSession(String name) {
        session = name;
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        established++;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }
}
