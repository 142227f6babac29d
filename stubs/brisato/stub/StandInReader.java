/*
 * Simulates a CCID reader over Robolectric's USB classes. plugIn() files the reader in a static
 * map under a generated device name, and the Connection shadow finds it by that name. Bulk OUT
 * writes collect until a whole CCID message is in, and its reply is then queued for bulk IN reads.
 */
package brisato.stub;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN, not the real device: a simulated USB CCID card reader with one card slot, for the tests
 * and the example, since no reader can be had here. plugIn() adds its UsbDevice to Robolectric's
 * UsbManager; its shadow of UsbDeviceConnection (Connection, listed in robolectric.properties) hands
 * every control and bulk transfer to it. It answers the standard and CCID class requests as a 0x9520
 * reports them, and each CCID message from the state of its slot and of its vendor settings.
 */
public class StandInReader {
    private static final Map<String, StandInReader> PLUGGED = new HashMap<>();
    private static final int SERIAL_INDEX = 3;
    private static final byte[] FIRMWARE = {0x01, 0x23};
    /** The CCID class descriptor of a 0x9520, with its 3.7 MHz clock and 53 data rates. */
    private static final String CCID_DESCRIPTOR = "36210001000303000000740E0000740E000001DA26000048DB040035FE"
            + "0000000700000000000000BE0402000F010000FFFF00000001";
    private static final int[] DATA_RATES = {1807, 1989, 2409, 2487, 3315, 3613, 3978, 4818, 4973, 6631, 7227,
        7957, 9635, 9946, 13262, 14453, 15914, 19271, 19892, 21680, 23871, 26523, 28906, 29839, 31828, 36133, 38542,
        39785, 43359, 48177, 49731, 53047, 57813, 59677, 63656, 66308, 72266, 77083, 79570, 86719, 96354, 99462,
        106093, 115625, 119355, 132616, 144531, 154167, 159140, 198925, 212186, 231250, 318280};

