/*
 * Tests USBSerial over an attached USB device whose link echoes back the bytes sent to it,
 * checking the codes that findPP, open, txBlk, rxBlk and close return. Each test attaches a device
 * through PinpadShadow first. Most tests also run findPP before opening or transferring, because
 * open is expected to give -205 until a search has succeeded.
 */
package br.com.talrezo.ppconecta.serial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinpadShadow.class)
public class USBSerialTest {

    /**
     * JUnit builds a new test instance for each test, so every test starts with a fresh USBSerial.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final USBSerial serial = new USBSerial(context);

    /**
     * Attaches a device with permission and requires the search to succeed, so that callers start
     * with a found device.
     */
    private void connectPinpad() {
        PinpadShadow.attach(context, "/dev/bus/usb/001/002", "PAX", true);
        assertTrue(serial.findPP());
    }

    @Test
    public void findPPConnectsOnlyWithPermission() {
        // Without USB permission the search fails and open gives -205; once permission is granted,
        // open gives 0.
        PinpadShadow.attach(context, "/dev/bus/usb/001/002", "PAX", false);
        assertFalse(serial.findPP());
        assertEquals(-205, serial.open(""));
        connectPinpad();
        assertEquals(0, serial.open(""));
    }

    @Test
    public void findPPFailsWithoutPaxDevice() throws InterruptedException {
        PinpadShadow.attach(context, "/dev/bus/usb/001/003", "Other", true);
        // The flag starts as true, so the later assertion passes only if findPP actually stored
        // false.
        boolean[] found = {true};
        Thread search = new Thread(() -> found[0] = serial.findPP());
        search.start();
        // Waits at most one second: the test fails if findPP is still running and has not given
        // up. The interrupt stops a search that is still running so it does not outlive the test.
        search.join(1000);
        boolean waiting = search.isAlive();
        search.interrupt();
        assertFalse(waiting);
        assertFalse(found[0]);
        assertEquals(-205, serial.open(""));
    }

    @Test
    public void rxBlkHandsOutReceivedBlockInParts() {
        connectPinpad();
        // The echo returns these 10 bytes, and 4-byte reads hand them out as 4, 4 and 2 bytes. A
        // fourth read with nothing left gives -81.
        byte[] block = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        assertEquals(0, serial.txBlk(block, block.length));
        byte[] part = new byte[4];
        assertEquals(4, serial.rxBlk(100, 4, part));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, part);
        assertEquals(4, serial.rxBlk(100, 4, part));
        assertArrayEquals(new byte[] {5, 6, 7, 8}, part);
        assertEquals(2, serial.rxBlk(100, 4, part));
        assertArrayEquals(new byte[] {9, 10}, Arrays.copyOf(part, 2));
        assertEquals(-81, serial.rxBlk(100, 4, part));
    }

    @Test
    public void openDropsUnreadBytes() {
        connectPinpad();
        // Of the 10 echoed bytes, 4 are read and 6 stay unread; reopening drops those 6, so the
        // next read gives -81.
        assertEquals(0, serial.txBlk(new byte[10], 10));
        assertEquals(4, serial.rxBlk(100, 4, new byte[4]));
        assertEquals(0, serial.open(""));
        assertEquals(-81, serial.rxBlk(100, 4, new byte[4]));
    }

    @Test
    public void closeSwallowsErrorsAndEndsTheLink() {
        connectPinpad();
        // A second close still returns 0. After close, txBlk gives -205 and rxBlk gives -82, while
        // a USBSerial that never searched gives -7 on txBlk.
        assertEquals(0, serial.close());
        assertEquals(0, serial.close());
        assertEquals(-205, serial.txBlk(new byte[1], 1));
        assertEquals(-82, serial.rxBlk(100, 4, new byte[4]));
        assertEquals(-7, new USBSerial(context).txBlk(new byte[1], 1));
    }
}
