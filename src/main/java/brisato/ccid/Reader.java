/*
 * Drives one slot of a USB smart-card reader through a CcidCommandChannel. A caller builds it
 * around a HardwareInterface and calls open(), which confirms the device and powers the card off.
 * The caller then powers the card on, reads its ATR, status, protocol or voltage, sends APDUs or
 * escape commands, and finally calls close(). Two flags carry the lifecycle: opened becomes true
 * once open() accepts the device, and ready becomes true once open() finishes. Most calls return
 * code 4 or 9 when these are not set. Fixed 8-byte command blocks go through the same channel,
 * including the mode switch and the firmware image upload with its read-back check in switchMode,
 * while a SessionGuard is marked by escape and transmit, finished by getCardStatus and released
 * after successful power changes and close.
 */
package brisato.ccid;

import brisato.debug.AlDebug;
import brisato.debug.Debug;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.hw.ReaderHwException;

import android.hardware.usb.UsbDevice;

/**
 * Holds per-slot state. A rejected open() nulls hardwareInterface, commandChannel and atrInfo, so
 * such an instance cannot be reopened: a later open() returns 8.
 */
public class Reader {
    /**
     * Set by open() once the device is accepted, before the configuration command and the initial
     * power-off; cleared by close().
     */
    private boolean opened;
    protected byte slot;               /* slot number */
    /**
     * Set only as the last step of open(). A failed configuration command leaves opened true but
     * ready false, and transmit, escape, getCardStatus, getProtocol and getSN then return 9.
     */
    private boolean ready;             /* true after a successful open() */
    private HardwareInterface hardwareInterface;
    /**
     * Created and connected in open() only when isDeviceSet() holds; close() drops it.
     */
    private UsbSession usbSession;
    /**
     * Holds the ATR loaded on power-on and is reset on power-off; it is null after open() rejects
     * the device.
     */
    private DeviceDescriptor atrInfo;
    
    /**
     * Replaced by a fresh channel in close() only after powerOff succeeds.
     */
    private CcidCommandChannel commandChannel;
    /**
     * Recreated in open() with the same arguments the constructor uses.
     */
    private SessionGuard sessionGuard;
    /**
     * Stored by open() for a supported USB device and stays 0 until then. switchMode uses it to
     * decide whether a failed firmware read is forgiven.
     */
    private int productId;

    private AlDebug debugLog;

    /**
     * setPower(int) accepts only these two values; any other value yields code 8.
     */
    public static final int CCID_POWERON = 1;
    public static final int CCID_POWEROFF = -1;

    /**
     * Compared with the low two bits of the slot status in getCardStatus.
     */
    public static final byte SLOT_STATUS_CARD_ACTIVE = (byte) 0x00;
    public static final byte SLOT_STATUS_CARD_INACTIVE = (byte) 0x01;
    public static final byte SLOT_STATUS_CARD_ABSENT = (byte) 0x02;

    /**
     * Reported by getProtocol, which maps the channel's protocol number 0 to T0 and 1 to T1. NA is
     * the default for any other number and on failure.
     */
    public static final byte CCID_PROTOCOL_T0 = (byte) 0x01;
    public static final byte CCID_PROTOCOL_T1 = (byte) 0x02;
    public static final byte CCID_PROTOCOL_NA = (byte) 0x03;

    

    /**
     * Mode bytes for switchMode, sent as the third byte of its command. ASYNC also skips the
     * firmware image step and is the mode close() switches back to.
     */
    static public final byte CardModeASYNC						=0x01;
    static public final byte CardModeI2C						=0x02;
    static public final byte CardModeSLE4428					=0x03;
    static public final byte CardModeSLE4442					=0x04;
    static public final byte CardModeAT88SC1608					=0x05;
    static public final byte CardModeINPHONE					=0x06;
    static public final byte CardModeAT45D041					=0x07;
    static public final byte CardModeSLE6636					=0x08;
    static public final byte CardModeAT88SC102					=0x09;
    static public final byte CardModeAT88SC153					=0x10;
    

    /**
     * Uses slot 0 and throws ReaderException if the interface has no device object.
     */
    public Reader(HardwareInterface hardwareInterface) throws ReaderException {
        setSlot((byte)0);
        initHardware(hardwareInterface);
    }

    public Reader(HardwareInterface hardwareInterface, byte slot) throws ReaderException {
        setSlot(slot);
        initHardware(hardwareInterface);
    }