    // What a device would differ in: set before plugIn().
    public int vendorId = 0x058F;
    public final int productId;
    /** The card's ATR, or null for an empty slot. */
    public byte[] atr;
    public int[] interfaceClasses = {UsbConstants.USB_CLASS_CSCID};
    public UsbEndpoint[] endpoints = {
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 4, 0x20),
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0),
        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 16, 0)};
    public boolean answersFirmwareQuery = true;
    public boolean answersDeviceDescriptor = true;
    public String serial = "12345678";

    // What it was left in, for the tests to read.
    public int connections;
    public boolean configured;
    public int mode = 1;
    /** bmICCStatus: 0 card active, 1 inactive, 2 absent. */
    public int iccState;
    public byte[] parameters;
    public final byte[] memory = new byte[2048];

    private int voltage;
    private byte protocol;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** The replies not yet read; a transfer ends with its message, as the short packet ends it. */
    private final ArrayDeque<byte[]> toSend = new ArrayDeque<>();

    public StandInReader(int productId) {
        this.productId = productId;
        Arrays.fill(memory, (byte) 0xFF);
    }

    public UsbDevice plugIn(UsbManager manager, boolean permission) {
        iccState = atr == null ? 2 : 1;
        UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
        for (int i = 0; i < interfaces.length; i++) {
            interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], 0, 0);
            interfaces[i].setEndpoints(endpoints);
        }
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = "/dev/bus/usb/001/" + (PLUGGED.size() + 1);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.00",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        PLUGGED.put(name, this);
        shadowOf(manager).addOrUpdateUsbDevice(device, permission);
        return device;
    }

    private int control(int type, int request, int value, int language, byte[] buffer, int length) {
        byte[] answer = null;
        if (type == UsbConstants.USB_DIR_IN && request == 6) {
            int index = value & 0xFF;
            switch (value >> 8) {
                case 1:
                    answer = answersDeviceDescriptor ? deviceDescriptor() : null;
                    break;
                case 2:
                    answer = configurationDescriptor();
                    break;
                case 3:
                    // string descriptor 0 lists the one language, US English, that the serial is asked in
                    answer = index == 0 ? new byte[] {4, 3, 0x09, 0x04}
                            : index == SERIAL_INDEX && language == 0x0409 ? serialString() : null;
                    break;
            }
        } else if (type == 0xA1 && request == 2) {
            answer = Arrays.copyOfRange(hexToBytes(CCID_DESCRIPTOR), 10, 14); // dwDefaultClock
        } else if (type == 0xA1 && request == 3) {
            answer = littleEndian(DATA_RATES);
        }
        if (answer == null) {
            return -1;
        }
        int count = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, 0, count);
        return count;
    }

    private byte[] deviceDescriptor() {
        return new byte[] {18, 1, 0, 2, 0, 0, 0, 8, (byte) vendorId, (byte) (vendorId >> 8), (byte) productId,
            (byte) (productId >> 8), 0, 1, 1, 2, SERIAL_INDEX, 1};
    }

    private byte[] serialString() {
        byte[] text = serial.getBytes(StandardCharsets.UTF_16LE);
        byte[] answer = new byte[2 + text.length];
        answer[0] = (byte) answer.length;
        answer[1] = 3;
        System.arraycopy(text, 0, answer, 2, text.length);
        return answer;
    }

    private byte[] configurationDescriptor() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {9, 2, 0, 0, (byte) interfaceClasses.length, 1, 0, (byte) 0x80, 0x19}, 0, 9);
        for (int i = 0; i < interfaceClasses.length; i++) {
            out.write(new byte[] {9, 4, (byte) i, 0, (byte) endpoints.length, (byte) interfaceClasses[i], 0, 0, 0}, 0, 9);
            if (interfaceClasses[i] == UsbConstants.USB_CLASS_CSCID) {
                byte[] ccid = hexToBytes(CCID_DESCRIPTOR);
                out.write(ccid, 0, ccid.length);
            }
            for (UsbEndpoint ep : endpoints) {
                out.write(new byte[] {7, 5, (byte) ep.getAddress(), (byte) ep.getAttributes(),
                    (byte) ep.getMaxPacketSize(), (byte) (ep.getMaxPacketSize() >> 8), (byte) ep.getInterval()}, 0, 7);
            }
        }
        byte[] answer = out.toByteArray();
        answer[2] = (byte) answer.length;
        answer[3] = (byte) (answer.length >> 8);
        return answer;
    }

    private int bulk(UsbEndpoint ep, byte[] buffer, int length) {
        if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, 0, length);
            byte[] message = received.toByteArray();
            if (message.length >= 10 && message.length >= 10 + lengthOf(message)) {
                received.reset();
                answer(message);
            }
            return length;
        }
        byte[] reply = toSend.poll();
        if (reply == null) {
            return -1; // nothing to send: the transfer times out
        }
        int count = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, count);
        if (count < reply.length) {
            toSend.push(Arrays.copyOfRange(reply, count, reply.length));
        }
        return count;
    }

    private void answer(byte[] message) {
        byte[] data = Arrays.copyOfRange(message, 10, message.length);
        byte[] out = new byte[0];
        int type;
        int error = -1;
        byte last = 0;
        boolean active = iccState == 0;
        switch (message[0] & 0xFF) {
            case 0x62: // IccPowerOn
                type = 0x80;
                if (atr == null) {
                    error = 0xFE;
                    break;
                }
                int t0 = atr[1] & 0xFF;
                protocol = (byte) ((t0 & 0x80) == 0 ? 0 : atr[1 + Integer.bitCount(t0 & 0xF0)] & 0x0F);
                parameters = new byte[protocol == 1 ? 7 : 5];
                parameters[0] = (t0 & 0x10) == 0 ? 0x11 : atr[2];
                iccState = 0;
                out = atr;
                break;
            case 0x63: // IccPowerOff
                type = 0x81;
                iccState = atr == null ? 2 : 1;
                break;
            case 0x65: // GetSlotStatus
                type = 0x81;
                last = (byte) (active ? 0 : 1);
                break;
            case 0x61: // SetParameters
                if (active) {
                    protocol = message[7];
                    parameters = data;
                }
                // fall through: answered with the parameters now in force
            case 0x6C: // GetParameters
                type = 0x82;
                if (!active) {
                    error = 0xFE;
                    break;
                }
                last = protocol;
                out = parameters;
                break;
            case 0x6F: // XfrBlock: the card answers with the command's data, then 90 00
                type = 0x80;
                if (!active) {
                    error = 0xFE;
                    break;
                }
                int lc = data.length > 5 ? data[4] & 0xFF : 0;
                out = Arrays.copyOf(Arrays.copyOfRange(data, 5, 5 + lc), lc + 2);
                out[lc] = (byte) 0x90;
                break;
            case 0x6B: // Escape: the vendor commands
                type = 0x83;
                out = vendorCommand(data);
                if (out == null) {
                    error = 0x0B; // offset of the request byte that is not known
                    out = new byte[0];
                }
                break;
            default:
                return;
        }
        byte[] reply = new byte[10 + out.length];
        reply[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            reply[1 + i] = (byte) (out.length >> (8 * i));
        }
        reply[5] = message[5];
        reply[6] = message[6];
        reply[7] = (byte) ((error < 0 ? 0 : 0x40) | iccState);
        reply[8] = (byte) (error < 0 ? 0 : error);
        reply[9] = last;
        System.arraycopy(out, 0, reply, 10, out.length);
        toSend.add(reply);
    }

    /** The 8-byte vendor commands (0x40, request, value, index, ...) and their answers. */
    private byte[] vendorCommand(byte[] command) {
        int block = (command[2] & 0xFF) * 256;
        switch (command[1] & 0xFF) {
            case 0xC7: // firmware version
                return answersFirmwareQuery ? new byte[] {0, 0, 0, 0, 0, 0, FIRMWARE[0], FIRMWARE[1]} : null;
            case 0x56: // voltage status
                byte[] status = new byte[35];
                status[32] = (byte) (iccState == 0 ? 1 : 0);
                status[33] = (byte) (voltage == 0 ? 0 : voltage - 3);
                status[34] = (byte) (atr != null && (atr[1] & 0x10) != 0 ? 0x97 : 0);
                return status;
            case 0x57: // select voltage
                voltage = command[3];
                return new byte[0];
            case 0x50: // switch mode
                mode = command[2];
                return new byte[0];
            case 0xA1: // configuration
                configured = true;
                return new byte[0];
            case 0xC4: // write a block
                System.arraycopy(command, 8, memory, block, 256);
                return new byte[0];
            case 0xC5: // read a block
                return Arrays.copyOfRange(memory, block, block + 256);
            default:
                return null;
        }
    }

    private static int lengthOf(byte[] message) {
        return (message[1] & 0xFF) | (message[2] & 0xFF) << 8 | (message[3] & 0xFF) << 16 | (message[4] & 0xFF) << 24;
    }

    private static byte[] littleEndian(int[] values) {
        byte[] bytes = new byte[values.length * 4];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (values[i / 4] >> (8 * (i % 4)));
        }
        return bytes;
    }

    private static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** The shadow of UsbDeviceConnection that joins a connection to the reader it was opened on. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection {
        private StandInReader reader;

        @Implementation
        protected void __constructor__(UsbDevice device) {
            reader = PLUGGED.get(device.getDeviceName());
            reader.connections++;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // This always reports success, whereas the real UsbDeviceConnection returns false when
            // the claim fails.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface intf) {
            // This always reports success, whereas the real class returns false when the release
            // fails.
            return true;
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected int getFileDescriptor() {
            // This is a fixed value, whereas the real class returns the open connection's file
            // descriptor.
            return -1;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length,
                                      int timeout) {
            // The timeout is ignored; the answer or -1 comes back at once.
            return reader.control(type, request, value, index, buffer, length);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The timeout is ignored here, so an empty reply queue gives -1 at once, whereas a
            // real read waits up to the timeout.
            return reader.bulk(endpoint, buffer, length);
        }
    }
}
