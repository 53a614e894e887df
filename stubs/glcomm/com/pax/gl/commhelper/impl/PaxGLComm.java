// stubs/: own replacement of PAX's GLComm library, which no registry serves.
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;

public final class PaxGLComm {

    private final Context context;

    private PaxGLComm(Context context) {
        this.context = context;
    }

    public static PaxGLComm getInstance(Context context) {
        return new PaxGLComm(context);
    }

    public ICommUsbHost createUsbHost() {
        return new CommUsbHost((UsbManager) context.getSystemService(Context.USB_SERVICE));
    }
}
