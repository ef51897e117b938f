/*
 * Adapts the Bluetooth card reader to the controller's device interface. Controller calls go
 * straight to the CardReader or the UpdateService built in the constructor, and their callbacks
 * come back here to be translated for three listeners. Card data from a swipe or a chip is written
 * onto the shared Transaction singleton before the listener is told, so later gateway posts read
 * it from there. For a chip card the order is onCardInserted, then onRequestOnline or
 * onOfflineDecline, then sendResponse with the gateway's answer, and last onResult or
 * onCardRemoved; bOnlineApproved links sendResponse to those last two.
 */
package devices;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import cardreader.CardReader;
import cardreader.UpdateService;

import interfaces.ProcessXactListener;
import interfaces.ePNDevice;
import interfaces.ePNDeviceControllerListener;
import interfaces.ePNDeviceUpdateListener;

import java.util.Hashtable;
import java.util.List;

import utils.HexString;
import utils.SerialCardData;
import utils.SerialMessage;
import utils.Transaction;
import utils.ePNEnums;

/**
 * The BBPOS Bluetooth card reader. Reader events go to the device listener, the EMV steps to the
 * ProcessXactListener and update events to the update listener; card data goes on the shared
 * Transaction.
 */
public class BBPOS implements ePNDevice, CardReader.Listener, UpdateService.Listener {
    /**
     * Passed to the reader's scan; the tests reach the scan timeout by idling the main looper for
     * 120 seconds.
     */
    private static final int SCAN_TIMEOUT = 120;
    /**
     * How long checkCard waits for a card; the tests see TRANSACTION_TIMEOUT after idling for 60
     * seconds.
     */
    private static final int CHECK_CARD_TIMEOUT = 60;

    private ePNDeviceControllerListener myListener;
    private ProcessXactListener myXactListener;
    private ePNDeviceUpdateListener myUpdateListener;
    private CardReader myReader;
    private UpdateService myUpdateService;
    /**
     * The singleton is taken once. Transaction.reset clears that same instance in place, so this
     * reference stays current.
     */
    private Transaction myXact = Transaction.getTransaction();
    // The gateway approved the EMV post and the reader's final word is still to come.
    private boolean bOnlineApproved;

    public BBPOS(Context pContext, ePNDeviceControllerListener pListener, ProcessXactListener pXactListener, ePNDeviceUpdateListener pUpdateListener) {
        myListener = pListener;
        myXactListener = pXactListener;
        myUpdateListener = pUpdateListener;
        // The reader gets this object as its listener, and the update service works through the
        // same reader.
        myReader = new CardReader(pContext, this);
        myUpdateService = new UpdateService(myReader, this);
    }

    /********************************************************************************************
     *                                                                                          *
     *                                         ePNDevice                                        *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void startBTScan() {
        myReader.startScan(SCAN_TIMEOUT);
    }

    @Override
    public void stopBTScan() {
        myReader.stopScan();
    }

    @Override
    public void connect(BluetoothDevice pDevice) {
        myReader.connect(pDevice);
    }

    @Override
    public void disconnect() {
        myReader.disconnect();
    }

    @Override
    public boolean isDeviceConnected() {
        return myReader.isConnected();
    }

    @Override
    public void startTransaction(ePNEnums.CheckCardMode pMode) {
        // Maps by constant name, so each CheckCardMode needs a CardReader.Mode of the same name,
        // or valueOf throws IllegalArgumentException.
        myReader.checkCard(CardReader.Mode.valueOf(pMode.name()), CHECK_CARD_TIMEOUT);
    }

    /**
     * Hands the reader the online result that Transaction.parseJSONResponse kept, as EMV tags 8A
     * (approved or declined) and 89 (the AuthCode).
     */
    @Override
    public void sendResponse() {
        // Kept so that onCardRemoved can tell a card pulled after approval from any other removal.
        bOnlineApproved = myXact.isApproved();
        String authCode = HexString.getHexFromString(myXact.getAuthCode());
        // After the 8A part comes tag 89, one length byte and the AuthCode's hex. The length is
        // half the hex text's length, so a 12-character hex AuthCode is written with
        // getHexFromByte of 6.
        myReader.sendOnlineResult((bOnlineApproved ? "8A023030" : "8A023035") + "89" + HexString.getHexFromByte((byte) (authCode.length() / 2)) + authCode);
    }

    @Override
    public void enableDebugging(boolean bOn) {
        myReader.setDebugLog(bOn);
    }

    @Override
    public void checkForUpdate() {
        myUpdateService.checkForUpdate();
    }

    @Override
    public void updateFirmware() {
        myUpdateService.updateFirmware();
    }

    @Override
    public void updateConfiguration() {
        myUpdateService.updateConfiguration();
    }

    @Override
    public void stopUpdate() {
        myUpdateService.stopUpdate();
    }

    @Override
    public boolean isNFCSupported() {
        return myReader.isNfcSupported();
    }

    @Override
    public boolean isPrinter() {
        return myReader.isPrinter();
    }

    @Override
    public void printReceipt(byte[] pReceipt, int pOption) {
        myReader.print(pReceipt);
    }

    @Override
    public byte[] getImageCommand(Bitmap pImg, int pLineWidth) {
        return myReader.getImageCommand(pImg, pLineWidth);
    }

