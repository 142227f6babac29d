package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * Tells a 0x9522 reader by its device descriptor.
 */
class Probe9522 {
    static boolean matches(HardwareInterface hi) {
        return Probe9520.matches(hi, 0x9522);
    }
}
