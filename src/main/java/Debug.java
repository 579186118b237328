/**
 * Holds one global debug switch, off unless something sets it.
 */
public final class Debug {
    public static boolean enabled = false;
}
