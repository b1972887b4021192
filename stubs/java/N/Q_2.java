package N;

import java.util.Map;

/** Stand-in for Flutter's method call: h_3 is the method's name, w(key) one of its arguments. */
public final class Q_2 {
    public final Object h_3;
    private final Map<String, Object> arguments;

    public Q_2(String method, Map<String, Object> arguments) {
        this.h_3 = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments or no such key. */
    public Object w(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
