package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * Tells a 0x9526 reader by its device descriptor.
 */
class Probe9526 {
    static boolean matches(HardwareInterface hi) {
        return Probe9520.matches(hi, 0x9526);
    }
}
