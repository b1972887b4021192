package m;

/** Stand-in for AndroidX collection's shared empty arrays. */
public final class a_2 {
    public static final int[] a = new int[0];
    public static final Object[] b = new Object[0];
}
