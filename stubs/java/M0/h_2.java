package M0;

import java.util.Objects;

/** Stand-in for Kotlin's parameter null check. */
public final class h_2 {
    public static void e(Object value, String name) {
        Objects.requireNonNull(value, name);
    }
}
