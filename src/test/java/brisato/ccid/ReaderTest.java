/*
 * Exercises Reader against StandInReader devices plugged into Robolectric's USB service. It covers
 * opening and vendor checks, power-on and the ATR, the parameters set from the ATR, card status,
 * APDU transfer, escape, voltage, the serial number, close, descriptor-based detection and mode
 * switching. Each helper builds a fresh HardwareInterface and device, and results are compared
 * with Reader's numeric codes, including CCID failures packed as (bStatus << 8) | bError.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisato.ccid.Reader.VoltageSwitch;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /** T=0, with TA1 0x96 and TC1 0x05. */
    private static final byte[] T0_ATR = {0x3B, 0x52, (byte) 0x96, 0x05, 0x41, 0x42};
    /** T=1, with TA1 0x96, TD1, TD2, TA3 (IFSC 0x20) and TB3 0x45. */
    private static final byte[] T1_ATR = {0x3B, (byte) 0x90, (byte) 0x96, (byte) 0x81, 0x31, 0x20, 0x45};

    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    /** A reader outside 0x9520..0x9526 that answers the firmware query. */
    private static StandInReader device(byte[] atr) {
        StandInReader device = new StandInReader(0x9540);
        device.atr = atr;
        return device;
    }

    private Reader reader(StandInReader device) throws Exception {
        HardwareInterface hi = new HardwareInterface(HWType.eUSB);
        hi.Init(manager, device.plugIn(manager, true));
        return new Reader(hi);
    }

    private Reader open(StandInReader device) throws Exception {
        Reader reader = reader(device);
        assertEquals(0, reader.open());
        return reader;
    }

    @Test
    public void openAcceptsTheReaderAndRefusesOtherVendors() throws Exception {
        Reader reader = reader(device(null));
        assertEquals(0, reader.open(1));
        assertEquals(1, reader.slot);

        StandInReader other = device(null);
        other.vendorId = 0x1234;
        Reader refused = reader(other);
        // A foreign vendor id is refused with 4, and asking again on the refused reader gives 8,
        // not another 4.
        assertEquals(4, refused.open());
        assertEquals(8, refused.open());
    }

    @Test
    public void setPowerKeepsTheAtrUntilPowerOff() throws Exception {
        Reader reader = open(device(T0_ATR));
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        assertArrayEquals(T0_ATR, reader.getAtr());
        // getAtrString writes each byte as two uppercase hex digits followed by a space, the last
        // byte included.
        assertEquals("3B 52 96 05 41 42 ", reader.getAtrString());

        assertEquals(0, reader.setPower(Reader.CCID_POWEROFF));
        assertNull(reader.getAtr());
        assertEquals(8, reader.setPower(0));

        // Without an ATR the power-on fails with 0x42FE. That is bStatus 0x42 (command failed, ICC
        // status 2, which CCID defines as no card present) shifted up, with bError 0xFE.
        assertEquals(0x42FE, open(device(null)).setPower(Reader.CCID_POWERON));
    }

    @Test
    public void voltageStatus97MakesPowerOnSetTheParametersOfTheAtr() throws Exception {
        StandInReader t0 = device(T0_ATR);
        Reader reader = open(t0);
        reader.setPower(Reader.CCID_POWERON);
        // These are CCID's five-byte T=0 block: bmFindexDindex 0x96 from TA1, bmTCCKST0 0,
        // bGuardTimeT0 0x05 from TC1, bWaitingIntegerT0 0 and bClockStop 0.
        assertArrayEquals(new byte[] {(byte) 0x96, 0, 0x05, 0, 0}, t0.parameters);

        StandInReader t1 = device(T1_ATR);
        reader = open(t1);
        reader.setPower(Reader.CCID_POWERON);
        // These are the seven-byte T=1 block: 0x96 from TA1, bmTCCKST1 0, bGuardTimeT1 0,
        // bmWaitingIntegersT1 0x45 from TB3, bClockStop 0, bIFSC 0x20 from TA3 and bNadValue 0.
        assertArrayEquals(new byte[] {(byte) 0x96, 0, 0, 0x45, 0, 0x20, 0}, t1.parameters);
        byte[] protocol = new byte[1];
        assertEquals(0, reader.getProtocol(protocol));
        assertEquals(Reader.CCID_PROTOCOL_T1, protocol[0]);

        // no TA1: the status byte is not 0x97 and the parameters stay as the card was powered
        StandInReader noTa1 = device(new byte[] {0x3B, 0x40, 0x05});
        open(noTa1).setPower(Reader.CCID_POWERON);
        // T0 0x40 announces only TC1 (0x05), yet the guard-time byte stays 0, so this is the
        // device's own block with first byte 0x11.
        assertArrayEquals(new byte[] {0x11, 0, 0, 0, 0}, noTa1.parameters);
    }

    @Test
    public void getCardStatusReportsActiveInactiveAndAbsent() throws Exception {
        byte[] status = new byte[1];
        assertEquals(0, open(device(null)).getCardStatus(status));
        // A device made with a null ATR has no card, so the status reads absent; with an ATR the
        // card is inactive until power-on.
        assertEquals(Reader.SLOT_STATUS_CARD_ABSENT, status[0]);

        Reader reader = open(device(T0_ATR));
        assertEquals(0, reader.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_INACTIVE, status[0]);
        reader.setPower(Reader.CCID_POWERON);
        assertEquals(0, reader.getCardStatus(status));
        assertEquals(Reader.SLOT_STATUS_CARD_ACTIVE, status[0]);
        assertEquals(8, reader.getCardStatus(null));
    }

    @Test
    public void getProtocolFollowsTheAtr() throws Exception {
        byte[] protocol = new byte[1];
        // The T0 byte 0x00 announces no TD1, so the card falls back to T=0.
        Reader t0 = open(device(new byte[] {0x3B, 0x00}));
        t0.setPower(Reader.CCID_POWERON);
        assertEquals(0, t0.getProtocol(protocol));
        assertEquals(Reader.CCID_PROTOCOL_T0, protocol[0]);

        // The T0 byte 0x80 announces TD1, and TD1 0x01 names protocol T=1.
        Reader t1 = open(device(new byte[] {0x3B, (byte) 0x80, 0x01}));
        t1.setPower(Reader.CCID_POWERON);
        assertEquals(0, t1.getProtocol(protocol));
        assertEquals(Reader.CCID_PROTOCOL_T1, protocol[0]);
    }

    @Test
    public void transmitReturnsTheCardsAnswer() throws Exception {
        Reader reader = open(device(T1_ATR));
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        byte[] apdu = {0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00};
        byte[] answer = new byte[258];
        int[] length = {answer.length};
        assertEquals(0, reader.transmit(apdu, apdu.length, answer, length));
        // The device echoes the two data bytes and appends status word 90 00.
        assertArrayEquals(new byte[] {0x3F, 0x00, (byte) 0x90, 0x00}, Arrays.copyOf(answer, length[0]));
    }

    @Test
    public void transmitRefusesBeforeOpenAndWithoutBuffers() throws Exception {
        byte[] apdu = {0x00, (byte) 0xB0, 0x00, 0x00, 0x00};
        Reader reader = reader(device(T1_ATR));
        // Before open, transmit returns 9 without reaching the card.
        assertEquals(9, reader.transmit(apdu, apdu.length, new byte[16], new int[] {16}));
        reader.open();
        assertEquals(8, reader.transmit(apdu, apdu.length, null, new int[] {16}));
    }

    @Test
    public void escapeSendsVendorCommandsAndKeepsTheFailCode() throws Exception {
        Reader reader = open(device(null));
        byte[] answer = new byte[16];
        int[] length = new int[1];
        byte[] firmwareVersion = {0x40, (byte) 0xC7, 0, 0, 0, 0, 0, 0};
        assertEquals(0, reader.escape(firmwareVersion, 8, answer, length));
        // The firmware-version query answers eight bytes, and the eighth byte is 0x23 on this
        // device.
        assertEquals(8, length[0]);
        assertEquals(0x23, answer[7]);

        byte[] unknown = {0x40, (byte) 0x99, 0, 0, 0, 0, 0, 0};
        // An unknown escape fails as bStatus 0x42 with bError 0x0B, packed as 0x420B, and
        // getCmdFailCode keeps the bError alone.
        assertEquals(0x420B, reader.escape(unknown, 8, answer, length));
        assertEquals(0x0B, reader.getCmdFailCode());
    }

    @Test
    public void theSelectedVoltageIsReportedBack() throws Exception {
        Reader reader = open(device(T0_ATR));
        VoltageSwitch[] voltage = new VoltageSwitch[1];
        assertEquals(0, reader.setVoltageSupport(VoltageSwitch.Voltage3));
        assertEquals(0, reader.getCurrentVoltage(voltage));
        assertEquals(VoltageSwitch.Voltage3, voltage[0]);

        assertEquals(0, reader.setPower(Reader.CCID_POWERON, VoltageSwitch.Voltage1_8));
        assertEquals(0, reader.getCurrentVoltage(voltage));
        // Power-on with an explicit voltage replaces the selection that setVoltageSupport made.
        assertEquals(VoltageSwitch.Voltage1_8, voltage[0]);
    }

    @Test
    public void getSNReturnsTheReadersSerialNumber() throws Exception {
        byte[] serial = new byte[32];
        byte[] length = new byte[1];
        assertEquals(0, open(device(null)).getSN(serial, length));
        // The serial is sixteen bytes long, and its first byte is the character '1'.
        assertEquals(16, length[0]);
        assertEquals('1', serial[0]);
    }

    @Test
    public void closeReturnsToModeOneAndPowersTheCardOff() throws Exception {
        StandInReader device = device(T0_ATR);
        Reader reader = open(device);
        reader.setPower(Reader.CCID_POWERON);
        assertEquals(0, reader.switchMode(Reader.CardModeAT88SC1608));

        assertEquals(0, reader.close());
        // close switches the device back to mode 1 and powers the card off, leaving iccState 1 as
        // it was before any power-on.
        assertEquals(1, device.mode);
        assertEquals(1, device.iccState);
        assertEquals(4, reader.setPower(Reader.CCID_POWERON));
        // A closed reader refuses both power-on and a second close with 4.
        assertEquals(4, reader.close());

        // the closed reader still answers a voltage query and opens again
        assertEquals(0, reader.getCurrentVoltage(new VoltageSwitch[1]));
        assertEquals(0, reader.open());
        assertEquals(0, reader.setPower(Reader.CCID_POWERON));
        assertArrayEquals(T0_ATR, reader.getAtr());
    }

    @Test
    public void openResetsAndConfiguresA9520() throws Exception {
        StandInReader device = new StandInReader(0x9520);
        open(device);
        // Opening a 0x9520 shows up on the device as two connections and a configured flag.
        assertEquals(2, device.connections);
        assertEquals(true, device.configured);
    }

    /**
     * Builds a reader whose device ignores the firmware query and may stall the device-descriptor
     * request. endpoints[2] is replaced with a bulk IN endpoint (address 0x83, attributes 2) of
     * the given packet size. The method returns open's result.
     */
    private int openSilent(int productId, boolean answersDeviceDescriptor, int bulkPacketSize) throws Exception {
        StandInReader device = new StandInReader(productId);
        device.answersFirmwareQuery = false;
        device.answersDeviceDescriptor = answersDeviceDescriptor;
        device.endpoints[2] = new UsbEndpoint(0x83, 2, bulkPacketSize, 0);
        return reader(device).open();
    }

    @Test
    public void readersThatDoNotAnswerTheFirmwareQueryAreCheckedByTheirDescriptors() throws Exception {
        // These devices answer the device descriptor, so their vendor and product ids decide.
        assertEquals(0, openSilent(0x9520, true, 16));
        assertEquals(0, openSilent(0x9525, true, 16));
        // 0x9520 whose device descriptor stalls: the configuration descriptor, clock and rates decide
        assertEquals(0, openSilent(0x9520, false, 16));
        // Without the device descriptor, a 64-byte bulk packet is refused with 4. 0x9522 is
        // refused the same way, and so is 0x9540 even with the descriptor.
        assertEquals(4, openSilent(0x9520, false, 64));
        assertEquals(4, openSilent(0x9522, false, 16));
        assertEquals(4, openSilent(0x9540, true, 16));
    }

    @Test
    public void switchModeWritesAndVerifiesTheImageOfAMemoryCardMode() throws Exception {
        StandInReader device = device(null);
        // SLE4442 has an image, which is written over the device memory, and the mode becomes 4.
        assertEquals(0, open(device).switchMode(Reader.CardModeSLE4442));
        assertEquals(4, device.mode);
        byte[] written = new byte[768]; // the 600-byte image and its last block's padding
        assertArrayEquals(written, Arrays.copyOf(device.memory, 768));
        assertEquals((byte) 0xFF, device.memory[768]);

        StandInReader noImage = device(null);
        // For SLE4428 no image is written and memory keeps its 0xFF, yet the switch still returns
        // 0 and sets mode 3.
        assertEquals(0, open(noImage).switchMode(Reader.CardModeSLE4428));
        assertEquals(3, noImage.mode);
        assertEquals((byte) 0xFF, noImage.memory[0]);
    }
}
