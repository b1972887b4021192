package com.mitero;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/** Stand-in for the TUN descriptor's hand-over, which Robolectric lacks: detachFd gives its number. */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
        // Unlike Android, nothing is detached; the descriptor keeps ownership.
        return getFd();
    }
}
