package brisato.example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import brisato.ccid.Reader;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * Example: sends one APDU to the card in the first USB reader attached, as an app does.
 */
public final class ApduExample {

    public static byte[] exchange(Context context, byte[] apdu) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        UsbDevice usbDevice = usbManager.getDeviceList().values().iterator().next();

        HardwareInterface hi = new HardwareInterface(HWType.eUSB, context);
        hi.Init(usbManager, usbDevice);
        try {
            Reader reader = new Reader(hi);
            int errCode = reader.open();
            if (errCode == 0) {
                errCode = reader.setPower(Reader.CCID_POWERON);
            }
            byte[] answer = new byte[258];
            int[] length = {answer.length};
            if (errCode == 0) {
                errCode = reader.transmit(apdu, apdu.length, answer, length);
                reader.close();
            }
            if (errCode != 0) {
                throw new IllegalStateException("reader error " + errCode);
            }
            return Arrays.copyOf(answer, length[0]);
        } finally {
            hi.Close();
        }
    }
}
