package brisato.ccid;

/**
 * Reads the result codes of CcidCommandChannel, which carry a failed reply as (bStatus << 8) | bError.
 */
public final class SCError {
    /**
     * @return the CCID command-status class of the code: 1 failed, 2 time extension, 0 for the plain codes
     */
    public static int maskStatus(int code) {
        return (code >> 14) & 3;
    }
}
