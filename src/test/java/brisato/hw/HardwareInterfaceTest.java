/*
 * Tests HardwareInterface against a simulated USB reader under Robolectric. Each test sets the
 * reader's fields, plugs it into the shared UsbManager, then drives HardwareInterface and checks
 * return codes, exception messages and the reader's counters. The fields must be set before
 * plugIn(), because the device is built from them at that point.
 */
package brisato.hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisato.stub.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class HardwareInterfaceTest {
    /**
     * The UsbManager from Robolectric's application context is the one that plugIn() registers
     * devices with, and Init is given that same manager.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /**
     * Plugs the reader in with permission granted, so any Init failure reaches the test as
     * ReaderHwException.
     */
    private HardwareInterface init(StandInReader reader) throws ReaderHwException {
        HardwareInterface hi = new HardwareInterface(HWType.eUSB, context);
        hi.Init(manager, reader.plugIn(manager, true));
        return hi;
    }

    @Test
    public void initClaimsTheCcidInterfaceAndCloseReleasesIt() throws Exception {
        HardwareInterface hi = init(new StandInReader(0x9540));
        assertTrue(hi.IsDevSet());
        // 16 matches the max packet size the reader gives both of its bulk endpoints.
        assertEquals(16, hi.getMaxTxPkLength());

        assertTrue(hi.Close());
        assertFalse(hi.IsDevSet());
    }

    /**
     * fail() throws an AssertionError, which this catch does not take, so an Init that passes
     * fails the test.
     */
    private void assertInitFails(StandInReader reader, boolean permission, String message) {
        try {
            new HardwareInterface(HWType.eUSB, context).Init(manager, reader.plugIn(manager, permission));
            fail("Init passed");
        } catch (ReaderHwException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }

    @Test
    public void initRefusesNoPermissionOtherClassesAndMissingBulkEndpoints() {
        assertInitFails(new StandInReader(0x9540), false, "Permission denied");

        StandInReader storage = new StandInReader(0x9540);
        storage.interfaceClasses = new int[] {UsbConstants.USB_CLASS_MASS_STORAGE};
        // 8 is the value of USB_CLASS_MASS_STORAGE, the class of the only interface.
        assertInitFails(storage, true, "classId not match:8/0");

        StandInReader noBulkIn = new StandInReader(0x9540);
        // Keeping the first two endpoints leaves the interrupt endpoint and bulk OUT, and drops
        // bulk IN at 0x83.
        noBulkIn.endpoints = Arrays.copyOf(noBulkIn.endpoints, 2);
        assertInitFails(noBulkIn, true, "not all endpoints found");
    }

    @Test
    @SuppressWarnings("deprecation")
    public void secondInterfaceAndNfcUseInterfaceOneWhenThereAreTwo() throws Exception {
        StandInReader twoInterfaces = new StandInReader(0x9540);
        twoInterfaces.interfaceClasses = new int[] {UsbConstants.USB_CLASS_VENDOR_SPEC, UsbConstants.USB_CLASS_CSCID};
        UsbDevice device = twoInterfaces.plugIn(manager, true);
        assertTrue(new HardwareInterface(HWType.eUSB).initSecondInterface(manager, device));
        assertTrue(new HardwareInterface(HWType.eUSB).initNFC(manager, device));

        // With only the default CCID interface, initNFC still succeeds but initSecondInterface
        // throws.
        UsbDevice oneInterface = new StandInReader(0x9540).plugIn(manager, true);
        assertTrue(new HardwareInterface(HWType.eUSB).initNFC(manager, oneInterface));
        try {
            new HardwareInterface(HWType.eUSB).initSecondInterface(manager, oneInterface);
            fail("a second interface was found");
        } catch (ReaderHwException e) {
            assertEquals("There is no second interface", e.getMessage());
        }
    }

    @Test
    public void txSendsInPacketsAndRxReadsTheReplyWithoutAContext() throws Exception {
        HardwareInterface hi = new HardwareInterface(HWType.eUSB);
        byte[] escape = new byte[40]; // three 16-byte packets: the firmware-version vendor command
        // Byte 0 is the Escape type, byte 1 the data length of 30 (10 + 30 = 40 bytes in all), and
        // byte 6 the sequence byte the reply echoes. The data bytes 0x40, 0xC7 ask the reader for
        // its firmware version.
        escape[0] = 0x6B;
        escape[1] = 30;
        escape[6] = 7;
        escape[10] = 0x40;
        escape[11] = (byte) 0xC7;
        byte[] reply = new byte[64];
        int[] length = {reply.length};
        // Before Init no device is set, and both calls are expected to return 9.
        assertEquals(9, hi.Tx(escape, escape.length));
        assertEquals(9, hi.Rx(reply, length));

        // After Init, the reader collects the packets until all 40 bytes are in, then queues one
        // reply.
        hi.Init(manager, new StandInReader(0x9540).plugIn(manager, true));
        assertEquals(0, hi.Tx(escape, escape.length));
        assertEquals(0, hi.Rx(reply, length));
        // The 18 bytes are a 10-byte header plus the 8-byte firmware answer, whose last byte 0x23
        // is at index 17.
        assertEquals(18, length[0]);
        assertEquals((byte) 0x83, reply[0]);
        assertEquals(7, reply[6]);
        assertEquals(0x23, reply[17]);

        // nothing left to read: the transfer fails and the endpoint halt is cleared
        assertEquals(1, hi.Rx(reply, length));
    }

    @Test
    public void getSerialNumberReturnsTheSerialString() throws Exception {
        byte[] serial = new byte[32];
        byte[] length = new byte[1];
        // The descriptor is 2 + 16 bytes; only the 16 bytes of UTF-16LE text are reported and
        // copied.
        assertTrue(init(new StandInReader(0x9540)).getSerialNumber(serial, length));
        assertEquals(16, length[0]);
        assertArrayEquals("12345678".getBytes(StandardCharsets.UTF_16LE), Arrays.copyOf(serial, 16));

        // 13 characters: a 28-byte descriptor, longer than 24 bytes and a multiple of four
        StandInReader longSerial = new StandInReader(0x9540);
        longSerial.serial = "ABCDEFGHIJKLM";
        assertTrue(init(longSerial).getSerialNumber(serial, length));
        assertEquals(26, length[0]);
        assertArrayEquals("ABCDEFGHIJKLM".getBytes(StandardCharsets.UTF_16LE), Arrays.copyOf(serial, 26));
    }

    @Test
    public void usbResetDeviceResetsAndOpensTheDeviceAgain() throws Exception {
        StandInReader reader = new StandInReader(0x9540);
        HardwareInterface hi = init(reader);
        // Each connection opened on the device increments connections, so 2 means Init opened one
        // and the reset opened another.
        assertTrue(hi.usbResetDevice());
        assertEquals(2, reader.connections);
        assertTrue(hi.IsDevSet());
    }
}
