/*
 * Holds a Flutter call that waits on Android's VPN consent screen. The pending fields keep its
 * Result, and for a start also its config, TUN flag and addresses, until onActivityResult answers
 * the call and clears them. Request codes 1 and 2 tell an install's screen from a start's.
 */
package com.github.mitero_flutter;

import android.content.Intent;

import app.channel.VpnChannelHandler;

import com.mitero.MiteRoVpnService;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;

/**
 * Registers VpnChannelHandler on the VPN method channel, starts MiteRoVpnService, and answers the
 * calls that wait on the VPN consent screen when it returns.
 */
public class MainActivity extends FlutterActivity {
    /**
     * invokeMethod finds the handler by this exact string, so a call on any other channel name is
     * answered not implemented.
     */
    public static final String CHANNEL = "com.mitero/vpn";

    public final int installVpnRequestCode = 1;
    public final int startVpnRequestCode = 2;
    public MethodChannel.Result pendingInstallResult;
    public MethodChannel.Result pendingStartResult;
    public String pendingConfig;
    public boolean pendingOpenTun;
    public ArrayList<String> pendingTunAddresses;

    @Override
    protected void configureFlutterEngine() {
        setMethodCallHandler(CHANNEL, new VpnChannelHandler(this));
    }

    public final void startVpnService(String config, boolean isOpenTun, ArrayList<String> tunAddresses) {
        // The service reads this action and the extras configJson, isOpenTun and tunAddresses; the
        // tests build the same intent by hand.
        Intent intent = new Intent(this, MiteRoVpnService.class).setAction("com.mitero.START")
                .putExtra("configJson", config)
                .putExtra("isOpenTun", isOpenTun)
                .putStringArrayListExtra("tunAddresses", tunAddresses);
        startForegroundService(intent);
    }

    /** Install answers whether consent was given; start goes ahead with its kept arguments only if it was. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code but RESULT_OK, a cancelled screen included, counts as refused.
        boolean granted = resultCode == RESULT_OK;
        // A result with no waiting call is dropped without an answer.
        if (requestCode == installVpnRequestCode && pendingInstallResult != null) {
            pendingInstallResult.success(granted);
            pendingInstallResult = null;
        } else if (requestCode == startVpnRequestCode && pendingStartResult != null) {
            if (granted) {
                // The service is asked to start before Dart hears true.
                startVpnService(pendingConfig, pendingOpenTun, pendingTunAddresses);
            }
            pendingStartResult.success(granted);
            pendingStartResult = null;
            pendingConfig = null;
            pendingTunAddresses = null;
        }
    }
}
