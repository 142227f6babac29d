package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;

/**
 * Sends CCID bulk messages to a reader and reads their replies. Each command is a 10-byte header
 * (bMessageType, dwLength, bSlot, bSeq, three message bytes) and its data; the reply must carry the
 * expected type and the same bSeq. Result codes: a nonzero Tx/Rx code as it is, (bStatus << 8) |
 * bError for a reply whose command status is not 0, 19 for a reply of another type, else 0. Replies
 * of earlier commands are dropped.
 */
public class CcidCommandChannel {
    private static final int HEADER = 10;

    private final AlDebug debugLog;
    private int sessionState;
    private int failCode;
    private byte sequence;
    /** The last reply read, or null when the last command got none. */
    private byte[] reply;

    public CcidCommandChannel(AlDebug debugLog) {
        this.debugLog = debugLog;
    }

    /**
     * @return true for USB hardware with a device set
     */
    public static boolean isSupported(HardwareInterface hi) {
        return hi.getHWType() == HWType.eUSB && hi.IsDevSet();
    }

    /**
     * While state is nonzero every command returns it unsent.
     */
    public void setSessionState(int state) {
        sessionState = state;
    }

    /**
     * @return the bError of the last reply
     */
    public int getFailCode() {
        return failCode;
    }

    /** IccPowerOn: the ATR goes into atr. */
    public int powerOn(HardwareInterface hi, byte slot, byte voltage, byte[] atr, int[] atrLen) {
        int errCode = exchange(hi, 0x62, slot, voltage, null, 0, 0x80);
        atrLen[0] = copyData(atr, atr.length);
        return errCode;
    }

    /** IccPowerOff. */
    public int powerOff(HardwareInterface hi, byte slot) {
        return exchange(hi, 0x63, slot, (byte) 0, null, 0, 0x81);
    }

    /** GetSlotStatus: status gets bStatus, bitmask bClockStatus. */
    public int getSlotStatus(HardwareInterface hi, byte slot, byte[] status, byte[] bitmask) {
        int errCode = exchange(hi, 0x65, slot, (byte) 0, null, 0, 0x81);
        if (reply != null) {
            status[0] = reply[7];
            bitmask[0] = reply[9];
        }
        return errCode;
    }

    /** GetParameters: protocolNum gets bProtocolNum, data the protocol data structure. */
    public int getProtocol(HardwareInterface hi, byte slot, byte[] data, int[] len, byte[] protocolNum) {
        int errCode = exchange(hi, 0x6C, slot, (byte) 0, null, 0, 0x82);
        if (reply != null) {
            protocolNum[0] = reply[9];
        }
        len[0] = copyData(data, data.length);
        return errCode;
    }

    /** Escape: the reader's vendor commands. recv may be null. */
    public int sendCommand(HardwareInterface hi, byte slot, byte[] send, int sendLen, byte[] recv, int[] recvLen) {
        int errCode = exchange(hi, 0x6B, slot, (byte) 0, send, sendLen, 0x83);
        recvLen[0] = copyData(recv, recv == null ? 0 : recv.length);
        return errCode;
    }

    /** SetParameters: send is the protocol data structure of protocol[0]. */
    public int sendCommand(HardwareInterface hi, byte slot, byte[] send, int sendLen, byte[] recv, int[] recvLen,
                           byte[] protocol) {
        int errCode = exchange(hi, 0x61, slot, protocol[0], send, sendLen, 0x82);
        recvLen[0] = copyData(recv, recv == null ? 0 : recv.length);
        return errCode;
    }

    /** XfrBlock: an APDU to the card; at most maxLength bytes of the answer go into recv. */
    public int sendCommand(HardwareInterface hi, byte slot, byte[] send, int sendLen, byte[] recv, int[] recvLen,
                           int maxLength) {
        int errCode = exchange(hi, 0x6F, slot, (byte) 0, send, sendLen, 0x80);
        recvLen[0] = copyData(recv, Math.min(maxLength, recv.length));
        return errCode;
    }

    private int exchange(HardwareInterface hi, int type, byte slot, byte param, byte[] data, int dataLen,
                         int replyType) {
        reply = null;
        if (sessionState != 0) {
            return sessionState;
        }
        byte seq = sequence++;
        byte[] message = new byte[HEADER + dataLen];
        message[0] = (byte) type;
        putLength(message, dataLen);
        message[5] = slot;
        message[6] = seq;
        message[7] = param;
        if (dataLen > 0) {
            System.arraycopy(data, 0, message, HEADER, dataLen);
        }
        debugLog.log("CCID %02X seq %d, %d bytes", type, seq, dataLen);
        int errCode = hi.Tx(message, message.length);
        if (errCode != 0) {
            return errCode;
        }

        byte[] answer;
        byte[] chunk = new byte[hi.getMaxRxPkLength() * 16]; // whole packets, as bulk IN reads must ask
        do {
            answer = new byte[0];
            int need = HEADER;
            while (answer.length < need) {
                int[] len = {chunk.length};
                errCode = hi.Rx(chunk, len);
                if (errCode != 0) {
                    return errCode;
                }
                byte[] longer = new byte[answer.length + len[0]];
                System.arraycopy(answer, 0, longer, 0, answer.length);
                System.arraycopy(chunk, 0, longer, answer.length, len[0]);
                answer = longer;
                if (answer.length >= HEADER) {
                    need = HEADER + getLength(answer);
                }
            }
        } while (answer[6] != seq); // the reply of an earlier command: dropped
        if ((answer[0] & 0xFF) != replyType) {
            return 19;
        }
        reply = answer;
        int bStatus = answer[7] & 0xFF;
        if ((bStatus & 0xC0) != 0) {
            failCode = answer[8] & 0xFF;
            return (bStatus << 8) | failCode;
        }
        failCode = 0;
        return 0;
    }

    /**
     * Copies the last reply's data into to, at most limit bytes.
     *
     * @return the count copied
     */
    private int copyData(byte[] to, int limit) {
        if (reply == null || to == null) {
            return 0;
        }
        int count = Math.min(getLength(reply), limit);
        System.arraycopy(reply, HEADER, to, 0, count);
        return count;
    }

    private static void putLength(byte[] message, int length) {
        for (int i = 0; i < 4; i++) {
            message[1 + i] = (byte) (length >> (8 * i));
        }
    }

    private static int getLength(byte[] message) {
        int length = 0;
        for (int i = 0; i < 4; i++) {
            length |= (message[1 + i] & 0xFF) << (8 * i);
        }
        return length;
    }
}
