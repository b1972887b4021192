package t0;

import N.Q_2;

import s0.j_2;

/** Stand-in for Flutter's method-call handler. */
public interface n_2 {
    void l(Q_2 call, j_2 result);
}
