package brisato.ccid;

/**
 * Turns the debug log file on; off by default.
 */
public final class DebugSwitch {
    public static boolean enabled = false;
}
