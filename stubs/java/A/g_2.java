package A;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/** Stand-in for AndroidX core's notification channel steps. */
public final class g_2 {
    /** The channel that the service's notification is posted on. */
    public static NotificationChannel c() {
        return new NotificationChannel("MiteRoVpnChannel", "MiteRo VPN", NotificationManager.IMPORTANCE_LOW);
    }

    public static void o(NotificationChannel channel) {
        channel.setDescription("Shows while the VPN is running");
    }
}
