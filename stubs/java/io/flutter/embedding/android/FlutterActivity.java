package io.flutter.embedding.android;

import N.Q_2;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import s0.j_2;

import t0.n_2;

/**
 * Stand-in for Flutter's host activity, without engine, messenger or codec: the app registers its
 * method-call handlers when the activity is created, and the Dart side's calls reach them through
 * invokeMethod.
 */
public class FlutterActivity extends Activity {
    private final Map<String, n_2> handlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    /** Where the app registers its method-call handlers. */
    protected void configureFlutterEngine() {
    }

    protected final void setMethodCallHandler(String channel, n_2 handler) {
        handlers.put(channel, handler);
    }

    /** A method call from the Dart side; a channel with no handler answers not implemented. */
    public final void invokeMethod(String channel, String method, Map<String, Object> arguments, j_2 result) {
        n_2 handler = handlers.get(channel);
        if (handler == null) {
            result.b();
        } else {
            handler.l(new Q_2(method, arguments), result);
        }
    }
}
