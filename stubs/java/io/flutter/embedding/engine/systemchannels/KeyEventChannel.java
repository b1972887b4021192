package io.flutter.embedding.engine.systemchannels;

/** Stand-in for Flutter's key-event channel: only the handler told whether the framework handled an event. */
public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
