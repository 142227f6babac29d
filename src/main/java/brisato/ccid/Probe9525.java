package brisato.ccid;

import brisato.hw.HardwareInterface;

/**
 * Tells a 0x9525 reader by its device descriptor.
 */
class Probe9525 {
    static boolean matches(HardwareInterface hi) {
        return Probe9520.matches(hi, 0x9525);
    }
}
