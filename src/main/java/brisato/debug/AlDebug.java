package brisato.debug;

import android.content.Context;

/**
 * The debug log of one HardwareInterface: opens the shared FileLogger for its context.
 */
public class AlDebug {

    public AlDebug(Context context) {
        FileLogger.getInstance().open(context);
    }

    /**
     * Static, so that a HardwareInterface made without a context can log too.
     */
    public static void log(String format, Object... args) {
        FileLogger.getInstance().write(String.format(format, args) + "\n");
    }
}
