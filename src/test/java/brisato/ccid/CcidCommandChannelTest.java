/*
 * Drives CcidCommandChannel directly over a HardwareInterface bound to a StandInReader. It checks
 * three things: a nonzero session state stops commands before sending, replies are matched first
 * by bSeq and then by message type, and XfrBlock copies no more than maxLength bytes.
 */
package brisato.ccid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class CcidCommandChannelTest {
    private static final byte[] ATR = {0x3B, 0x00};

    private final StandInReader device = new StandInReader(0x9540);
    private final HardwareInterface hi = new HardwareInterface(HWType.eUSB);
    /**
     * A null AlDebug still works, because exchange calls the static log method through the field,
     * and Java resolves that without dereferencing it.
     */
    private final CcidCommandChannel channel = new CcidCommandChannel(null);
    private final byte[] atr = new byte[32];
    private final int[] atrLength = new int[1];

    @Before
    public void plugIn() throws Exception {
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        device.atr = ATR;
        hi.Init(manager, device.plugIn(manager, true));
    }

    @Test
    public void aSessionStateIsReturnedAndNothingIsSent() {
        channel.setSessionState(9);
        assertEquals(9, channel.powerOn(hi, (byte) 0, (byte) 0, atr, atrLength));
        // iccState stays 1 because exchange returned 9 before Tx, so no IccPowerOn reached the
        // device.
        assertEquals(1, device.iccState);

        channel.setSessionState(0);
        assertEquals(0, channel.powerOn(hi, (byte) 0, (byte) 0, atr, atrLength));
        assertEquals(0, device.iccState);
    }

    @Test
    public void anEarlierCommandsReplyIsDroppedAndOneOfAnotherTypeRefused() {
        byte[] slotStatus = {0x65, 0, 0, 0, 0, 0, 0x10, 0, 0, 0};
        hi.Tx(slotStatus, slotStatus.length); // its reply is never read
        // The channel's first command gets bSeq 0. The slot-status reply with bSeq 0x10 is read
        // first and dropped, and then the ATR reply's two data bytes set atrLength.
        assertEquals(0, channel.powerOn(hi, (byte) 0, (byte) 0, atr, atrLength));
        assertEquals(2, atrLength[0]);

        slotStatus[6] = 1; // the bSeq of the channel's next command
        hi.Tx(slotStatus, slotStatus.length);
        // The stray reply is queued ahead of the power-on's and carries the same bSeq, so it ends
        // the read loop; its type 0x81 is not the expected 0x80, so exchange returns 19.
        assertEquals(19, channel.powerOn(hi, (byte) 0, (byte) 0, atr, atrLength));
    }

    @Test
    public void xfrBlockCopiesAtMostMaxLength() {
        channel.powerOn(hi, (byte) 0, (byte) 0, atr, atrLength);
        byte[] apdu = {0x00, (byte) 0xD6, 0x00, 0x00, 0x03, 1, 2, 3};
        byte[] answer = new byte[16];
        int[] length = new int[1];
        assertEquals(0, channel.sendCommand(hi, (byte) 0, apdu, apdu.length, answer, length, 2));
        // copyData limits the count to min(2, 16), so only two bytes are copied and answer[2]
        // keeps 0.
        assertEquals(2, length[0]);
        assertArrayEquals(new byte[] {1, 2, 0}, Arrays.copyOf(answer, 3));
    }
}
