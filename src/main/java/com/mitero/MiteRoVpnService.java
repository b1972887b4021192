/*
 * Runs a native proxy inside a foreground VpnService. A START intent posts an ongoing
 * notification, puts the service in the foreground, stops any proxy thread that is still alive,
 * and, when a TUN is requested, builds the interface from the given addresses and passes its
 * detached descriptor to native code on a new thread. A STOP intent and onDestroy both end the
 * proxy through stopProxy. stopProxy and runProxy share the volatile stopping flag, which decides
 * whether a proxy's exit also stops the service. Every path through onStartCommand returns
 * START_STICKY.
 */
package com.mitero;

import A.g_2;
import A.l_2;

import F.a_2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArraySet;

import java.util.ArrayList;
import java.util.Iterator;

public class MiteRoVpnService extends VpnService {

    /**
     * True only while stopProxy runs; runProxy reads it on the proxy thread, so it is volatile to
     * make the change visible there.
     */
    public volatile boolean stopping;
    /**
     * Assigned on each START and cleared by stopProxy after the join; runProxy never touches it.
     */
    public Thread proxyThread;

    static {
        // The native methods below need this library loaded before any instance calls them; if the
        // library is missing, class initialization fails.
        System.loadLibrary("mitero");
    }

    // Native methods
    private native void startMiteRo(int fd, String configJson);
    /**
     * Makes the blocked startMiteRo return, which lets the proxy thread finish.
     */
    private native void stopMiteRo();

    @Override
    public final void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26, so on older releases the notification is
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = g_2.c();
            g_2.o(channel);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        Log.i("MiteRoVpnService", "Stopping VPN...");
        stopProxy();
        // true removes the ongoing notification together with the foreground state.
        stopForeground(true);
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent; the proxy is then not started again.
        if (intent == null) return START_STICKY;

