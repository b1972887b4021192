package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for Flutter's method call: the method's name and its named arguments. */
public final class MethodCall {
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The named argument, or null when there are no arguments or no such key. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Flutter's version also accepts JSONObject arguments; others throw ClassCastException.
        return arguments == null ? null : (T) arguments.get(key);
    }
}
