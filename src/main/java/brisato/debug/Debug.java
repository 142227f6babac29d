package brisato.debug;

/**
 * Records error lines, tagged with a module number and the caller's source line, in the shared
 * FileLogger.
 */
public final class Debug {

    /**
     * @return the source line of the code that called this
     */
    public static int _LINE_() {
        return new Throwable().getStackTrace()[1].getLineNumber();
    }

    public static void recErrString(byte module, int line, Object... values) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append(' ').append(value);
        }
        write(module, line, text.toString());
    }

    /**
     * Records the first count bytes of data in hex.
     */
    public static void recErrString(byte module, int line, byte[] data, int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(String.format(" %02X", data[i]));
        }
        write(module, line, text.toString());
    }

    /**
     * Records code and returns it.
     */
    public static int retCode(byte module, int line, int code) {
        write(module, line, " ret=" + code);
        return code;
    }

    private static void write(byte module, int line, String text) {
        FileLogger.getInstance().write("[" + module + ":" + line + "]" + text + "\n");
    }
}