    /**
     * Leaves a closed, not-ready reader with a fresh channel, empty descriptor and guard; no
     * command is sent here. The debug log taken from the interface is handed to the channel.
     */
    private void initHardware(final HardwareInterface hardwareInterface) throws ReaderException {
        
        debugLog = (AlDebug)hardwareInterface.getPrivateData();
        Debug.recErrString((byte) 4, Debug._LINE_());
        this.hardwareInterface = hardwareInterface;
        opened = false;

        // The channel, descriptor and guard are only built after this check passes.
        if ((this.hardwareInterface == null) || this.hardwareInterface.getmDevObj() == null) {
            throw new ReaderException("Hardware Interface parameter is invalid");
        }
        ready = false;
        commandChannel = new CcidCommandChannel(debugLog);
        atrInfo = new DeviceDescriptor();
        sessionGuard = new SessionGuard(null, null, (byte) 96);
    }

    /**
     * Disposes and resets all data and states associated with this reader.
     * @return the last error code
     */
    public int close() {
        Debug.recErrString((byte) 4, Debug._LINE_());
        // Checks run in order: device first (9), then opened (4).
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (! opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }
        // switch back to normal mode
        switchMode(CardModeASYNC);
        // The result of switchMode above is not read; close goes on clearing state whatever the
        // mode switch returned.
        atrInfo.reset();

        // The state is cleared before powerOff. That call needs only hardwareInterface and slot,
        // which stay set. If powerOff fails, opened is already false, so a second close() returns
        // 4 instead of retrying. atrInfo and commandChannel start fresh, as a new Reader's do, so
        // that open() and the voltage calls work again.
        usbSession = null;
        atrInfo.reset();
        atrInfo = new DeviceDescriptor();
        ready = false;
        opened = false;
        int ret = commandChannel.powerOff(hardwareInterface, slot);
        if (ret != 0) {
            return ret;
        }

        // Reached only when powerOff returned 0. After a failed power-off, the old channel and
        // guard are kept.
        commandChannel = new CcidCommandChannel(debugLog);

        sessionGuard.release();

        return ret;
    }
    
