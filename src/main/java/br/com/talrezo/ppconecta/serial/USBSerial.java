/*
 * Connects to a PAX USB peripheral through the GL comm helper and exchanges raw byte blocks with
 * it. findPP creates the USB host once, picks a device, connects with one retry and records the
 * result in mReturnCode; open only resets the receive buffer and returns that code. txBlk sends
 * whole arrays. rxBlk polls for one packet until its timeout and hands it out over as many calls
 * as buffSize requires. The receive buffer and its counters are static, so all instances share
 * them, and rxBlk returns -7 until findPP or open has allocated the buffer.
 */
package br.com.talrezo.ppconecta.serial;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.pax.gl.commhelper.ICommUsbHost;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.gl.commhelper.impl.GLCommDebug;
import com.pax.gl.commhelper.impl.PaxGLComm;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

class USBSerial implements ISerial {

    private static final String TAG = "USBSerial-Pax";

    private ICommUsbHost mCommUsbHost;
    private ICommUsbHost.IUsbDeviceInfo mUsbDeviceInfo;

    private static final String ACTION_USB_PERMISSION = "br.com.talrezo.ppconecta.serial.USB_PERMISSION";
    private WeakReference<Context> mContext;

    /**
     * conectSdk runs on the calling thread and sets this before it returns, so the loop in findPP
     * finds it already true.
     */
    private Boolean mThreadTerminate;

    /**
     * Static receive state: persistedRxArrayCount is the number of valid bytes in the array, not
     * its length, and persistedRxConsumedCount is how many of them were already handed out.
     */
    private static byte[] persistedRxArray = null;
    private static int persistedRxArrayCount = 0;
    private static int persistedRxConsumedCount = 0;

    /**
     * 0 after a successful connect, -205 when no device was accepted or both connect attempts
     * failed.
     */
    private int mReturnCode;

    public USBSerial(Context context) {
        mContext = new WeakReference<>(context);
    }

    private void conectSdk() {

        mUsbDeviceInfo = null;
        // get peer usb devices
        ArrayList<ICommUsbHost.IUsbDeviceInfo> arrayList = mCommUsbHost.getPeerDevice();
        // search PED device in list and store it
        // Every PAX device that passes the filter overwrites the selection, so the last one in the
        // list is used.
        for (ICommUsbHost.IUsbDeviceInfo iUsbDeviceInfo : arrayList) {
            // Skips entries that are not PAX devices, have no UsbDevice, or whose device id is
            // 1007.
            if (!iUsbDeviceInfo.isPaxDevice() || iUsbDeviceInfo.getDevice() == null
                    || iUsbDeviceInfo.getDevice().getDeviceId() == 1007)
                continue;
            mUsbDeviceInfo = iUsbDeviceInfo;
            UsbDevice usbDevice = mUsbDeviceInfo.getDevice();
            Log.d(TAG, "========================");
            Log.d(TAG, "deviceName:" + usbDevice.getDeviceName());
            Log.d(TAG, "deviceVid:" + usbDevice.getDeviceId());
            Log.d(TAG, "devicePid:" + usbDevice.getProductId());
            Log.d(TAG, "deviceManufacturerName:" + usbDevice.getManufacturerName());
            Log.d(TAG, "vendorId:" + usbDevice.getVendorId());
            Log.d(TAG, "========================");

            // Configuring inside the loop keeps the host pointed at the same device that ends up
            // in mUsbDeviceInfo.
            mCommUsbHost.setUsbDevice(mUsbDeviceInfo.getDevice(), null, 0);
            mCommUsbHost.setPaxSpecialDevice(false);
            mCommUsbHost.setRecvTimeout(1);
            mCommUsbHost.setConnectTimeout(10000);
        }

        if(mUsbDeviceInfo != null){

            // one retry if the first connection attempt fails
            if(!openUsb(mCommUsbHost)) {
                if(openUsb(mCommUsbHost)) {
                    mReturnCode = 0;
                }else{
                    mReturnCode = -205;
                }
            }else{
                mReturnCode = 0;
            }
        }else{
            mReturnCode = -205;
        }
        // This flag is the only thing that ends the wait loop in findPP.
        mThreadTerminate = true;
    }

