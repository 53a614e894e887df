package br.com.talrezo.ppconecta.serial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinpadShadow.class)
public class USBSerialTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final USBSerial serial = new USBSerial(context);

    private void connectPinpad() {
        PinpadShadow.attach(context, "/dev/bus/usb/001/002", "PAX", true);
        assertTrue(serial.findPP());
    }

    @Test
    public void findPPConnectsOnlyWithPermission() {
        PinpadShadow.attach(context, "/dev/bus/usb/001/002", "PAX", false);
        assertFalse(serial.findPP());
        assertEquals(-205, serial.open(""));
        connectPinpad();
        assertEquals(0, serial.open(""));
    }

    @Test
    public void findPPWaitsForPaxDeviceUntilInterrupted() throws InterruptedException {
        PinpadShadow.attach(context, "/dev/bus/usb/001/003", "Other", true);
        boolean[] found = {true};
        Thread search = new Thread(() -> found[0] = serial.findPP());
        search.start();
        search.join(1000);
        assertTrue(search.isAlive());
        search.interrupt();
        search.join();
        assertFalse(found[0]);
    }
}
