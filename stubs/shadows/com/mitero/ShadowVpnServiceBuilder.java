package com.mitero;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's VPN framework, which Robolectric lacks: the builder records the TUN's
 * settings, and establish opens /dev/null as the TUN device once VPN consent is given.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The settings of the last builder that was given any. */
    public static List<String> latest = new ArrayList<>();

    @RealObject private VpnService.Builder builder;
    private final List<String> settings = new ArrayList<>();

    private VpnService.Builder record(String setting) {
        settings.add(setting);
        latest = settings;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Records without checking. Android's Builder throws IllegalArgumentException for a bad
        // address or prefix length, here and in addRoute.
        return record("address " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("route " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("dns " + address);
    }

    @Implementation
    protected VpnService.Builder allowFamily(int family) {
        // Android throws IllegalArgumentException for a family other than AF_INET or AF_INET6;
        // this records any number.
        return record("family " + family);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("mtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        return record("session " + session);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("disallowed " + packageName);
    }

    /** Null while consent is missing, as the framework answers. */
    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