    /**
     * Catches every exception and reports it as false, so conectSdk can try once more instead of
     * failing.
     */
    private boolean openUsb(ICommUsbHost commUsbHost) {
        try {
            commUsbHost.connect();
            Log.d(TAG,"Conexão mCommUsbHost.connect(): SUCESSO");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"Conexão mCommUsbHost.connect(): ERRO");
            return false;
        }
    }

    public boolean findPP() {

        // The buffer is reset even when the context is gone and false is returned.
        initializePersistedData();
        Context context = mContext.get();
        if (context == null){
            return false;
        }

        GLCommDebug.setDebugLevel(GLCommDebug.EDebugLevel.DEBUG_LEVEL_ALL);
        // The host is created once and reused by later findPP calls and by every other method.
        if (mCommUsbHost == null)
            mCommUsbHost = PaxGLComm.getInstance(context).createUsbHost();

        mReturnCode = 0;
        mThreadTerminate = false;

        conectSdk();

        Log.d(TAG, "Inicia broadcast");

        // Checks every 500 ms; an interrupt gives up with -205 and returns false.
        while (!mThreadTerminate) {
            try {
                Thread.sleep(500);
            }catch(InterruptedException ex) {
                Log.d(TAG, "Broadcast USB interrompido:"+ex.getMessage());
                mReturnCode = -205;
                return false;
            }
        }

        return (mReturnCode == 0);
    }

    @Override
    public int open(String device) {
        initializePersistedData();
        return mReturnCode;
    }

    @Override
    public int txBlk(byte[] data, int tamanhoDados) {

        // The hex dump covers the whole array, and send also receives the whole array;
        // tamanhoDados appears only in the log.
        StringBuilder dataTX = new StringBuilder();
        for (byte dat : data) {
            dataTX.append(String.format("[0x%02X]", dat));
        }

        Log.d(TAG, "txBlk tamanhoDados = " + tamanhoDados + " | data.length = " + data.length + " | " + dataTX.toString());

        // -7 when findPP never created the host.
        if(mCommUsbHost == null){
            Log.d(TAG, "mCommUsbHost = NULL!!");
            return -7;
        }
        try {
            mCommUsbHost.send(data);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG,"mCommUsbHost.send error: "+e.getMessage());

            return -205;
        }
        return 0;
    }

    @Override
    public int rxBlk(long timeoutMs, int buffSize, byte[] data) {

        if(persistedRxArray == null){
            Log.d(TAG, "persistedRxArray = NULL!!");
            return -7;
        }

        // Polls the device only after the previous packet is fully consumed. Example: a 10-byte
        // packet read with buffSize 4 returns 4, 4 and 2 bytes, and the fourth call polls again.
        if(persistedRxArrayCount <= persistedRxConsumedCount) {
            try {
                persistedRxConsumedCount = 0;
                long ulEnd = System.currentTimeMillis() + timeoutMs;
                Log.d(TAG, "rxBlk, tout="+timeoutMs);
                do {
                    // Each poll replaces the buffer with the returned array; with timeoutMs 0 the
                    // loop polls once.
                    persistedRxArray = mCommUsbHost.recvNonBlocking();
                    persistedRxArrayCount = persistedRxArray.length;
                } while (persistedRxArrayCount <= 0 && System.currentTimeMillis() < ulEnd);
            }catch(Exception e){
                // The consumed count was already reset to 0, so the next call polls again.
                Log.d(TAG,"mCommUsbHost.recvNonBlocking error: "+e.getMessage());
                return -82;
            }
        }

        // get bytes available for consumption
        if(persistedRxArrayCount <= 0){
            Log.d(TAG, "rxBlk -> HW_COMMTOUT");
            return -81;
        }
        int remainingAmount = persistedRxArrayCount - persistedRxConsumedCount;
        int readAmount = Math.min(remainingAmount, buffSize);

        // grab bytes to send to caller
        if(readAmount >= 0) {
            // Bytes always land at the start of the caller's array.
            System.arraycopy(persistedRxArray, persistedRxConsumedCount, data, 0, readAmount);
        }

        persistedRxConsumedCount += readAmount;

        StringBuilder dataRX = new StringBuilder();
        // Dumps the entire caller array, including bytes beyond readAmount left from earlier use.
        for (byte dat : data) {
            dataRX.append(String.format("[0x%02X]", dat));
        }

        Log.d(TAG, "rxBlk: " + dataRX.toString());

        return readAmount;

    }

    @Override
    public int close() {

        // A CommException is only printed, so close returns 0 in every case.
        try {
            if (mCommUsbHost != null) {
                mCommUsbHost.disconnect();
            }
        } catch (CommException e) {
            e.printStackTrace();
        }

        return 0;
    }

    private void initializePersistedData() {
        // clear old rx buffer
        persistedRxArray = new byte[3000];
        // Zero counts make the next rxBlk poll the device instead of serving old bytes.
        persistedRxArrayCount = 0;
        persistedRxConsumedCount = 0;
    }

    public void updateContext(Context context) {
        // Only findPP reads this context.
        mContext = new WeakReference<Context>(context);
    }
}
