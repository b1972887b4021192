/*
 * Bridges Flutter method-channel calls to VPN control on a MainActivity, and also passes key-event
 * replies on to a framework response handler. The single target field does both jobs: onMethodCall
 * casts it to MainActivity, and reply casts it to another VpnChannelHandler whose own target is
 * the KeyEventChannel.EventResponseHandler. When VPN consent is still needed, the call is not
 * answered here. Its Result and start arguments are stored on the activity and the consent screen
 * is launched with the activity's request code.
 */
package app.channel;

import android.content.Intent;
import android.net.VpnService;
import android.util.Log;

import com.github.mitero_flutter.MainActivity;
import com.mitero.MiteRoVpnService;

import io.flutter.embedding.engine.systemchannels.KeyEventChannel;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles method-channel calls in onMethodCall and key-event replies in reply. target is cast to a
 * different type in each.
 */
public final class VpnChannelHandler implements MethodChannel.MethodCallHandler, BasicMessageChannel.Reply<Object> {
    /**
     * Set once in the constructor; its runtime type must match the interface method that is
     * invoked, or the cast throws ClassCastException.
     */
    public final Object target;

    public VpnChannelHandler(Object target) {
        this.target = target;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = (MainActivity) this.target;
        // The cast above runs first, so a wrong target type fails before a null call is reported.
        Intrinsics.checkNotNullParameter(call, "call");
        String method = call.method;
        // A null method name and any unlisted name both reach notImplemented below.
        if (method != null) {
            switch (method) {
                case "isInstalled":
                    // VpnService.prepare returns null once the user has granted VPN consent, so
                    // this answers true exactly when no consent screen is needed.
                    result.success(VpnService.prepare(mainActivity) == null);
                    return;
                case "install":
                    Intent installConsent = VpnService.prepare(mainActivity);
                    if (installConsent != null) {
                        // The Result is stored before the consent activity starts and is left
                        // unanswered here, so whoever reads pendingInstallResult must complete it.
                        mainActivity.pendingInstallResult = result;
                        mainActivity.startActivityForResult(installConsent, mainActivity.installVpnRequestCode);
                        return;
                    }
                    // Consent is already granted, so the call is answered with null right away.
                    result.success(null);
                    return;
                case "start":
                    String config = call.argument("config");
                    Boolean openTun = call.argument("isOpenTun");
                    // A missing flag means true. For example, arguments holding only "config"
                    // still open a TUN and go through the consent check.
                    boolean isOpenTun = openTun != null ? openTun : true;
                    List<String> addresses = call.argument("tunAddresses");
                    // Copied into a new ArrayList; a missing list stays null, and the service then
                    // falls back to its default address.
                    ArrayList<String> tunAddresses = addresses != null ? new ArrayList<>(addresses) : null;
                    // Without a TUN no VpnService.Builder interface is created, so no consent is
                    // asked and the service starts directly.
                    if (isOpenTun) {
                        Intent startConsent = VpnService.prepare(mainActivity);
                        if (startConsent != null) {
                            mainActivity.pendingConfig = config;
                            mainActivity.pendingOpenTun = isOpenTun;
                            mainActivity.pendingTunAddresses = tunAddresses;
                            mainActivity.pendingStartResult = result;
                            mainActivity.startActivityForResult(startConsent, mainActivity.startVpnRequestCode);
                            return;
                        }
                    }
                    mainActivity.startVpnService(config, isOpenTun, tunAddresses);
                    // Answers TRUE as soon as the start is requested; this does not wait for the
                    // proxy to come up.
                    result.success(Boolean.TRUE);
                    return;
                case "stop":
                    // The stop goes out as a service intent with the STOP action that
                    // MiteRoVpnService.onStartCommand handles; the TRUE reply does not confirm
                    // that the proxy has ended.
                    Intent intent = new Intent(mainActivity, MiteRoVpnService.class);
                    intent.setAction("com.mitero.STOP");
                    mainActivity.startService(intent);
                    result.success(Boolean.TRUE);
                    return;
                case "getWorkingDirectory":
                    result.success(mainActivity.getFilesDir().getAbsolutePath());
                    return;
            }
        }
        result.notImplemented();
    }

    @Override
    public void reply(Object message) {
        VpnChannelHandler outer = (VpnChannelHandler) this.target;
        boolean handled = false;
        // A null reply counts as not handled. A missing or non-boolean "handled" field is logged
        // and also leaves handled false.
        if (message != null) {
            try {
                // The message must be a JSONObject; only a JSONException is caught here.
                handled = ((JSONObject) message).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) outer.target).onFrameworkResponse(handled);
    }
}
