/*
 * Checks that FileLogger writes ReaderSClog.txt in external storage only when DebugSwitch.enabled
 * is set and both external-storage permissions are granted. It also checks that closing a shared
 * logger whose file could not be opened throws nothing. Each send builds a HardwareInterface with
 * the Context, which AlDebug uses to open the shared log, and transmits one GetSlotStatus command.
 */
package brisato.debug;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brisato.ccid.DebugSwitch;
import brisato.hw.HWType;
import brisato.hw.HardwareInterface;
import brisato.stub.StandInReader;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    private final UsbDevice device = new StandInReader(0x9540).plugIn(manager, true);
    private final File log = new File(Environment.getExternalStorageDirectory(), "ReaderSClog.txt");

    private void sendSlotStatus() throws Exception {
        HardwareInterface hi = new HardwareInterface(HWType.eUSB, context);
        hi.Init(manager, device);
        hi.Tx(new byte[] {0x65, 0, 0, 0, 0, 0, 1, 0, 0, 0}, 10);
    }

    @Test
    public void linesGoToReaderSClogWhenSwitchedOnWithBothPermissions() throws Exception {
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        sendSlotStatus();
        // The read permission alone, with the switch off, writes nothing.
        assertFalse(log.exists());

        DebugSwitch.enabled = true;
        try {
            sendSlotStatus();
            // With the switch on but no write permission, there is still no file.
            assertFalse(log.exists());

            shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            sendSlotStatus();
            String text = new String(Files.readAllBytes(log.toPath()));
            // The first byte sent is logged as hex without a prefix.
            assertTrue(text, text.contains("pBuffToSend[0]=65\n"));
        } finally {
            DebugSwitch.enabled = false;
        }
    }

    @Test
    public void theLastCloseOfALogThatCouldNotBeOpenedThrowsNothing() throws Exception {
        Field shared = FileLogger.class.getDeclaredField("logger");
        shared.setAccessible(true);
        // Reflection reaches the private static logger field, and setting it to null makes
        // getInstance build a new logger.
        shared.set(null, null); // start from a logger that no earlier test opened
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs returns true only if it made the folder, so nothing stood at that path before.
        assertTrue(log.mkdirs()); // a folder where the file should be: it cannot be opened
        DebugSwitch.enabled = true;
        try {
            FileLogger.getInstance().open(context);
            // The test passes if open and this close both run without an exception.
            FileLogger.getInstance().close();
        } finally {
            DebugSwitch.enabled = false;
        }
    }
}
