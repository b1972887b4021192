package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's host activity, without engine, messenger or codec: the app registers its
 * method-call handlers when the activity is created, and the Dart side's calls reach them through
 * invokeMethod.
 */
public class FlutterActivity extends Activity {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Where the app registers its method-call handlers. */
    protected void configureFlutterEngine() {
    }

    protected final void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    /** A method call from the Dart side; a channel with no handler answers not implemented. */
    public final void invokeMethod(String channel, String method, Map<String, Object> arguments, MethodChannel.Result result) {
        // Unlike Flutter, which passes calls through the engine's codec to the platform thread,
        // this calls the handler directly on the caller's thread.
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }
}
