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
    public final Object target;

    public VpnChannelHandler(Object obj) {
        this.target = obj;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = (MainActivity) this.target;
        int i = MainActivity.staticFlag;
        Intrinsics.checkNotNullParameter(call, "call");
        String str = (String) call.method;
        if (str != null) {
            switch (str) {
                case "isInstalled":
                    mainActivity.getClass();
                    // prepare returns null once VPN consent has been granted, so null means
                    // installed.
                    result.success(Boolean.valueOf(VpnService.prepare(mainActivity) == null));
                    return;
                case "install":
                    mainActivity.getClass();
                    Intent prepare = VpnService.prepare(mainActivity);
                    if (prepare != null) {
                        // The result is held on the activity and answered when the consent screen
                        // returns. If consent is already granted, it is answered at once with
                        // null.
                        mainActivity.pendingInstallResult = result;
                        mainActivity.startActivityForResult(prepare, mainActivity.installVpnRequestCode);
                        return;
                    }
                    result.success(null);
                    return;
                case "start":
                    String str2 = (String) call.argument("config");
                    Boolean bool = (Boolean) call.argument("isOpenTun");
                    // Defaults to true, the same default as the service uses.
                    boolean booleanValue = bool != null ? bool.booleanValue() : true;
                    List list = (List) call.argument("tunAddresses");
                    java.util.ArrayList arrayList = list != null ? new java.util.ArrayList(list) : null;
                    // Consent is requested only when a TUN will be opened. Without a TUN, the
                    // service starts directly.
                    if (booleanValue) {
                        mainActivity.getClass();
                        Intent prepare2 = VpnService.prepare(mainActivity);
                        if (prepare2 != null) {
                            mainActivity.pendingConfig = str2;
                            mainActivity.pendingOpenTun = booleanValue;
                            // The start arguments are kept so the start can go ahead after consent
                            // is given.
                            mainActivity.pendingTunAddresses = arrayList;
                            mainActivity.pendingStartResult = result;
                            mainActivity.startActivityForResult(prepare2, mainActivity.startVpnRequestCode);
                            return;
                        }
                    }
                    mainActivity.startVpnService(str2, booleanValue, arrayList);
                    // Answers true as soon as the start is requested, not when the proxy is
                    // running.
                    result.success(Boolean.TRUE);
                    return;
                case "stop":
                    mainActivity.getClass();
                    Intent intent = new Intent(mainActivity, MiteRoVpnService.class);
                    intent.setAction("com.mitero.STOP");
                    mainActivity.startService(intent);
                    result.success(Boolean.TRUE);
                    return;
                case "getWorkingDirectory":
                    mainActivity.getClass();
                    result.success(mainActivity.getFilesDir().getAbsolutePath());
                    return;
            }
        }
        // Reached for a null or unlisted method name.
        result.notImplemented();
    }

    @Override
    public void reply(Object obj) {
        VpnChannelHandler outer = (VpnChannelHandler) this.target;
        boolean z = false;
        // A null reply counts as not handled. A missing or non-boolean "handled" field is logged
        // and also leaves z false.
        if (obj != null) {
            try {
                z = ((JSONObject) obj).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventChannel.EventResponseHandler) outer.target).onFrameworkResponse(z);
    }
}
