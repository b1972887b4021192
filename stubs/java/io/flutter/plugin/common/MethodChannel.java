package io.flutter.plugin.common;

/** Stand-in for Flutter's method channel: only its result and handler types. */
public final class MethodChannel {
    /**
     * Flutter's Result also has error(code, message, details).
     */
    public interface Result {
        /** Answers the call with a value. */
        void success(Object value);

        /** Answers that the method is not implemented. */
        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
