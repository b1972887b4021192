package s0;

/** Stand-in for Flutter's method-call result. */
public interface j_2 {
    /** Answers the call with a value. */
    void d(Object value);

    /** Answers that the method is not implemented. */
    void b();
}
