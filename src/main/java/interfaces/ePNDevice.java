package interfaces;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import utils.ePNEnums;

/**
 * A card reader as the controller drives it.
 */
public interface ePNDevice {
    void startBTScan();

    void stopBTScan();

    void connect(BluetoothDevice pDevice);

    void disconnect();

    boolean isDeviceConnected();

    void startTransaction(ePNEnums.CheckCardMode pMode);

    /**
     * Hands the gateway's answer to an EMV post back to the reader.
     */
    void sendResponse();

    void enableDebugging(boolean bOn);

    void checkForUpdate();

    void updateFirmware();

    void updateConfiguration();

    void stopUpdate();

    boolean isNFCSupported();

    boolean isPrinter();

    void printReceipt(byte[] pReceipt, int pOption);

    byte[] getImageCommand(Bitmap pImg, int pLineWidth);
}