    /********************************************************************************************
     *                                                                                          *
     *                                       Reader events                                      *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void onScanResult(List<BluetoothDevice> pDevices) {
        myListener.onReturnBTScanResults(pDevices);
    }

    @Override
    public void onScanStopped() {
        myListener.onBTStopped();
    }

    @Override
    public void onScanTimeout() {
        myListener.onBTScanTimeout();
    }

    @Override
    public void onConnected() {
        myListener.onDeviceConnected();
    }

    @Override
    public void onDisconnected() {
        myListener.onDeviceDisconnected();
    }

    @Override
    public void onCardSwiped(String sEncTrack, String sMaskedPan, String sExpiry, String sName) {
        // Fetched on each call because reset installs a new card data object on the transaction.
        SerialCardData card = myXact.getCardData();
        card.SetEncrypted("BBPOS", new SerialMessage(sEncTrack));
        card.setisSwiped();
        card.setMaskedPan(sMaskedPan);
        // Assumes a masked PAN of at least four characters; for a sixteen-character PAN these take
        // its first four and its last four.
        card.setsFirstFour(sMaskedPan.substring(0, 4));
        card.setsLastFour(sMaskedPan.substring(sMaskedPan.length() - 4));
        // The expiry comes year first: "3012" passes "12" and then "30", which the swipe test sees
        // as ExpDate 12/30.
        card.SetExpire(sExpiry.substring(2), sExpiry.substring(0, 2));
        // The card holder's name comes as "LAST/FIRST".
        String[] names = sName.split("/", 2);
        myXact.setLastName(names[0].trim());
        myXact.setFirstName(names.length > 1 ? names[1].trim() : "");
        // Marks the shared transaction as MSR for the post that follows.
        myXact.setProcessAs(ePNEnums.ProcessType.MSR);

        // Only the names, the expiry and the first and last four digits go to the listener; the
        // encrypted track stays on the transaction.
        Hashtable<String, String> cardInfo = new Hashtable<String, String>();
        cardInfo.put("FirstName", myXact.getFirstName());
        cardInfo.put("LastName", myXact.getLastName());
        cardInfo.put("ExpDate", card.getExpDate().toString());
        cardInfo.put("FirstFour", card.getsFirstFour());
        cardInfo.put("LastFour", card.getsLastFour());
        myListener.onReceivedCardData(cardInfo);
    }

    @Override
    public void onBadSwipe() {
        myListener.onBadSwipe();
    }

    @Override
    public void onCardInserted() {
        // The EMV step takes the amount now, so it must be set on the transaction before the card
        // goes in; an unset amount is passed as "".
        myReader.startEmv(myXact.getAmount());
    }

    private void setChipCardData(String sEncTlv, String sTlv, String sMaskedPan) {
        SerialCardData card = myXact.getCardData();
        // Shared by the online path and the offline-decline path, so both leave the same card data
        // and ProcessType.EMV on the transaction.
        card.setEMVCard(true);
        card.SetEncrypted("BBPOS", new SerialMessage(sEncTlv));
        card.setEMVData(sTlv);
        card.setsFirstFour(sMaskedPan.substring(0, 4));
        card.setsLastFour(sMaskedPan.substring(sMaskedPan.length() - 4));
        myXact.setProcessAs(ePNEnums.ProcessType.EMV);
    }

    @Override
    public void onRequestOnline(String sEncTlv, String sTlv, String sMaskedPan) {
        setChipCardData(sEncTlv, sTlv, sMaskedPan);
        // The listener is told that the card needs an online post; sendResponse later carries the
        // gateway's answer back to the reader.
        myListener.onOnlineEMVProcess();
    }

    @Override
    public void onOfflineDecline(String sEncTlv, String sTlv, String sMaskedPan) {
        setChipCardData(sEncTlv, sTlv, sMaskedPan);
        myXactListener.onOfflineDecline();
    }

    @Override
    public void onResult(String sResult) {
        // The final result ends the online step, so a later card removal counts as an ordinary
        // error, not as a reversal.
        bOnlineApproved = false;
        myXactListener.onEMVTransactionResult(sResult);
    }

    /**
     * A card pulled out after the gateway approved it is reversed; at any other time it is an
     * error.
     */
    @Override
    public void onCardRemoved() {
        if (bOnlineApproved) {
            // Cleared first so that a second removal event does not ask for a second reversal.
            bOnlineApproved = false;
            myXactListener.onReversal();
        } else {
            myListener.onError(ePNEnums.DeviceControllerError.CARD_REMOVED, "Card removed");
        }
    }

    @Override
    public void onError(CardReader.Error pError) {
        // Only BLUETOOTH_OFF and TIMEOUT have their own codes; every other reader error reaches
        // the listener as PRINTER_ERROR.
        switch (pError) {
            case BLUETOOTH_OFF:
                myListener.onError(ePNEnums.DeviceControllerError.ENABLE_BLUETOOTH, "Bluetooth is off");
                break;
            case TIMEOUT:
                myListener.onError(ePNEnums.DeviceControllerError.TRANSACTION_TIMEOUT, "No card was read in time");
                break;
            default:
                myListener.onError(ePNEnums.DeviceControllerError.PRINTER_ERROR, "Card reader is not a printer.");
                break;
        }
    }

    /********************************************************************************************
     *                                                                                          *
     *                                       Update events                                      *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void onUpdateChecked(boolean bFound, boolean bForced) {
        myUpdateListener.onFinishedCheckingForUpdate(bFound, bForced);
    }

    @Override
    public void onUpdateCheckFailed(UpdateService.Result pResult) {
        // Like the check-card mode, update results map by constant name, so both enums must share
        // names or valueOf throws.
        myUpdateListener.onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult.valueOf(pResult.name()));
    }

    @Override
    public void onUpdateProgress(double pPct) {
        myUpdateListener.onReturnUpdateProgress(pPct);
    }

    @Override
    public void onFirmwareUpdated(UpdateService.Result pResult) {
        myUpdateListener.onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult.valueOf(pResult.name()));
    }

    @Override
    public void onConfigUpdated(UpdateService.Result pResult) {
        myUpdateListener.onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult.valueOf(pResult.name()));
    }
}
