// stubs/: own replacement of PAX's GLComm library, which no registry serves.
package com.pax.gl.commhelper;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;

public interface ICommUsbHost {

    interface IUsbDeviceInfo {
        boolean isPaxDevice();

        UsbDevice getDevice();
    }

    ArrayList<IUsbDeviceInfo> getPeerDevice();

    /** With no interface given, the device's interface at interfaceIndex is used. */
    void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex);

    void setPaxSpecialDevice(boolean special);

    void setRecvTimeout(int timeoutMs);

    void setConnectTimeout(int timeoutMs);

    void connect() throws CommException;

    void send(byte[] data) throws CommException;

    /** Returns the bytes that came within the receive timeout, an empty array when none did. */
    byte[] recvNonBlocking() throws CommException;

    void disconnect() throws CommException;
}