    /**
     * Sends a caller-built command block through the channel unchanged and returns its code. It
     * requires device set, ready and opened, checked in that order (9, 9, 4). The guard is marked
     * before sending, so it is marked even when the command fails.
     */
    public int escape(final byte[] pabySend, final int sendLength, final byte[] pabyRecv, final int[] pdwLength)
    {
        Debug.recErrString((byte) 4, Debug._LINE_());

        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        if (! isReady()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (! opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        sessionGuard.mark();
        // do escape command
        int errCode = commandChannel.sendCommand(hardwareInterface, slot, pabySend, sendLength, pabyRecv, pdwLength);
        return errCode;
    }

    /**
     *
     * @return the card's atr
     */
    public byte[] getAtr() {
        Debug.recErrString((byte) 4, Debug._LINE_());
        // Returns null, not an error code, when not opened; otherwise it returns the descriptor's
        // data as loaded by setPower(CCID_POWERON).
        if (!opened) {
            return null;
        }
        // A failed open() sets atrInfo to null, so this check is needed even when opened is true.
        if (atrInfo == null) {
            return null;
        }
        return atrInfo.getData();
    }

    /**
     *
     * @return the card's atr as a string
     */
    public String getAtrString() {
        // Same guards as getAtr; the hex text comes from the descriptor.
        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!opened) {
            return null;
        }
        if (atrInfo == null) {
            return null;
        }

        return atrInfo.getHexDump();
    }

    /**
     * Reads the status of the card in the slot.
     * @param pByte receives the card status: active, inactive or absent
     * @return the error code
     */
    public int getCardStatus(byte[] pByte) {
        // status and bitmask both receive slot data from the channel, but only status is read
        // here.
        byte[] status = new byte[1];
        byte[] bitmask = new byte[1];
        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        
        if (! isReady()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (!opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        // Guards give 9, 9, 4 and 8 in this order: device, ready, opened, output array.
        if (pByte == null) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 8);
        }

        int errCode = commandChannel.getSlotStatus(hardwareInterface, slot, status, bitmask);
        Debug.recErrString((byte) 4, Debug._LINE_(), errCode);
        // The masked result decides the path. 2 counts as success and the code becomes 0, and 1 is
        // returned as it is. Any other value goes on to decode the status with the original code
        // kept, so a nonzero code can come back together with a filled pByte.
        if (SCError.maskStatus(errCode) == 2) {
            errCode = 0;
        }
        else if (SCError.maskStatus(errCode) == 1) {
            return errCode;
        }

            // The guard is finished whenever the status is decoded, including when errCode is
            // nonzero.
            sessionGuard.finish();
            Debug.recErrString((byte) 4, Debug._LINE_(), status[0]);
            // Only the low two bits matter; for example, status 0x42 gives 2, absent. A value of 3
            // matches no case and leaves pByte[0] as the caller set it.
            switch (status[0] & 0x03) {
            case SLOT_STATUS_CARD_ACTIVE:
                pByte[0] = SLOT_STATUS_CARD_ACTIVE;
                break;
            case SLOT_STATUS_CARD_INACTIVE:
                pByte[0] = SLOT_STATUS_CARD_INACTIVE;
                break;
            case SLOT_STATUS_CARD_ABSENT:
                pByte[0] = SLOT_STATUS_CARD_ABSENT;
                break;
            default:
                break;
            }
            

        return errCode;
    }

    /**
     * Needs device set and opened but not ready, so it still answers after open() fails in its
     * configuration command.
     */
    public int getCmdFailCode() {

        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        if (! opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        return commandChannel.getFailCode();
    }

    /**
     * @return the currently selected device
     */
    public HardwareInterface getCurrentDev() {
        return hardwareInterface;
    }

    /**
     * Sends a fixed 8-byte command into an 18-byte reply buffer and returns the channel's code
     * unchanged on failure. Only reply lengths 6 and 8 are accepted; others give 19. On success
     * the two version bytes at reply offsets 6 and 7 fill the caller's 2-byte buffer. It checks
     * only isDeviceSet, since open() calls it before opened is set.
     */
    private int readFirmwareVersion(byte[] firmwareVersionBuffer) {
        byte[] data = new byte[18];
        int[] len = new int[1];

        Debug.recErrString((byte) 4, Debug._LINE_());

        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        byte[] cmd = new byte[8];
        cmd[0]=0x40;
        cmd[1]=(byte)0xc7;
        cmd[2]=0;
        cmd[3]=0;
        cmd[4]=0;
        cmd[5]=0;
        cmd[6]=0;
        cmd[7]=0;

        int errCode = commandChannel.sendCommand(hardwareInterface, slot, cmd, 8, data, len);

        if (errCode != 0) {
            return errCode;
        }
        Debug.recErrString((byte) 4, Debug._LINE_(), len[0]);
        if (len[0] != 6 && len[0] != 8) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 19);
        }

        firmwareVersionBuffer[0] = data[6];
        firmwareVersionBuffer[1] = data[7];

        Debug.recErrString((byte) 4, Debug._LINE_(), firmwareVersionBuffer[0], firmwareVersionBuffer[1]);

        return 0;
    }

    /**
     * Reads the current used protocol for this card.
     * @param pByte receives the protocol
     * @return the error code
     */
    public int getProtocol(byte[] pByte) {
        byte[] protocolData = new byte[7];
        byte[] bProtocolNum = new byte[1];
        int[] len = new int[1];
        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        if (! isReady()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (!opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        if (pByte == null) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 8);
        }

        // NA is written before the query, so pByte keeps it on failure and for any protocol number
        // other than 0 or 1.
        pByte[0] = CCID_PROTOCOL_NA;
        // protocolData and len are filled by the channel but not read here; only bProtocolNum is.
        int errCode = commandChannel.getProtocol(hardwareInterface, slot, protocolData, len, bProtocolNum);

        if (errCode != 0) {
            return errCode;
        }

        Debug.recErrString((byte) 4, Debug._LINE_(), bProtocolNum[0]);
        if (bProtocolNum[0] == 0) {
            pByte[0] = CCID_PROTOCOL_T0;
        }
        else if (bProtocolNum[0] == 1) {
            pByte[0] = CCID_PROTOCOL_T1;
        }

        return errCode;
    }    

