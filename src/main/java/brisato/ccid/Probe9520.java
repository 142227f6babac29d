package brisato.ccid;

import brisato.hw.HardwareInterface;

import android.hardware.usb.UsbConstants;

/**
 * Tells a 0x9520 reader by its device descriptor. Holds the descriptor check the other Probe
 * classes share.
 */
class Probe9520 {
    static boolean matches(HardwareInterface hi) {
        return matches(hi, 0x9520);
    }

    /**
     * Reads the 18-byte device descriptor and compares its idVendor with 0x058F and its idProduct
     * with productId.
     */
    static boolean matches(HardwareInterface hi, int productId) {
        byte[] descriptor = new byte[18];
        int[] len = {18};
        if (!hi.usbCtrl(descriptor, UsbConstants.USB_DIR_IN, 6, 0x0100, 0, len)
                || len[0] != 18) {
            return false;
        }
        int vendorId = (descriptor[8] & 0xFF) | (descriptor[9] & 0xFF) << 8;
        int readProductId = (descriptor[10] & 0xFF) | (descriptor[11] & 0xFF) << 8;
        return vendorId == 0x058F && readProductId == productId;
    }
}
