// stubs/: own replacement of PAX's GLComm library, which no registry serves.
package com.pax.gl.commhelper.impl;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;

import java.util.ArrayList;
import java.util.Arrays;

/** A link to one USB device: bulk OUT for send, bulk IN for receive. */
class CommUsbHost implements ICommUsbHost {

    private final UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface usbInterface;
    private int recvTimeoutMs;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpointIn;
    private UsbEndpoint endpointOut;

    CommUsbHost(UsbManager usbManager) {
        this.usbManager = usbManager;
    }

    @Override
    public ArrayList<IUsbDeviceInfo> getPeerDevice() {
        ArrayList<IUsbDeviceInfo> peers = new ArrayList<>();
        for (UsbDevice peer : usbManager.getDeviceList().values()) {
            peers.add(new IUsbDeviceInfo() {
                @Override
                public boolean isPaxDevice() {
                    // PAX has no vendor id in the public USB id list.
                    return "PAX".equals(peer.getManufacturerName());
                }

                @Override
                public UsbDevice getDevice() {
                    return peer;
                }
            });
        }
        return peers;
    }

    @Override
    public void setUsbDevice(UsbDevice device, UsbInterface usbInterface, int interfaceIndex) {
        this.device = device;
        this.usbInterface = usbInterface != null ? usbInterface : device.getInterface(interfaceIndex);
    }

    /** PAX's framing for its special devices is not replicated. */
    @Override
    public void setPaxSpecialDevice(boolean special) {
    }

    @Override
    public void setRecvTimeout(int timeoutMs) {
        recvTimeoutMs = timeoutMs;
    }

    /** Opening a local USB device does not wait. */
    @Override
    public void setConnectTimeout(int timeoutMs) {
    }

    @Override
    public void connect() throws CommException {
        if (!usbManager.hasPermission(device)) {
            throw new CommException("no permission for " + device.getDeviceName());
        }
        UsbDeviceConnection opened = usbManager.openDevice(device);
        if (opened == null || !opened.claimInterface(usbInterface, true)) {
            if (opened != null) {
                opened.close();
            }
            throw new CommException("cannot open " + device.getDeviceName());
        }
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                endpointIn = endpoint;
            } else {
                endpointOut = endpoint;
            }
        }
        connection = opened;
    }

    @Override
    public void send(byte[] data) throws CommException {
        if (connected().bulkTransfer(endpointOut, data, data.length, 0) < 0) {
            throw new CommException("send failed");
        }
    }

    @Override
    public byte[] recvNonBlocking() throws CommException {
        byte[] buffer = new byte[4096];
        int received = connected().bulkTransfer(endpointIn, buffer, buffer.length, recvTimeoutMs);
        return Arrays.copyOf(buffer, Math.max(received, 0));
    }

    @Override
    public void disconnect() throws CommException {
        connected().releaseInterface(usbInterface);
        connection.close();
        connection = null;
    }

    private UsbDeviceConnection connected() throws CommException {
        if (connection == null) {
            throw new CommException("not connected");
        }
        return connection;
    }
}
