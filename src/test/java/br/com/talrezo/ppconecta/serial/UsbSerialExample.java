/*
 * Runs one round trip with an attached echoing device and prints each call's result instead of
 * asserting it: findPP, open, a three-byte txBlk, an rxBlk into a three-byte buffer, and close.
 */
package br.com.talrezo.ppconecta.serial;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/** Example: one exchange with the pinpad stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PinpadShadow.class)
public class UsbSerialExample {

    @Test
    public void exchange() {
        Context context = RuntimeEnvironment.getApplication();
        // Attached with permission, so findPP can succeed and open can return 0.
        PinpadShadow.attach(context, "/dev/bus/usb/001/002", "PAX", true);
        USBSerial serial = new USBSerial(context);
        System.out.println("findPP: " + serial.findPP());
        System.out.println("open: " + serial.open(""));
        // The link echoes these three bytes, so the receive should print 3 followed by the same
        // array.
        byte[] block = {0x02, 0x41, 0x03};
        System.out.println("txBlk " + Arrays.toString(block) + ": " + serial.txBlk(block, block.length));
        byte[] reply = new byte[3];
        System.out.println("rxBlk: " + serial.rxBlk(1000, reply.length, reply) + " " + Arrays.toString(reply));
        System.out.println("close: " + serial.close());
    }
}
