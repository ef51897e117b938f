/*
 * Ties one card reader and a transaction record to the gateway request task. The constructor takes
 * the object returned by Transaction.getTransaction(), gives it new card data, and builds a BBPOS
 * reader with this controller as its listener, so reader events come back through the callback
 * methods here. Those callbacks are forwarded to myDeviceListener, or to updateListener for
 * firmware and configuration updates. Posting methods check the account and restrict key, write
 * request fields into myXact, then run a ProcessXactTask whose finish callbacks also land here.
 * setMyDeviceListener must be called before posting, reading card data or printing, because those
 * paths call the listener without a null check.
 */
package utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import asynctasks.ProcessXactTask;

import devices.BBPOS;

import interfaces.ProcessXactListener;
import interfaces.ePNDevice;
import interfaces.ePNDeviceControllerListener;
import interfaces.ePNDeviceUpdateListener;

import java.util.Hashtable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Wrapper class that handles all of the card swipe/insertion devices
 */

public class ePNDeviceController implements ePNDeviceControllerListener, ProcessXactListener, ePNDeviceUpdateListener {
    /**
     * Log tag for the controller's own Android log lines.
     */
    private final String TAG = "ePNDeviceController";
    /**
     * Receives errors, card data, Bluetooth events and final gateway responses; set through
     * setMyDeviceListener.
     */
    private ePNDeviceControllerListener myDeviceListener;
    /**
     * Optional; while null, every update callback is dropped.
     */
    private ePNDeviceUpdateListener updateListener;

    /**
     * Built in the constructor and not reassigned in this class, yet several methods still guard
     * it against null.
     */
    private ePNDevice myReader;
    /**
     * Every request setter writes here before a task runs; the task itself is given only the
     * account and restrict key.
     */
    private Transaction myXact;
    private String ePNAccount;
    private String RestrictKey;
    private Context mContext;

    public ePNDeviceController(String sAccount, String sRestrict, Context pContext) {
        ePNAccount = sAccount;
        RestrictKey = sRestrict;
        mContext = pContext;
        myXact = Transaction.getTransaction();
        // Replaces the card data with a new SerialCardData, so setCardNo, setExpirationDate and
        // setCVV2 fill a fresh object.
        myXact.setCardData(new SerialCardData());
        // Passes this controller for every listener argument, so reader results reach the
        // @Override methods below.
        myReader = new BBPOS(mContext, this, this, this);
    }

    public void setePNDeviceUpdateListener(ePNDeviceUpdateListener pListener){
        updateListener = pListener;
    }

    /**
     * Setup the card reader to recieve input
     */
    public void startTransaction(ePNEnums.CheckCardMode pMode) {
        myReader.startTransaction(pMode);
    }

    /**
     * Clear out the current transaction
     */
    public void clearTransaction() {
        myXact.reset();
    }

    /**
     * Hands the result to myDeviceListener.onReceivedCardData instead of returning it. Hashtable
     * rejects null values, so a null name or card field makes put throw NullPointerException. A
     * null expiry date throws on toString.
     */
    public void getCardInfo() {
        if (myXact != null) {
            Hashtable<String, String> cardInfo = new Hashtable<String, String>();

            cardInfo.put("FirstName", myXact.getFirstName());
            cardInfo.put("LastName", myXact.getLastName());
            cardInfo.put("ExpDate", myXact.getCardData().getExpDate().toString());
            cardInfo.put("FirstFour", myXact.getCardData().getsFirstFour());
            cardInfo.put("LastFour", myXact.getCardData().getsLastFour());

            myDeviceListener.onReceivedCardData(cardInfo);
        }
    }

    /**
     * Checks the account first and then the restrict key, reporting only the first missing one
     * through onError before returning false. StringUtils.isEmpty treats both null and "" as
     * missing.
     */
    private boolean isValidRequest(){
        if (StringUtils.isEmpty(ePNAccount)) {
            myDeviceListener.onError(ePNEnums.DeviceControllerError.NO_EPNACCOUNT_ERROR,"ePNAccount not set");
            return false;
        }
        if(StringUtils.isEmpty(RestrictKey)){
            myDeviceListener.onError(ePNEnums.DeviceControllerError.NO_RESTRICT_KEY_ERROR,"Restrict key not set");
            return false;
        }
        return true;
    }

