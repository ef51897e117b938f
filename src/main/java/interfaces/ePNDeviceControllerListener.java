package interfaces;

import android.bluetooth.BluetoothDevice;

import java.util.Hashtable;
import java.util.List;

import utils.ePNEnums;

/**
 * Events of the card reader and of the gateway requests, as the controller hands them on.
 */
public interface ePNDeviceControllerListener {
    void onReturnBTScanResults(List<BluetoothDevice> pDevices);

    void onBTStopped();

    void onBTScanTimeout();

    void onDeviceConnected();

    void onDeviceDisconnected();

    void onBadSwipe();

    void onReceivedCardData(Hashtable<String, String> pCardData);

    void onFinishedProcessingTransaction(String pResponse);

    void onOnlineEMVProcess();

    void onError(ePNEnums.DeviceControllerError pError, String message);
}
