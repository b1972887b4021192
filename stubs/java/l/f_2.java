package l;

import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

/** Stand-in for AndroidX collection's ArraySet: the values in h, their hashes at the same index in g. */
public final class f_2 extends AbstractSet<Object> {
    public int[] g = m.a_2.a;
    public Object[] h = m.a_2.b;
    private int size;

    @Override
    public boolean add(Object value) {
        int hash = Objects.hashCode(value);
        for (int i = 0; i < size; i++) {
            if (g[i] == hash && Objects.equals(h[i], value)) return false;
        }
        if (size == h.length) {
            g = Arrays.copyOf(g, Math.max(4, size * 2));
            h = Arrays.copyOf(h, g.length);
        }
        g[size] = hash;
        h[size++] = value;
        return true;
    }

    @Override
    public Iterator<Object> iterator() {
        return Arrays.asList(h).subList(0, size).iterator();
    }

    @Override
    public int size() {
        return size;
    }
}
