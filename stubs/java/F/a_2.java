/*
 * Creates builders on one fixed channel id and sets API 26 builder fields to constants.
 */
package F;

import android.app.Notification;
import android.content.Context;

/** Stand-in for AndroidX core's API 26 notification builder steps; each sets what a fresh builder holds. */
public final class a_2 {
    public static Notification.Builder a(Context context) {
        return new Notification.Builder(context, "MiteRoVpnChannel");
    }

    public static void h(Notification.Builder builder) {
        builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
    }

    public static void n(Notification.Builder builder) {
        builder.setSettingsText(null);
    }

    public static void o(Notification.Builder builder) {
        builder.setShortcutId(null);
    }

    public static void p(Notification.Builder builder) {
        builder.setTimeoutAfter(0);
    }

    public static void j(Notification.Builder builder) {
        builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
    }
}
