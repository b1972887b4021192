package io.flutter.plugin.common;

/** Stand-in for Flutter's message channel: only the type of the framework's reply. */
public final class BasicMessageChannel {
    public interface Reply<T> {
        void reply(T message);
    }
}
