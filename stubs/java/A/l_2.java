package A;

import android.app.Notification;

/** Stand-in for AndroidX core's API 36 builder step. The SDK compiled against is 35, which has nothing to set. */
public final class l_2 {
    public static void f(Notification.Builder builder) {
    }
}
