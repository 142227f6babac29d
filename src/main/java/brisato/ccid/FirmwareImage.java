package brisato.ccid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The firmware image a card mode needs, loaded from the class-path resource named by the reader's
 * firmware version and the mode, for example fw_0123_04.bin beside this class.
 */
public class FirmwareImage {
    /** The size of the area the image is written to. */
    private static final int AREA_SIZE = 2048;

    public byte[] code;
    public int codeLength;

    public FirmwareImage(byte[] version, byte mode) throws IOException {
        String name = String.format("fw_%02X%02X_%02X.bin", version[0], version[1], mode);
        InputStream in = FirmwareImage.class.getResourceAsStream(name);
        if (in == null) {
            return;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[AREA_SIZE];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            code = out.toByteArray();
            codeLength = code.length;
        } finally {
            in.close();
        }
    }

    /**
     * @return true when an image was found and it fits the area
     */
    public boolean verify() {
        return code != null && codeLength > 0 && codeLength <= AREA_SIZE;
    }
}
