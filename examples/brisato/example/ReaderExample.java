/*
 * Runs one session against a StandInReader with a T=1 ATR, plugged into Robolectric's USB service,
 * and prints each call's result code and output. The calls follow the order an app needs. Init
 * binds the USB device to the interface, and Reader.open starts the session. Power-on then yields
 * the ATR that card status, protocol and transmit depend on. The reader is closed before the
 * interface.
 */
package brisato.example;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisato.ccid.Reader;
import brisato.ccid.Reader.VoltageSwitch;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

/**
 * Example: one short run of the library, as an app uses it, on the stand-in reader with a card in it.
 * It prints what each call returned; run it with
 * {@code mvn -B -q test -Dtest=ReaderExample -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // These are the T1_ATR bytes of ReaderTest, which checks that power-on turns their TA1
        // 0x96, TA3 and TB3 into T=1 parameters on the device.
        StandInReader standIn = new StandInReader(0x9520);
        standIn.atr = new byte[] {0x3B, (byte) 0x90, (byte) 0x96, (byte) 0x81, 0x31, 0x20, 0x45};
        UsbDevice usbDevice = standIn.plugIn(usbManager, true);

        // The Context is passed here, so AlDebug can open the shared debug log.
        HardwareInterface hi = new HardwareInterface(HWType.eUSB, context);
        System.out.println("Init: " + hi.Init(usbManager, usbDevice));
        Reader reader = new Reader(hi);
        System.out.println("open: " + reader.open());
        System.out.println("setPower(CCID_POWERON): " + reader.setPower(Reader.CCID_POWERON));
        System.out.println("getAtrString: " + reader.getAtrString());

        byte[] status = new byte[1];
        System.out.println("getCardStatus: " + reader.getCardStatus(status) + ", status " + status[0]);
        byte[] protocol = new byte[1];
        System.out.println("getProtocol: " + reader.getProtocol(protocol) + ", protocol " + protocol[0]);

        // A SELECT (INS A4) with the two data bytes 3F 00; ReaderTest expects 3F 00 90 00 back for
        // it.
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        // 258 bytes hold the longest short-APDU answer: 256 data bytes and the two status bytes.
        byte[] answer = new byte[258];
        // The length is in-out: the capacity goes in, and the answer's length comes back.
        int[] length = {answer.length};
        int errCode = reader.transmit(apdu, apdu.length, answer, length);
        System.out.println("transmit: " + errCode + ", answer " + hex(answer, length[0]));

        byte[] serial = new byte[32];
        byte[] serialLength = new byte[1];
        errCode = reader.getSN(serial, serialLength);
        // getSN reports the length in bytes and the serial is decoded as UTF-16LE, so 16 bytes
        // give 8 characters.
        System.out.println("getSN: " + errCode + ", " + new String(serial, 0, serialLength[0], "UTF-16LE"));
        VoltageSwitch[] voltage = new VoltageSwitch[1];
        System.out.println("getCurrentVoltage: " + reader.getCurrentVoltage(voltage) + ", " + voltage[0]);

        // ReaderTest sees reader.close power the card off and return the device to mode 1, so it
        // still talks to the device and has to run before hi.Close.
        System.out.println("close: " + reader.close());
        hi.Close();
        System.out.println("Close: done");
    }

    /**
     * Formats the first length bytes as uppercase two-digit hex separated by spaces and trims the
     * trailing space: {0x3F, 0x00, 0x90, 0x00} with length 4 gives "3F 00 90 00". A length past
     * the array pads with 00 through Arrays.copyOf.
     */
    private static String hex(byte[] bytes, int length) {
        StringBuilder text = new StringBuilder();
        for (byte b : Arrays.copyOf(bytes, length)) {
            text.append(String.format("%02X ", b));
        }
        return text.toString().trim();
    }
}