        String action = intent.getAction();
        if ("com.mitero.START".equals(action)) {
            String configJson = intent.getStringExtra("configJson");
            // Defaults to true, the same default the channel handler applies.
            boolean isOpenTun =  intent.getBooleanExtra("isOpenTun", true);
            ArrayList<String> tunAddresses = intent.getStringArrayListExtra("tunAddresses");

            // Show notification first
            String CHANNEL_ID = "MiteRoVpnChannel";
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // Tapping the notification opens the app's launcher activity.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_IMMUTABLE);

            ArrayList actions = new ArrayList<>();
            ArrayList persons = new ArrayList<>();
            ArrayList invisibleActions = new ArrayList<>();
            Notification notification = new Notification();
            notification.when = System.currentTimeMillis();
            notification.audioStreamType = Notification.STREAM_DEFAULT;
            ArrayList people = new ArrayList<>();
            CharSequence title = "MiteRo VPN";
            if ("MiteRo VPN".length() > 5120) {
                title = "MiteRo VPN".subSequence(0, 5120);
            }
            CharSequence contentText = "VPN is running";
            if ("VPN is running".length() > 5120) {
                contentText = "VPN is running".subSequence(0, 5120);
            }
            notification.icon = android.R.drawable.ic_secure;
            Bundle extras = new Bundle();
            int sdkInt = Build.VERSION.SDK_INT;
            Notification.Builder builder;
            if (sdkInt >= Build.VERSION_CODES.O) {
                builder = a_2.a(this);
            } else {
                builder = new Notification.Builder(this);
            }
            // Most values are copied from a fresh, empty Notification. Only the time, small icon,
            // title, text and content intent carry values set in this method.
            builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel)
                    .setContent(notification.contentView).setTicker(notification.tickerText, null)
                    .setVibrate(notification.vibrate)
                    .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                    .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
                    .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
                    .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults)
                    .setContentTitle(title).setContentText(contentText).setContentInfo(null)
                    .setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent)
                    .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0)
                    .setProgress(0, 0, false);
            builder.setLargeIcon((Icon) null);
            builder.setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
            Iterator actionIterator = actions.iterator();
            if (actionIterator.hasNext()) {
                actionIterator.next().getClass();
                throw new ClassCastException();
            }
            builder.setShowWhen(true);
            builder.setLocalOnly(false);
            builder.setGroup(null);
            builder.setSortKey(null);
            builder.setGroupSummary(false);
            builder.setCategory(null);
            builder.setColor(Notification.COLOR_DEFAULT);
            builder.setVisibility(Notification.VISIBILITY_PRIVATE);
            builder.setPublicVersion(null);
            builder.setSound(notification.sound, notification.audioAttributes);
            if (sdkInt < Build.VERSION_CODES.P) {
                int personCount = persons.size();
                ArrayList personUris = new ArrayList<>(personCount);
                Iterator personIterator = persons.iterator();
                if (personIterator.hasNext()) {
                    personIterator.next().getClass();
                    throw new ClassCastException();
                }
                int personUriCount = personUris.size();
                int total = people.size() + personUriCount;
                ArraySet mergedPeople = new ArraySet<>(total);
                mergedPeople.addAll(personUris);
                mergedPeople.addAll(people);
                people = new ArrayList<>(mergedPeople);
            }
            if (!people.isEmpty()) {
                int peopleCount = people.size();
                int index = 0;
                while (index < peopleCount) {
                    Object person = people.get(index);
                    index++;
                    builder.addPerson((String) person);
                }
            }
            Bundle builderExtras;
            if (invisibleActions.size() > 0) {
                builderExtras = new Bundle();
                Bundle carExtensions = builderExtras.getBundle("android.car.EXTENSIONS");
                if (carExtensions == null) {
                    carExtensions = new Bundle();
                }
                Bundle carExtensionsCopy = new Bundle(carExtensions);
                Bundle invisibleActionsBundle = new Bundle();
                if (invisibleActions.size() > 0) {
                    Integer.toString(0);
                    if (invisibleActions.get(0) == null) {
                        new Bundle();
                        throw null;
                    }
                    throw new ClassCastException();
                }
                carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
                carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
                builderExtras.putBundle("android.car.EXTENSIONS", carExtensions);
                extras.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
            } else {
                builderExtras = null;
            }
            builder.setExtras(builderExtras);
            builder.setRemoteInputHistory((CharSequence[]) null);
            if (sdkInt >= Build.VERSION_CODES.O) {
                a_2.h(builder);
                a_2.n(builder);
                a_2.o(builder);
                a_2.p(builder);
                a_2.j(builder);
                // CHANNEL_ID is a non-empty constant, so on API 26 and up sound, defaults, lights
                // and vibration are always cleared.
                if (!TextUtils.isEmpty(CHANNEL_ID)) {
                    builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
                }
            }
            if (sdkInt >= Build.VERSION_CODES.P) {
                Iterator personIterator = persons.iterator();
                if (personIterator.hasNext()) {
                    personIterator.next().getClass();
                    throw new ClassCastException();
                }
            }
            if (sdkInt >= Build.VERSION_CODES.Q) {
                p.a_2.a(builder);
                p.a_2.b(builder);
            }
            if (sdkInt >= 36) {
                l_2.f(builder);
            }
            Notification builtNotification;
            if (sdkInt >= Build.VERSION_CODES.O) {
                builtNotification = builder.build();
            } else {
                builtNotification = builder.build();
            }
            // From API 34 the notification goes to p.a_2.d; below that it goes to startForeground
            // with id 1.
            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    p.a_2.d(this, builtNotification);
                } else if (sdkInt >= Build.VERSION_CODES.Q) {
                    p.a_2.c(this, builtNotification);
                } else {
                    startForeground(1, builtNotification);
                }
            } else {
                startForeground(1, builtNotification);
            }

            // Now stop existing instance if any
            if (proxyThread != null && proxyThread.isAlive()) {
                Log.w("MiteRoVpnService", "VPN is already running, stopping first...");
                stopProxy();
            }

            int fd = -1;
            if (isOpenTun) {
                Builder vpnBuilder = new Builder();
                vpnBuilder.allowFamily(OsConstants.AF_INET);
                boolean hasIpv4 = false;
                boolean hasIpv6 = false;
                if (tunAddresses != null) {
                    for (String addr : tunAddresses) {
                        if (addr == null || addr.isEmpty()) continue;
                        String[] parts = addr.split("/");
                        String ip = parts[0];
                        try {
                            int prefix = parts.length > 1 ? Integer.parseInt(parts[1]) : (ip.contains(":") ? 128 : 24);
                            vpnBuilder.addAddress(ip, prefix);
                        } catch (IllegalArgumentException e) {
                            Log.e("MiteRoVpnService", "Invalid TUN address: " + addr, e);
                            stopSelf();
                            return START_STICKY;
                        }
                        if (ip.contains(":")) hasIpv6 = true;
                        else hasIpv4 = true;
                    }
                }
                // At least one IPv4 address
                if (!hasIpv4) {
                    vpnBuilder.addAddress("172.19.0.1", 24);
                }
                // IPv6 is allowed and routed only when an IPv6 address was given; otherwise only
                // IPv4 is carried.
                if (hasIpv6) {
                    vpnBuilder.allowFamily(OsConstants.AF_INET6);
                    vpnBuilder.addRoute("::", 0);
                }
                // The default route sends all IPv4 traffic into the tunnel. DNS, MTU and session
                // name are fixed here.
                vpnBuilder.addRoute("0.0.0.0", 0);
                vpnBuilder.addDnsServer("114.114.114.114")
                        .setMtu(1280)
                        .setSession("MiteRo");

                // Exclude our own app package from the VPN
                try {
                    // The app's own traffic stays outside the tunnel, and that includes the
                    // proxy's sockets in this process. A failure is only logged and setup
                    // continues.
                    vpnBuilder.addDisallowedApplication(getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e("MiteRoVpnService", "Failed to add self to disallowed list", e);
                }

                try {
                    ParcelFileDescriptor vpnInterface = vpnBuilder.establish();
                    // establish returns null when the app no longer holds VPN consent.
                    if (vpnInterface == null) {
                        Log.e("MiteRoVpnService", "Failed to establish VPN interface (VPN permission might be revoked)");
                        stopSelf();
                        return START_STICKY;
                    }
                    // detachFd passes ownership of the raw descriptor to native code, so closing
                    // the ParcelFileDescriptor will not close it.
                    fd = vpnInterface.detachFd();
                } catch (Exception e) {
                    Log.e("MiteRoVpnService", "Error establishing VPN", e);
                    stopSelf();
                    return START_STICKY;
                }
            }

            // A null or empty config is replaced by "{}".
            String finalJson = configJson != null && !configJson.isEmpty() ? configJson : "{}";
            // The lambda below needs an effectively final copy of fd, which changed after its
            // declaration.
            int finalFd = fd;

            // this is passed so the static runProxy can reach the instance's native methods and
            // the stopping flag.
            proxyThread = new Thread(() -> runProxy(this, finalFd, finalJson), "MiteRoThread");
            proxyThread.start();

        } else if ("com.mitero.STOP".equals(action)) {
            Log.i("MiteRoVpnService", "Stopping VPN...");
            // Order matters here: stopProxy waits up to 5000 ms for the thread before the
            // notification is removed and the service stops itself.
            stopProxy();
            stopForeground(true);
            stopSelf();
            return START_STICKY;
        }

        return START_STICKY;
    }

    /**
     * Runs on the proxy thread and blocks until the native proxy returns. The finally stops the
     * service when the proxy ended on its own, including on an exception, but not when stopProxy
     * ended it, so that a restart keeps the service.
     */
    public static void runProxy(MiteRoVpnService service, int fd, String configJson) {
        try {
            Log.i("MiteRoVpnService", "Starting Rust MiteRo with FD: " + fd);
            service.startMiteRo(fd, configJson);
            Log.i("MiteRoVpnService", "Rust MiteRo stopped");
        } catch (Exception e) {
            Log.e("MiteRoVpnService", "Error in Rust MiteRo", e);
        } finally {
            if (!service.stopping) service.stopSelf();
        }
    }

    /**
     * Blocks the caller for up to 5000 ms. After a timeout the thread reference is dropped even if
     * the thread is still running.
     */
    public final void stopProxy() {
        // Use flag to prevent recursive calls
        if (stopping) return;
        stopping = true;

        // Signal Rust to stop
        try {
            // An exception from the native stop is logged, and the join below still runs.
            stopMiteRo();
            Log.i("MiteRoVpnService", "Called stopMiteRo() in Rust");
        } catch (Exception e) {
            Log.e("MiteRoVpnService", "Error calling stopMiteRo()", e);
        }

        // Wait for thread to finish (with timeout to prevent hanging)
        if (proxyThread != null) {
            try {
                proxyThread.join(5000); // Max 5 seconds
            } catch (InterruptedException e) {
                Log.w("MiteRoVpnService", "Interrupted while waiting for proxy thread");
                // Restores the interrupt status that join cleared, so the caller can still see it.
                Thread.currentThread().interrupt();
            }
            proxyThread = null;
        }

        // Reset so that a later proxy thread's exit stops the service again, and a later stopProxy
        // is not skipped.
        stopping = false;
    }
}