    /**
     * Reads the reader's serial number.
     * @return the error code
     */
    public int getSN(byte[] snBuffer, byte[] pDwSize) {
        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        if (! isReady()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (!opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        if (snBuffer == null || pDwSize == null) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 8);
        }

        // Read straight from the hardware interface, not through the channel. A false return or
        // any exception gives code 2.
        try {
            boolean b = hardwareInterface.getSerialNumber(snBuffer, pDwSize);
            if (!b) {
                return Debug.retCode((byte) 4, Debug._LINE_(), 2);
            }
        } catch (Exception ex) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 2);
        }

        return 0;
    }

    /**
     * Reads the voltage currently selected by the reader.
     * @param voltage receives the voltage in its first element
     * @return the error code
     */
    public int getCurrentVoltage(VoltageSwitch[] voltage) {
        byte[] answerToReset = new byte[1];
        byte[] pByteVoltage = new byte[1];
        byte[] pByteVoltageError = new byte[1];

        // A null array gives 20 and an empty one 8, with no logging.
        if (voltage == null) {
            return 20;
        }
        if (voltage.length <= 0) {
            return 8;
        }

        int errCode = readVoltageStatus(answerToReset, pByteVoltage, pByteVoltageError);

        // A failed read is logged with the error byte and turned into 0, leaving voltage[0] as the
        // caller set it.
        if (errCode != 0) {
            Debug.recErrString((byte) 4, Debug._LINE_(), pByteVoltageError[0]);
            errCode = 0;
        }
        else {
            VoltageSwitch returnVoltage=VoltageSwitch.Auto;
            // Reply codes 1 to 3 differ from the enum's command bytes 4 to 6, so this mapping is
            // kept apart from toByte(). Any other code, such as 0, yields Auto.
            switch(pByteVoltage[0]){
                case 0x01: returnVoltage=VoltageSwitch.Voltage1_8; break;
                case 0x02: returnVoltage=VoltageSwitch.Voltage3; break;
                case 0x03: returnVoltage=VoltageSwitch.Voltage5; break;
            }
            voltage[0] = returnVoltage;
        }

        return errCode;
    }

    /**
     * Sends a fixed 8-byte query into a 300-byte buffer. On success the three status bytes come
     * from reply offsets 32, 33 and 34; on failure the outputs are left unchanged. It checks only
     * isDeviceSet, so setPower can call it during power-on.
     */
    private int readVoltageStatus(byte[] answerToReset, byte[] pByteVoltage, byte[] pByteVoltageError) {
        int[] len = new int[1];
        byte[] data = new byte[300];

        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        byte [] cmd = new byte[8];
        cmd[0]=(byte)0x40;
        cmd[1]=(byte)0x56;
        cmd[2]=(byte)0x00;
        cmd[3]=(byte)0x00;
        cmd[4]=(byte)0x00;
        cmd[5]=(byte)0x00;
        cmd[6]=(byte)0x00;
        cmd[7]=(byte)0x00;

        int errCode = commandChannel.sendCommand(hardwareInterface, slot, cmd, 8, data, len);

        Debug.recErrString((byte) 4, Debug._LINE_(), errCode);
        if (errCode == 0) {
            answerToReset[0] = data[32];
            pByteVoltage[0] = data[33];
            pByteVoltageError[0] = data[34];
            Debug.recErrString((byte) 4, Debug._LINE_(), answerToReset[0], pByteVoltage[0], pByteVoltageError[0]);
        }
        
        return errCode;
    }

    private boolean isReady() {
        if (! ready) {
            return false;
        }
        return true;
    }

    /**
     * Both the interface and its own device flag must be set. Because open() nulls
     * hardwareInterface on rejection, this turns false afterwards.
     */
    private boolean isDeviceSet() {
        if (hardwareInterface == null) {
            return false;
        }
        if (!hardwareInterface.IsDevSet()) {
            return false;
        }
        return true;
    }

    /**
     * True only for a USB device with vendor 0x058F and product 0x9520; other hardware types give
     * false without reading the device object. It selects the USB reset in open() and the
     * configuration command.
     */
    private boolean isUsbReaderModel() {
        boolean bUsbReaderModel = false;
        HWType hwt = hardwareInterface.getHWType();
        switch (hwt) {
            case eUSB:
                UsbDevice dev = (UsbDevice) hardwareInterface.getmDevObj();
                if (dev.getVendorId() == 0x058F && dev.getProductId() == 0x9520) {
                    bUsbReaderModel = true;
                }
                break;
            default:
                break;
        }
        return bUsbReaderModel;
    }

    /**
     * Opens a connection to the device.
     * Allocates the resources needed to talk to the device, obj. states initialized.
     * @param slot the slot number used
     * @return the error code
     */
    public int open(int slot) {
        // The slot is stored before opening and stays set even if open() fails.
        this.setSlot((byte) slot);

        return open();
    }

    /**
     * Opens a connection to the device.
     * Allocates the resources needed to talk to the device, obj. states initialized.
     * @return the error code
     */
    public int open() { 
        Debug.recErrString((byte) 4, Debug._LINE_());
        // Also reached on a Reader whose earlier open() rejected the device and nulled
        // hardwareInterface.
        if (hardwareInterface == null || hardwareInterface.getmDevObj() == null) {
            return 8;
        }

        // The matching model is reset before connecting. A reset failure aborts with 19 and leaves
        // opened false.
        if (isUsbReaderModel()) {
            try {
                this.hardwareInterface.usbResetDevice();
            } catch (ReaderHwException ex) {
                ex.printStackTrace();
                return 19;
            }
        }

        // Check the status of the connection to the Reader:
        Debug.recErrString((byte) 4, Debug._LINE_());
        // The session status is handed to the channel. Without a set device, no session is created
        // and the channel is not told anything.
        if (isDeviceSet()) {
            usbSession = new UsbSession (hardwareInterface);
            // Open the reader
            final int status = usbSession.connect();
            commandChannel.setSessionState(status);
        }
        
        // A fresh guard replaces the earlier one, so each open starts with a new guard.
        sessionGuard = new SessionGuard(null, null, (byte) 96);

        // get the device and product IDs:
        int errCode = 0;
        UsbDevice dev = null;
        HWType hwt = hardwareInterface.getHWType();
        
        byte[] firmwareVersionBuffer = new byte[2];
        Debug.recErrString((byte) 4, Debug._LINE_());

        boolean isSupportedDevice = false;
        // Only USB devices with one of these two vendor IDs are candidates; any other type or
        // vendor is rejected with 4.
        switch (hwt) {
            case eUSB:
                dev = (UsbDevice) hardwareInterface.getmDevObj();
                if (dev.getVendorId() == 0x058F || dev.getVendorId() == 0x2CE3) {
                    isSupportedDevice = true;
                }
                break;
            default:
                break;
        }
        
        // Check that the reader answers
        if (isSupportedDevice) {
            productId = dev.getProductId();
            // For products 0x9520 to 0x9526, a failed firmware read falls back to the USB
            // descriptor check. For example, product 0x9523 with no firmware answer is still
            // accepted if verifyDevice passes. Other products must answer the firmware read.
            if (productId >= 0x9520 && productId <= 0x9526) {
                errCode = readFirmwareVersion(firmwareVersionBuffer);
                if (errCode != 0) {
                    // Verify USB descriptors to ensure Reader validity:
                    if (DeviceDescriptor.verifyDevice(hardwareInterface, dev.getProductId())) {
                        isSupportedDevice = true;
                    } else {
                        isSupportedDevice = false;
                    }
                } else {
                    isSupportedDevice = true;
                }
            } else {
                errCode = readFirmwareVersion(firmwareVersionBuffer);
                if (errCode != 0) {
                    isSupportedDevice = false;
                } else {
                    isSupportedDevice = true;
                }
            }
        }
        // Rejection clears the hardware, channel and descriptor, so later calls return 9, 8 or
        // null.
        if (! isSupportedDevice) {
            hardwareInterface = null;
            commandChannel = null;
            atrInfo = null;
            return 4;
        }


        

        // Reader is confirmed and is now open.
        opened = true;
        // Send a vendor configuration command when the reader supports it
        if (isUsbReaderModel() && CcidCommandChannel.isSupported(hardwareInterface)) {
            // Sent only for the model isUsbReaderModel() matches and when the channel reports
            // support; the reply buffer is not read. A failure returns 19 with opened already true
            // and ready still false.
            byte[] buffer = new byte[8];
            int[] len = new int[1];
            Debug.recErrString((byte) 4, Debug._LINE_());
            if (! isDeviceSet()) {
                errCode = Debug.retCode((byte) 4, Debug._LINE_(), 9);
            } else {
                byte[] cmdExch = new byte[8];
                cmdExch[0] = (byte) 0x40;
                cmdExch[1] = (byte) 0xA1;
                cmdExch[2] = (byte) 0x05;
                cmdExch[3] = (byte) 0x8F;
                cmdExch[4] = (byte) 0x20;
                cmdExch[5] = (byte) 0x00;
                cmdExch[6] = (byte) 0x00;
                cmdExch[7] = (byte) 0x00;
                errCode = commandChannel.sendCommand(hardwareInterface, slot, cmdExch, 8, buffer, len);
            }
            if (errCode != 0) {
                return 19;
            }
        }


        // Start with the card powered off
        errCode = setPower(CCID_POWEROFF);
        // ready is set after the power-off whatever setPower returned, and open() reports 0.
        ready = true;
        
        return 0;
    }

    /**
     * @param powerOnOffSwitch 1 to power the card on, -1 to power it off
     * @param voltage the voltage to select first
     * @return the error code
     */
    public int setPower(int powerOnOffSwitch, VoltageSwitch voltage) {
        // The voltage is selected first. If that command fails, the power state is left unchanged.
        int errCode = setVoltageSupport(voltage);
        if (errCode != 0) {
            return errCode;
        }
        return setPower(powerOnOffSwitch);
    }
            
    public int setPower(int powerOnOffSwitch) {
        // Receives up to 64 ATR bytes from power-on; the length comes back in pAtrLen[0].
        byte[] pAtrInfo = new byte[64];
        int[] pAtrLen = new int[1];

        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (! opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        int errCode = 0;

        if (powerOnOffSwitch == CCID_POWERON) {
            errCode = commandChannel.powerOn(hardwareInterface, slot, (byte) 0, pAtrInfo, pAtrLen);
            if (errCode == 0) {
                // The ATR loaded here supplies the protocol and the TC1, TC2, TA3 and TB3 bytes
                // used to build the request below.
                atrInfo.load(pAtrInfo, pAtrLen[0]);

                byte[] pAnswerToReset = new byte[1];
                byte[] pByteVoltage = new byte[1];
                byte[] pByteVoltageError = new byte[1];
                byte[] pbySend = null;
                byte[] pSendRecvBuffer = null;
                int[] pdwlen = new int[1];
                int pdwLength = 0;
                Debug.recErrString((byte) 4, Debug._LINE_());
                // Read after each successful power-on. A failed read, or any status byte other
                // than 0x97, sends no request and keeps the power-on result.
                int errCodeTmp = readVoltageStatus(pAnswerToReset, pByteVoltage, pByteVoltageError);
                if (errCodeTmp == 0) {
                    Debug.recErrString((byte) 4, Debug._LINE_(), pByteVoltageError[0]);
                    if (pByteVoltageError[0] == (byte) 0x97) {
                        // status byte 0x97: send a PPS request built from the ATR
                        byte protocol[] = new byte[1];
                        // The ATR protocol byte travels as the last argument of sendCommand.
                        protocol[0] = atrInfo.protocol;
                        Debug.recErrString((byte) 4, Debug._LINE_(), protocol[0]);
                        // The length depends on the ATR's protocol: T=0 gives a 5-byte request
                        // (TC1, TC2) and T=1 a 7-byte request (TC1, TB3, TA3).
                        if (atrInfo.protocol == 0) {
                            pbySend = new byte[5];
                            pSendRecvBuffer = new byte[5];
                            pdwLength = 5;
                            // For example, tc1 0x05 and tc2 0x0A give the bytes 96 00 05 0A 00.
                            pbySend[0] = (byte)0x96;
                            pbySend[1] = 0;
                            pbySend[2] = atrInfo.tc1;
                            pbySend[3] = atrInfo.tc2;  
                            pbySend[4] = 0;
                        }
                        else if (atrInfo.protocol == 1) {
                            pbySend = new byte[7];
                            pSendRecvBuffer = new byte[7];
                            pdwLength = 7;
                            pbySend[0] = (byte)0x96;
                            pbySend[1] = 0;
                            pbySend[2] = atrInfo.tc1;
                            pbySend[3] = atrInfo.tb3;
                            pbySend[4] = 0;
                            pbySend[5] = atrInfo.ta3;
                            pbySend[6] = 0;
                        }
                        // Its result is not checked. errCode keeps the power-on result.
                        commandChannel.sendCommand(hardwareInterface, slot, pbySend, pdwLength, pSendRecvBuffer, pdwlen, protocol);
                    }
                }
            }
        } else if (powerOnOffSwitch == CCID_POWEROFF) {
            errCode = commandChannel.powerOff(hardwareInterface, slot);
            // The descriptor is reset even if the power-off command fails.
            atrInfo.reset();
        } else {
            errCode = Debug.retCode((byte) 4, Debug._LINE_(), 8);
        }

        // The guard is released only after a successful power change, never after code 8.
        if (errCode == 0) {
            sessionGuard.release();
        }

        return errCode;
    }

    /**
     * @param fn the slot number used
     */
    public void setSlot(byte fn) {
        this.slot = fn;
    }

    /**
     * Each constant carries the byte setVoltageSupport sends as the fourth command byte, and a
     * label returned by toString() that equals the constant's name.
     */
    public enum VoltageSwitch {

        Voltage1_8 ((byte)0x04),
        Voltage3 ((byte)0x05),
        Voltage5 ((byte)0x06),
        Auto ((byte)0x00);
        
        private String label;
        private byte abyVS;
        private VoltageSwitch(byte volt){
            this.abyVS = volt;
            // All four constants hit a case, so every label is set.
            switch (volt) {
                case 0x00:
                    label = "Auto";
                    break;
                case 0x04:
                    label = "Voltage1_8";
                    break;
                case 0x05:
                    label = "Voltage3";
                    break;
                case 0x06:
                    label = "Voltage5";
                    break;
                default:
                    break;
            }
        }
        public final byte toByte(){
            return this.abyVS;
        }

        @Override
        public final String toString() {
            return this.label;
        }

    }

    /**
     * Sends the selection as the fourth byte of a fixed command; for example, Voltage3 gives 40 57
     * 00 05 00 00 00 00. The 8-byte reply is not read and the channel's code is returned. It needs
     * only isDeviceSet, not opened.
     */
    public int setVoltageSupport(VoltageSwitch voltage) {
        int[] len = new int[1];
        byte [] data = new byte[8];

        Debug.recErrString((byte) 4, Debug._LINE_());
        new StringBuilder("setVoltageSupport() ").append(voltage.toString()).append("-").append(voltage.toByte());

        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        byte [] cmd = new byte[8];
        cmd[0]=(byte)0x40;
        cmd[1]=(byte)0x57;
        cmd[2]=(byte)0x00;
        cmd[3]=voltage.toByte();  // voltage selection
        cmd[4]=(byte)0x00;
        cmd[5]=(byte)0x00;
        cmd[6]=(byte)0x00;
        cmd[7]=(byte)0x00;
 
        return commandChannel.sendCommand(hardwareInterface, slot, cmd, 8, data, len);
    }


    public int switchMode(byte mode) {
        int[] len = new int[1];
        byte[] data = new byte[16];

        byte [] firmwareVersionBuffer = new byte[2];
        Debug.recErrString((byte) 4, Debug._LINE_(), Integer.toString(mode));

        Debug.recErrString((byte) 4, Debug._LINE_(), mode);

        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        if (!opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        // The firmware version selects the image. For products 0x9520 to 0x9526 a failed read is
        // forgiven and the image step is skipped; for other products the read error is returned
        // before any mode command.
        int errCode = readFirmwareVersion(firmwareVersionBuffer);

        boolean isNotNxp = true;
        if (productId >= 0x9520 && productId <= 0x9526 && errCode != 0) {
            isNotNxp = false;
            errCode = 0;
        }
        
        
        // ASYNC never loads an image, whatever the product.
        if (mode == CardModeASYNC) {
            isNotNxp = false;
        }
        if (errCode != 0) {
            return errCode;
        }
         
        byte [] cmd = new byte[8];
        cmd[0]=(byte)0x40;
        cmd[1]=(byte)0x50;
        cmd[2]=mode;
        cmd[3]=(byte)0x00;
        cmd[4]=(byte)0x00;
        cmd[5]=(byte)0x00;
        cmd[6]=(byte)0x00;
        cmd[7]=(byte)0x00;
 
        errCode = commandChannel.sendCommand(hardwareInterface, slot, cmd, 8, data, len);

        if (errCode != 0) {
            return errCode;
        }

        // The image step runs only when the mode is not ASYNC and the firmware read succeeded.
        if (!isNotNxp) {
            return errCode;
        }

        try {
            // firmware image for the current version and the requested mode
            FirmwareImage fwImage = new FirmwareImage(firmwareVersionBuffer, mode);
            final boolean ok = fwImage.verify();
            Debug.recErrString((byte) 4, Debug._LINE_(), Boolean.toString(ok));
            if (ok) {
                byte[] block = new byte[256];
                Debug.recErrString((byte) 4, Debug._LINE_());
                int result;
                if (isDeviceSet()) {
                    // write the image in blocks of 256 bytes
                    int offset = 0;
                    byte blockIndex = 0;
                    int codeLength = fwImage.codeLength;
                    do {
                        // Zeroing pads a short last chunk with zeros in the 256-byte payload.
                        for (int k = 0; k < 256; k++) {
                            block[k] = 0;
                        }
                        int chunk;
                        int lastBlock;
                        if (offset + 256 >= codeLength) {
                            chunk = codeLength - offset;
                            lastBlock = 1;
                        } else {
                            lastBlock = 0;
                            chunk = 256;
                        }
                        System.arraycopy(fwImage.code, offset, block, 0, chunk);
                        if (!isDeviceSet()) {
                            Debug.retCode((byte) 4, Debug._LINE_(), 9);
                        } else {
                            int[] writeLen = {0};
                            // An 8-byte header holding block index and last flag, followed by the
                            // 256-byte block.
                            byte[] writeCmd = new byte[264];
                            writeCmd[0] = (byte) 0x40;
                            writeCmd[1] = (byte) 0xC4;
                            writeCmd[2] = blockIndex;
                            writeCmd[3] = (byte) lastBlock;
                            writeCmd[4] = (byte) 0x00;
                            writeCmd[5] = (byte) 0x00;
                            writeCmd[6] = (byte) 0x00;
                            writeCmd[7] = (byte) 0x00;
                            System.arraycopy(block, 0, writeCmd, 8, 256);
                            // A failed block write is not checked. The loop goes on and the
                            // result comes from the read-back below.
                            commandChannel.sendCommand(hardwareInterface, slot, writeCmd, 264, null, writeLen);
                        }
                    } while ((offset = ++blockIndex << 8) <= codeLength && offset != codeLength && offset < 2048);

                    // read the image back and compare it
                    int verifyOffset = 0;
                    byte readIndex = 0;
                    int[] readLen = new int[1];
                    verify: {
                        int rc;
                        do {
                            for (int k = 0; k < 256; k++) {
                                block[k] = 0;
                            }
                            // The read asks for 256 plus 10 bytes; after the call, readLen[0] is
                            // used as the number of bytes to compare.
                            readLen[0] = 256;
                            if (!isDeviceSet()) {
                                rc = Debug.retCode((byte) 4, Debug._LINE_(), 9);
                            } else {
                                byte[] readCmd = new byte[8];
                                readCmd[0] = (byte) 0x40;
                                readCmd[1] = (byte) 0xC5;
                                readCmd[2] = readIndex;
                                readCmd[3] = (byte) 0x00;
                                readCmd[4] = (byte) 0x00;
                                readCmd[5] = (byte) 0x00;
                                readCmd[6] = (byte) 0x00;
                                readCmd[7] = (byte) 0x00;
                                readLen[0] += 10;
                                rc = commandChannel.sendCommand(hardwareInterface, slot, readCmd, 8, block, readLen);
                            }
                            if (rc != 0) {
                                result = rc;
                                break verify;
                            }
                            // Comparison stops at the end of the image, so padding past codeLength
                            // is not checked. The first mismatch ends verification with 19.
                            for (int k = 0; k < readLen[0] && fwImage.codeLength > verifyOffset + k; k++) {
                                if (fwImage.code[verifyOffset + k] != block[k]) {
                                    Debug.recErrString((byte) 4, Debug._LINE_(), verifyOffset, k);
                                    result = Debug.retCode((byte) 4, Debug._LINE_(), 19);
                                    break verify;
                                }
                            }
                            readIndex++;
                        } while ((verifyOffset += readLen[0]) < 2048);
                        result = rc;
                    }
                } else {
                    // The device went away before any block was written.
                    result = Debug.retCode((byte) 4, Debug._LINE_(), 9);
                }
                errCode = result;
            }
        } catch (Exception ex) {
            errCode = Debug.retCode((byte) 4, Debug._LINE_(), 2);
        }

        return errCode;
    }

    /**
     * Transmit APDUs.
     * @return the error code
     */
    public int transmit(final byte[] sendBuffer, int sendLen, byte[] receiveBuffer, final int[] receivedLength) {
        Debug.recErrString((byte) 4, Debug._LINE_());
        if (!isDeviceSet()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }
        
        if (! isReady()) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 9);
        }

        if (! opened) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 4);
        }

        // Guards give 9, 9, 4 and 8 in this order: device, ready, opened, null buffers.
        if (sendBuffer == null || receiveBuffer == null || receivedLength == null) {
            return Debug.retCode((byte) 4, Debug._LINE_(), 8);
        }

        // The caller's receivedLength[0] is passed as an extra argument beside the array itself.
        // The guard is marked after sending, even on failure.
        int errCode = commandChannel.sendCommand(hardwareInterface, slot, sendBuffer, sendLen, receiveBuffer, receivedLength, receivedLength[0]);

        sessionGuard.mark();
        return errCode;
    }
}
