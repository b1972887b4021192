package t0;

/** Stand-in for Flutter's reply from the framework to a message. */
public interface c_2 {
    void m(Object message);
}
