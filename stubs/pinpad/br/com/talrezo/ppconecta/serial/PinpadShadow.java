// stubs/: stand-in for the PAX pinpad, a device: a Robolectric shadow of its USB link that echoes what it receives.
package br.com.talrezo.ppconecta.serial;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;

@Implements(UsbDeviceConnection.class)
public class PinpadShadow {

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    /**
     * Always reports success, whereas Android's claimInterface returns false when the interface
     * cannot be claimed.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    /**
     * Unlike Android's bulkTransfer, which moves data over USB and waits up to timeout
     * milliseconds, this ignores timeout. OUT bytes are stored and handed back in order by later
     * IN calls, and an IN call with nothing stored returns -1 at once.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            received.write(buffer, offset, length);
            return length;
        }
        byte[] pending = received.toByteArray();
        if (pending.length == 0) {
            return -1;
        }
        int count = Math.min(length, pending.length);
        System.arraycopy(pending, 0, buffer, offset, count);
        received.reset();
        received.write(pending, count, pending.length - count);
        return count;
    }

    /** Attaches a device with one interface holding a bulk IN and a bulk OUT endpoint. */
    static void attach(Context context, String name, String manufacturer, boolean permission) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(name, 0, 0, 0, 0, 0, manufacturer, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, permission);
    }
}
