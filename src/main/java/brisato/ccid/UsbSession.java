package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * The USB connection a Reader opens its session on.
 */
public class UsbSession {
    private final HardwareInterface hardwareInterface;

    public UsbSession(HardwareInterface hardwareInterface) {
        this.hardwareInterface = hardwareInterface;
    }

    /**
     * @return 0 when the interface has a device set and both bulk endpoints, else 9
     */
    public int connect() {
        if (hardwareInterface.IsDevSet() && hardwareInterface.getMaxTxPkLength() > 0
                && hardwareInterface.getMaxRxPkLength() > 0) {
            return 0;
        }
        return 9;
    }
}
