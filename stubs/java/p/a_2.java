package p;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.pm.PackageManager;

/** Stand-in for AndroidX core's API 29 builder steps and foreground start. */
public final class a_2 {
    public static void a(Notification.Builder builder) {
        builder.setAllowSystemGeneratedContextualActions(true);
    }

    public static void b(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    /** Puts the service into the foreground with id 1 and the type its manifest declares. */
    public static void c(Service service, Notification notification) {
        try {
            int type = service.getPackageManager()
                    .getServiceInfo(new ComponentName(service, service.getClass()), 0).getForegroundServiceType();
            service.startForeground(1, notification, type);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The same on API 34, where the type is required. */
    public static void d(Service service, Notification notification) {
        c(service, notification);
    }
}