    /**
     * Checks the amount before the credentials, so a missing amount is the error reported even
     * when the account is also unset. Unlike the other posting methods, it sets no transaction
     * type and sends whatever type myXact already holds.
     */
    public void postTransaction() {

        if (StringUtils.isEmpty(myXact.getAmount())) {
            myDeviceListener.onError(ePNEnums.DeviceControllerError.NO_AMOUNT_ERROR,"Amount not set");
            return;
        }
        if(!isValidRequest())
            return;
        else {
            ProcessXactTask myTask = new ProcessXactTask();
            myTask.setXactListener(this);
            myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_XACT);
            myTask.execute(ePNAccount, RestrictKey);
        }
    }

    /**
     * Validation runs before myXact is touched, so a rejected call leaves the transaction
     * unchanged. Note the argument order (refnum, amount), the reverse of postAuth2SaleTransaction
     * and voidTransaction.
     */
    public void returnWithTransID(String sRefnum, String sAmount) {
        if(!isValidRequest())
            return;

        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.RETURN);
        myXact.setXactID(sRefnum);
        myXact.setAmount(sAmount);
        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_RETURN_WITH_TRANSID);
        myTask.execute(ePNAccount, RestrictKey);
    }

    /**
     * Sends the amount already stored by setAmount; there is no amount check here.
     */
    public void postAuthOnlyTransaction() {
        if(!isValidRequest())
            return;

        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.AUTH_ONLY);
        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_AUTH_ONLY);
        myTask.execute(ePNAccount, RestrictKey);
    }

    /**
     * Stores the reference number and amount, marks the request AUTH_2_SALE, then runs the task
     * with PROCESS_AUTH_2_SALE.
     */
    public void postAuth2SaleTransaction(String sAmount, String sRefNum) {
        if(!isValidRequest())
            return;

        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.AUTH_2_SALE);
        myXact.setXactID(sRefNum);
        myXact.setAmount(sAmount);
        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_AUTH_2_SALE);
        myTask.execute(ePNAccount, RestrictKey);
    }

    /**
     * Same sequence as postAuth2SaleTransaction, but with type VOID and PROCESS_VOID.
     */
    public void voidTransaction(String sAmount, String sRefnum) {
        if(!isValidRequest())
            return;

        ProcessXactTask myTask = new ProcessXactTask();
        myXact.setTranType(ePNEnums.TransactionType.VOID);
        myXact.setXactID(sRefnum);
        myXact.setAmount(sAmount);
        myTask.setXactListener(this);
        myTask.setProcessXactType(ePNEnums.ProcessXactType.PROCESS_VOID);
        myTask.execute(ePNAccount, RestrictKey);
    }

    /**
     * Reached only from onReversal and onOfflineDecline. The offline-decline flag is true only for
     * PROCESS_ENTRY_ONLY. The transaction type on myXact is left as it is.
     */
    private void postEMVTransaction(ePNEnums.ProcessXactType pPXType) {
        if(!isValidRequest())
            return;

        ProcessXactTask myTask = new ProcessXactTask();
        myTask.setXactListener(this);
        myTask.setOfflineDecline(pPXType == ePNEnums.ProcessXactType.PROCESS_ENTRY_ONLY);
        myTask.setProcessXactType(pPXType);
        myTask.execute(ePNAccount, RestrictKey);
    }

    public void setAmount(String sAmount) {
        Log.i(TAG, "Amount Set: " + sAmount);
        myXact.setAmount(sAmount);
    }

    /********************************************************************************************
     *                                                                                          *
     *                                   Card Reader Functions                                  *
     *                                                                                          *
     ********************************************************************************************/

    /**
     * Enable the debugging logs for the card reader
     */
    public void enableDebugging(boolean bOn) {
        // enableDebugging, isDeviceConnected, checkForHardwareUpdate, startFirmwareUpdate and
        // isNFCSupported guard against a null reader. The connection, scan, config-update, image
        // and print methods do not.
        if (myReader != null)
            myReader.enableDebugging(bOn);
    }

    public boolean isDeviceConnected() {
        boolean connected = false;
        if (myReader != null) {
            connected = myReader.isDeviceConnected();
        }
        return connected;
    }

    public void connect(BluetoothDevice pDevice) {
        myReader.connect(pDevice);
    }

    public void disconnect() {
        myReader.disconnect();
    }

    public void startBTScan() {
        Log.i(TAG, "startBTScan");
        myReader.startBTScan();
    }

    public void stopBTScan() {
        Log.i(TAG, "stopBTScan");
        myReader.stopBTScan();
    }

    public void checkForHardwareUpdate() {
        if (myReader != null) {
            myReader.checkForUpdate();
        }
    }

    public void startFirmwareUpdate() {
        if (myReader != null) {
            myReader.updateFirmware();
        }
    }

    public void startConfigUpdate() {
        myReader.updateConfiguration();
    }

    public void stopUpdate() {
        myReader.stopUpdate();
    }

    public boolean isNFCSupported() {
        boolean isNFCSupported = false;
        if (myReader != null) {
            isNFCSupported = myReader.isNFCSupported();
        }
        return isNFCSupported;
    }

    /********************************************************************************************
     *                                                                                          *
     *                               ePNDeviceControllerListener                                *
     *                                                                                          *
     ********************************************************************************************/

    public void setMyDeviceListener(ePNDeviceControllerListener pListener) {
        Log.i(TAG, "setMyDeviceListener");
        myDeviceListener = pListener;
    }

    public ePNDeviceControllerListener getMyDeviceListener() {
        return myDeviceListener;
    }

    /**
     * Delegates to the reader to turn the bitmap into printer command bytes for the given line
     * width.
     */
    public byte[] getImageCommand(Bitmap pImg, int pLineWidth) {
        return myReader.getImageCommand(pImg, pLineWidth);
    }

    /**
     * Prints only when the reader reports it is a printer; otherwise PRINTER_ERROR goes to the
     * listener and nothing is sent.
     */
    public void printReceipt(byte[] pReceipt, int pOption){
        if(myReader.isPrinter()){
            myReader.printReceipt(pReceipt,pOption);
        }else{
            myDeviceListener.onError(ePNEnums.DeviceControllerError.PRINTER_ERROR,"Card reader is not a printer.");
        }
    }

    public ePNDevice getePNDevice(){
        return this.myReader;
    }

    /**
     * The reader asks for online authorization. The listener is told first, then postTransaction
     * sends the request; its result returns through onProcessXactFinished.
     */
    @Override
    public void onOnlineEMVProcess() {
        Log.i(TAG, "OnOnlineEMVProcess");
        myDeviceListener.onOnlineEMVProcess();
        postTransaction();
    }

    /********************************************************************************************
     *                                                                                          *
     *                              ePNDeviceControllerListener                                 *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void onError(ePNEnums.DeviceControllerError pError, String message) {
        // Reader errors pass to the listener unchanged.
        myDeviceListener.onError(pError, message);
    }

    @Override
    public void onReturnBTScanResults(List<BluetoothDevice> pDevices) {
        Log.i(TAG, "onReturnBTScanResults");
        myDeviceListener.onReturnBTScanResults(pDevices);
    }

    @Override
    public void onBTStopped() {
        myDeviceListener.onBTStopped();
    }

    @Override
    public void onBTScanTimeout() {
        myDeviceListener.onBTScanTimeout();
    }

    @Override
    public void onDeviceConnected() {
        myDeviceListener.onDeviceConnected();
    }

    @Override
    public void onDeviceDisconnected() {
        myDeviceListener.onDeviceDisconnected();
    }

    @Override
    public void onBadSwipe() {
        myDeviceListener.onBadSwipe();
    }

    @Override
    public void onReceivedCardData(Hashtable<String, String> pCardData) {
        myDeviceListener.onReceivedCardData(pCardData);
    }

    /********************************************************************************************
     *                                                                                          *
     *                            ePNDeviceControllerListener for Requests                      *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void onEntryOnlyFinished() {
        Log.i(TAG, "OnEntryOnlyFinished");
        // Entry-only and reversal completions both report the transaction's full response as the
        // final result.
        myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());
    }

    @Override
    public void onReversalFinsihed() {
        Log.i(TAG, "OnReversalFinished");
        myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());
    }

    @Override
    public void onProcessXactFinished() {
        Log.i(TAG, "OnProcessXactFinished");

        // For EMV the gateway reply goes back to the reader through sendResponse. The final result
        // then arrives from the reader in onEMVTransactionResult. MSR and NFC results go straight
        // to the listener.
        if (myXact.getProcessAs() == ePNEnums.ProcessType.EMV)
            myReader.sendResponse();
        else
            myDeviceListener.onFinishedProcessingTransaction(myXact.getFullResponse());

    }

    @Override
    public void onReversal() {
        Log.i(TAG, "onReversal");
        // Reader-requested reversal, sent through the EMV posting path with PROCESS_REVERSAL.
        postEMVTransaction(ePNEnums.ProcessXactType.PROCESS_REVERSAL);
    }

    @Override
    public void onOfflineDecline() {
        Log.i(TAG, "onReversal");
        // Sends an entry-only request, the one case where postEMVTransaction sets the
        // offline-decline flag.
        postEMVTransaction(ePNEnums.ProcessXactType.PROCESS_ENTRY_ONLY);
    }

    @Override
    public void onEMVTransactionResult(String pResult) {
        Log.i(TAG, "OnEMVTransaction");
        // The reader's result string is passed through as the final transaction response.
        myDeviceListener.onFinishedProcessingTransaction(pResult);
    }

    /********************************************************************************************
     *                                                                                          *
     *                           ePNDeviceControllerUpdate Handler                              *
     *                                                                                          *
     ********************************************************************************************/

    @Override
    public void onFinishedCheckingForUpdate(boolean pFound, boolean pForced) {
        // Each update callback is forwarded only when an update listener was set.
        if(updateListener != null)
            updateListener.onFinishedCheckingForUpdate(pFound,pForced);
    }

    @Override
    public void onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult pResult) {
        if(updateListener != null)
            updateListener.onFinishedUpdatingFirmware(pResult);    }

    @Override
    public void onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult pResult) {
        if(updateListener != null)
            updateListener.onFinishedUpdatingConfiguration(pResult);    }

    @Override
    public void onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult pResult) {
        if(updateListener != null)
            updateListener.onCheckForUpdateFailed(pResult);    }

    @Override
    public void onReturnUpdateProgress(double pPct) {
        if(updateListener != null)
            updateListener.onReturnUpdateProgress(pPct);    }

    /********************************************************************************************
     *                                                                                          *
     *                                 Setters of Xact Data                                     *
     *                                                                                          *
     ********************************************************************************************/

    public void setCardNo(String sCardNo) {
        // The card setters write into the card data object installed in the constructor.
        myXact.getCardData().SetPan(sCardNo);
    }

    public void setExpirationDate(String sMonth, String sYear) {
        myXact.getCardData().SetExpire(sMonth, sYear);
    }

    public void setCVV2(String cvv) {
        myXact.getCardData().setCVV2(cvv);
    }

    public void setAddress(String sAddress) {
        myXact.setAddress(sAddress);
    }

    public void setCity(String sCity) {
        myXact.setCity(sCity);
    }

    public void setState(String sState) {
        myXact.setState(sState);
    }

    public void setZipCode(String sZipCode) {
        myXact.setZip(sZipCode);
    }

    public void setCompany(String sCompany) {
        myXact.setCompany(sCompany);
    }

    public void setFirstName(String sFirstName) {
        myXact.setFirstName(sFirstName);
    }

    public void setLastName(String sLastName) {
        myXact.setLastName(sLastName);
    }

    public void setEmail(String sEmail) {
        myXact.setEmail(sEmail);
    }

    public void setPhone(String sPhone) {
        myXact.setPhone(sPhone);
    }

    public void setInv(String sInv) {
        myXact.setInv(sInv);
    }

    public void setDescription(String pDescription) {
        myXact.setDescription(pDescription);
    }

    /**
     * Sets the type that postTransaction will send, since postTransaction sets none itself.
     */
    public void setTrantype(ePNEnums.TransactionType pType) {
        myXact.setTranType(pType);
    }

    /**
     * Required by ePNDeviceControllerListener; the controller forwards final responses rather than
     * handling them, so the body is empty.
     */
    @Override
    public void onFinishedProcessingTransaction(String pResponse) {
    }

}
