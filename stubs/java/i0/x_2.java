package i0;

/** Stand-in for Flutter's key-event response handler, told whether the framework handled the event. */
public interface x_2 {
    void a(boolean handled);
}
