/*
 * Bridges a card-reader device controller to React Native JavaScript. JS calls arrive through the
 * @ReactMethod methods and are forwarded to one shared controller, and the controller answers
 * through the listener methods at the bottom. Each reply is a JSON object with at least "status"
 * and "message", serialized to a string and passed to a callback or emitted as a device event.
 * Simple setters invoke their success callback at once. Scan stop, connect, transaction type,
 * start, post, auth-only and void instead park their success callback in finalCallback, which a
 * later controller event invokes and then clears. initialize must succeed first, a scan must have
 * reported devices before connect can find an address, and transaction calls need a connected
 * device or a manually entered card.
 */
package com.syneno.epnswipeit;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;

import interfaces.ePNDeviceControllerListener;
import interfaces.ePNDeviceUpdateListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import utils.ePNDeviceController;
import utils.ePNEnums;

/**
 * The module is both the JS-facing API and the controller's listener, so request methods and event
 * handlers share the fields below. The handlers, not the request methods, complete the deferred
 * calls.
 */
public class RNEpnswipeitModule extends ReactContextBaseJavaModule implements ePNDeviceControllerListener, ePNDeviceUpdateListener, PermissionListener {

    /**
     * Used to check permissions, to build the controller and to reach the JS event emitter for
     * "BTScanResult" and "RequestPermissionsResults".
     */
    private final ReactApplicationContext reactContext;

    /**
     * Static, so one controller is shared by every instance of this module and is replaced on each
     * successful initialize. Until initialize succeeds it is null, and each method that uses it
     * throws; inside a try the catch turns that into an errorCallback reply.
     */
    private static ePNDeviceController myDeviceController;

    /**
     * Log tag used for every Log.d and Log.i call in this class.
     */
    private static final String TAG = "ReactNativeSW";

    /**
     * Devices reported by scans, appended by onReturnBTScanResults and searched by connect.
     * Nothing in this class removes entries, so repeated scans add duplicates; connect stops at
     * the first address match, so duplicates do not change which device is used.
     */
    private ArrayList<BluetoothDevice> bluetoothDevices;

    /**
     * The single pending JS callback for an operation whose outcome arrives as a controller event.
     * Each new deferred call overwrites it, so if two such calls overlap, only the latest one is
     * answered. Handlers set it to null after use.
     */
    private Callback finalCallback;

    /**
     * Device chosen by the last successful address match in connect. It is cleared by disconnect
     * and onDeviceDisconnected, and tested by the transaction guards and the connect and
     * disconnect events.
     */
    private BluetoothDevice connectedDevice;

    /**
     * Set to true by setCardNum or setCVV2. It lets transaction calls proceed without a connected
     * device. Nothing in this class sets it back to false.
     */
    private boolean manualEntry = false;

    /**
     * Starts with no known devices, no pending callback and no connected device. The controller is
     * not created here; that happens in initialize.
     */
    public RNEpnswipeitModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.bluetoothDevices = new ArrayList<BluetoothDevice>();
        this.finalCallback = null;
        this.connectedDevice = null;
    }

    /**
     * Asks for coarse and fine location through the current activity, which must be a
     * PermissionAwareActivity. The answer comes back in onRequestPermissionsResult under
     * REQUEST_PERMISSION_CODE, with this module as the listener.
     */
    public void requestLocationPermissions(){
        ((PermissionAwareActivity) getCurrentActivity()).requestPermissions(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_CODE, this);
    }

    /**
     * Tag that lets onRequestPermissionsResult recognize answers to requestLocationPermissions.
     */
    private static final int REQUEST_PERMISSION_CODE = 101;

    /**
     * Reports the outcome to JS as a "RequestPermissionsResults" event, not through the initialize
     * callbacks, which are never invoked when permissions were missing. Only grantResults[0] is
     * checked, which is the coarse location entry by request order. Returns true only when that
     * entry is granted.
     */
    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Filled only when the request code matches; other codes return false without emitting
        // anything.
        JSONObject eventPayload = new JSONObject();
        if (requestCode == REQUEST_PERMISSION_CODE) {
            // If request is cancelled, the result arrays are empty.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                // Success payload, e.g. {"status":"success","message":"Permissions granted"} sent
                // as a string, after which JS can call initialize again.
                eventPayload.put("status", "success");
                eventPayload.put("message", "Permissions granted");
                // send the event to toJS
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RequestPermissionsResults", eventPayload.toString());
                // The granted case is the only path that returns true.
                return true;
            } else {
                // Covers both denial and a cancelled request whose result arrays are empty.
                eventPayload.put("status", "error");
                eventPayload.put("message", "Permissions denied");
                // send the event to toJS
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("RequestPermissionsResults", eventPayload.toString());
            }
        }

        // Request code does not match or permission not granted
        return false;
    }

    /**
     * Both location permissions must be granted; if either is missing, initialize goes to the
     * permission request instead.
     */
    public boolean isLocationPermissionsGranted(){
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_COARSE_LOCATION);
        int permissionFineLocation = ContextCompat.checkSelfPermission(reactContext, Manifest.permission.ACCESS_FINE_LOCATION);
        // For example, coarse granted but fine denied gives false.
        return (permissionCoarseLocation == PackageManager.PERMISSION_GRANTED) && (permissionFineLocation == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Without both location permissions, this only starts the permission request and returns
     * without invoking either callback. JS must wait for the "RequestPermissionsResults" event and
     * call initialize again. With permissions, it builds the controller from the account number
     * and key and registers this module as its listener, so the handlers below receive its events.
     */
    @ReactMethod
    public void initialize(String ACCOUNT_NUM, String KEY, Callback callback, Callback errorCallback) {
        // Reply object used by both the success callback and the error callback.
        JSONObject returnObj = new JSONObject();
        // Permission check comes before creating the controller, so no controller exists until
        // permissions are granted.
        if(!isLocationPermissionsGranted()){
            requestLocationPermissions();
        }
        else {
            // Any exception from creating the controller or registering the listener is reported
            // to errorCallback with its message.
            try {
                // init the device controller
                myDeviceController = new ePNDeviceController(ACCOUNT_NUM, KEY, reactContext);
                // init callback listener
                myDeviceController.setMyDeviceListener(this);
                // Success reply, invoked synchronously; no controller event is awaited.
                returnObj.put("status", "success");
                returnObj.put("message", "initialized!");
                callback.invoke(returnObj.toString());
            } catch (Exception exc) {
                // return error obj
                returnObj.put("status", "error");
                // exc.getMessage() can be null, in which case "message" holds null.
                returnObj.put("message", exc.getMessage());
                errorCallback.invoke(returnObj.toString());
            }

        }
    }

    /**
     * Passes the flag straight to the controller, so initialize must have succeeded first. There
     * is no try here, so a failure is not turned into a JSON reply.
     */
    @ReactMethod
    public void enalbeDebugging(boolean enable) {
      myDeviceController.enableDebugging(enable);
    }

    /**
     * Starts a scan and replies success at once. Found devices arrive later through
     * onReturnBTScanResults as a "BTScanResult" event, not through this callback.
     */
    @ReactMethod
    public void startBTScan(Callback callback, Callback errorCallback)  {
        // Reply object, used here only if the scan call throws.
        JSONObject returnObj = new JSONObject();
        try {
            // Logged before the controller call, so it appears even when that call fails.
            Log.d(TAG, "startBTScan()");
            // Throws when the controller has not been created; the catch below reports that.
            myDeviceController.startBTScan();
            // Success means only that the scan was requested, not that any device was found.
            returnObj.put("status", "success");
            returnObj.put("message", "startBTScan done");
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            returnObj.put("status", "error");
            // The error reply carries the exception message.
            returnObj.put("message", exc.getMessage());
            // errorCallback is the only reply in the failure case.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Replies through the stored callback when the controller reports onBTStopped or
     * onBTScanTimeout. Both of those handlers answer with status "error", so JS sees an "error"
     * status even for a normal stop.
     */
    @ReactMethod
    public void stopBTScan(Callback callback, Callback errorCallback)  {
        // Reply object, used here only on failure; success arrives through an event.
        JSONObject returnObj = new JSONObject();
        try {
            // Logged before the stop request.
            Log.d(TAG, "stopBTScan()");
            // The callback is stored only after this returns without throwing, so a failed stop
            // replies through errorCallback alone.
            myDeviceController.stopBTScan();

            // save other callback for later
            this.finalCallback = callback;
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "stopBTScan() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once; finalCallback is left as it was.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Looks the address up among previously scanned devices and asks the controller to connect.
     * The success callback is kept until onDeviceConnected. An address not seen in any scan gets
     * an immediate error, so startBTScan must have reported the device first.
     */
    @ReactMethod
    public void connect(String address, Callback callback, Callback errorCallback)  {

        // Reply object, used only for error replies; success is deferred to onDeviceConnected.
        JSONObject returnObj = new JSONObject();
        // Any exception during lookup or the connect request goes to the catch below.
        try {
            // Logs the requested address before the search.
            Log.d(TAG, "Searching for device address: " + address);

            // Linear search in scan order; the first matching address wins.
            for (BluetoothDevice currDevice : this.bluetoothDevices) {
                // Logs each candidate's name and address as it is compared.
                Log.d(TAG, "Checking device: " + currDevice.getName() + " address: " + currDevice.getAddress());

                // Exact, case-sensitive string comparison against the device's address.
                if (currDevice.getAddress().equals(address)) {
                    // found it

                    Log.d(TAG, "MATCH device: " + currDevice.getAddress());
                    // Stored before calling connect so onDeviceConnected can describe this device
                    // when the event arrives.
                    this.connectedDevice = currDevice;
                    // Asks the controller to connect; the outcome arrives later as a controller
                    // event.
                    myDeviceController.connect(this.connectedDevice);

                    // save other callback for later
                    this.finalCallback = callback;
                    // Stops at the first match, so later duplicates from repeated scans are
                    // skipped.
                    break;
                }
            }

            // Decides success by the connectedDevice field rather than a found flag. A device kept
            // from an earlier connect with another address also leads here. Example: scans held A
            // and B and connect("C") is called; no match occurs, connectedDevice is still null or
            // an earlier device, and the error below is sent.
            if (this.connectedDevice == null || !this.connectedDevice.getAddress().equals(address)) {
                // couldn't find it
                returnObj.put("status", "error");
                // The error message includes the address that was searched for.
                returnObj.put("message", "Could not find device address: " + address);
                // Immediate error reply; finalCallback is not set on this path.
                errorCallback.invoke(returnObj.toString());
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "connect() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Replies success at once, even when no device was connected; the controller is asked to
     * disconnect only if one was. finalCallback is not set here, so a later onDeviceDisconnected
     * event answers whatever callback was pending from an earlier call.
     */
    @ReactMethod
    public void disconnect(Callback callback, Callback errorCallback)  {

        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {

            // Without a connected device there is nothing to disconnect, but success is still
            // reported below.
            if (this.connectedDevice != null) {
                // Asks the controller to disconnect the current device.
                myDeviceController.disconnect();
                // Logged only when a device was actually disconnected.
                Log.d(TAG, "disconnected from " + this.connectedDevice.getAddress());
            }

            // Reported right away, without waiting for a controller event.
            returnObj.put("status", "success");
            // Built before connectedDevice is cleared so the address is still available; with no
            // device the message is "Disconnected from " followed by nothing.
            returnObj.put("message", "Disconnected from "+ (this.connectedDevice == null ? "" : this.connectedDevice.getAddress()));
            // The callback is invoked before the field is cleared.
            callback.invoke(returnObj.toString());
            // Cleared only after the callback succeeds; if anything above throws, the device stays
            // recorded.
            this.connectedDevice = null;
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "disconnect() ERROR: " + exc.getMessage());
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Forwards the amount string unchanged to the controller and echoes it in an immediate success
     * reply. No connection check is made, so it can be set before connecting.
     */
    @ReactMethod
    public void setAmount(String amount, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the amount exactly as received.
            Log.d(TAG, "Set amount to: " + amount);
            // Throws when the controller has not been created, which sends the error reply.
            myDeviceController.setAmount(amount);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set amount to: " + amount);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setAmount() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the transaction description.
     */
    @ReactMethod
    public void setDescription(String description, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the description exactly as received.
            Log.d(TAG, "Set description to: " + description);
            // Forwards the description unchanged to the controller.
            myDeviceController.setDescription(description);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set description to: " + description);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setDescription() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the customer email.
     */
    @ReactMethod
    public void setEmail(String email, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the email exactly as received.
            Log.d(TAG, "Set email to: " + email);
            // Forwards the email unchanged to the controller.
            myDeviceController.setEmail(email);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set email to: " + email);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setEmail() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Maps the JS string to the controller's transaction type. The success callback is kept for a
     * later controller event instead of being invoked here.
     */
    @ReactMethod
    public void setTrantype(String tranType, Callback callback, Callback errorCallback) {
        // Reply object, used only for error replies.
        JSONObject returnObj = new JSONObject();
        try {
            // Same guard as the other transaction calls: it passes when a device is connected or a
            // card number or CVV2 was entered manually.
            if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot start transaction, not connected to a device.");
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logs the requested type before it is mapped.
                Log.d(TAG, "Set tranType to " + tranType);
                 // set transaction type
                 if (tranType.equals("RETURN")) {
                     // Matching is exact and case-sensitive; for example "return" does not match
                     // and falls through to SALE.
                     myDeviceController.setTrantype(ePNEnums.TransactionType.RETURN);
                 } else if (tranType.equals("AUTH_ONLY")) {
                     // Only the exact string "AUTH_ONLY" selects an authorization-only
                     // transaction.
                     myDeviceController.setTrantype(ePNEnums.TransactionType.AUTH_ONLY);
                 } else {
                     // Any other value, including an empty string, selects SALE. A null tranType
                     // throws at the first equals and is reported by the catch.
                     myDeviceController.setTrantype(ePNEnums.TransactionType.SALE);
                 }

                // Reached only when the controller accepted the type.
                Log.d(TAG, "Completed set tranType to " + tranType);

                // save other callback for later
                this.finalCallback = callback;
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setTrantype() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Checks the company first, then the connection guard. It then sets the company on the
     * controller and starts card capture; the stored callback is answered by the card-data,
     * bad-swipe, processing or error event that follows.
     */
    @ReactMethod
    public void startTransaction(String company, String cardMode, Callback callback, Callback errorCallback) {
        // Reply object, used only for error replies.
        JSONObject returnObj = new JSONObject();
        // A null company or cardMode throws inside this try and is reported by the catch.
        try {
            // Only an empty company is rejected here; a company made of spaces passes.
            if (company.isEmpty()) {
                // no company, report error
                returnObj.put("status", "error");
                // Immediate error for a missing company.
                returnObj.put("message", "Missing company in start transaction.");
                // Reported at once; the transaction is not started.
                errorCallback.invoke(returnObj.toString());
            } else if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot start transaction, not connected to a device.");
                // Reported at once; the transaction is not started.
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logged before the company is set.
                Log.d(TAG, "Starting startTransaction()");
                // Set on every start, so this overrides any earlier setCompany value.
                myDeviceController.setCompany(company);

                // Exact match only; any other string, e.g. "INSERT", uses SWIPE mode.
                if (cardMode.equals("SWIPE_AND_INSERT")) {
                    // Card capture accepting both swipe and insert.
                    myDeviceController.startTransaction(ePNEnums.CheckCardMode.SWIPE_AND_INSERT);
                } else {
                    // Default card mode for any other cardMode value.
                    myDeviceController.startTransaction(ePNEnums.CheckCardMode.SWIPE);
                }

                // Reached only when the controller accepted the start request.
                Log.d(TAG, "Completed startTransaction() for cardMode: " + cardMode);

                // save other callback for later
                this.finalCallback = callback;
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "startTransaction() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Submits the prepared transaction. Its result arrives through onFinishedProcessingTransaction
     * or onError, which answer the stored callback.
     */
    @ReactMethod
    public void postTransaction(Callback callback, Callback errorCallback) {
        // Reply object, used only for error replies.
        JSONObject returnObj = new JSONObject();
        try {
            // Same device-or-manual-entry guard as the other transaction calls.
            if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot start transaction, not connected to a device.");
                // Reported at once; nothing is posted.
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logged before the callback is stored and the post is requested.
                Log.d(TAG, "Starting postTransaction()");

                // save other callback for later, before an error the controller reports at once
                this.finalCallback = callback;

                // If this throws, finalCallback still holds this call's callback while
                // errorCallback also receives the error.
                myDeviceController.postTransaction();

                // Logged once the post request has returned.
                Log.d(TAG, "Finished postTransaction()");
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "postTransaction() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Submits an authorization-only transaction under the same guard. The callback is stored only
     * after the controller call returns, so an event raised during that call would reach whatever
     * callback was pending before.
     */
    @ReactMethod
    public void postAuthOnlyTransaction(Callback callback, Callback errorCallback) {
        // Reply object, used only for error replies.
        JSONObject returnObj = new JSONObject();
        try {
            // Same device-or-manual-entry guard as the other transaction calls.
            if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot start transaction, not connected to a device.");
                // Reported at once; nothing is posted.
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logged before the post request.
                Log.d(TAG, "Starting postAuthOnlyTransaction()");

                // The result arrives later as a controller event.
                myDeviceController.postAuthOnlyTransaction();

                // save other callback for later
                this.finalCallback = callback;
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "postAuthOnlyTransaction() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Voids an earlier transaction by amount and transaction ID. Both must be non-empty before the
     * connection guard runs, and the controller event that follows answers the stored callback.
     */
    @ReactMethod
    public void voidTransaction(String amount, String transactionId, Callback callback, Callback errorCallback) {
        // Reply object, used only for error replies.
        JSONObject returnObj = new JSONObject();
        try {
            // Either string being empty is enough to reject the call; a null value instead throws
            // and reaches the catch.
            if (amount.isEmpty() || transactionId.isEmpty()) {
                // Immediate error for a missing amount or transaction ID.
                returnObj.put("status", "error");
                returnObj.put("message", "Missing amount and/or transID.");
                // Reported at once; nothing is voided.
                errorCallback.invoke(returnObj.toString());
            } else if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot void transaction, not connected to a device.");
                // Reported at once; nothing is voided.
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logged before the void request.
                Log.d(TAG, "Starting voidTransaction()");

                // Sends both values unchanged to the controller.
                myDeviceController.voidTransaction(amount, transactionId);

                // The underscores make leading or trailing spaces in the values visible in the
                // log.
                Log.d(TAG, "Completed voidTransaction() amount: __" + amount + "__ transID: __" + transactionId + "__");

                // save other callback for later
                this.finalCallback = callback;
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "voidTransaction() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Clears the controller's transaction and replies success at once. finalCallback is not
     * touched, so a callback parked by an earlier call stays pending.
     */
    @ReactMethod
    public void clearTransaction(Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Same device-or-manual-entry guard as the other transaction calls.
            if (this.connectedDevice == null && !this.manualEntry) {
                // no device, report error
                returnObj.put("status", "error");
                // Immediate error when neither a device nor manual entry is present.
                returnObj.put("message", "Cannot clear transaction, not connected to a device.");
                // Reported at once; nothing is cleared.
                errorCallback.invoke(returnObj.toString());
            } else {
                // Logged before the clear request.
                Log.d(TAG, "Starting clearTransaction() for SWIPE");
                // Clears the controller's transaction state.
                myDeviceController.clearTransaction();

                // Success is reported as soon as the clear call returns.
                returnObj.put("status", "success");
                returnObj.put("message", "Completed clearTransaction()");
                callback.invoke(returnObj.toString());
            }
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "clearTransaction() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Hands a typed card number to the controller. After success it switches the module into
     * manual entry, which lets the transaction guards pass without a connected device.
     */
    @ReactMethod
    public void setCardNum(String cardNo, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // The log line leaves the number out; the success message below echoes it back to JS.
            Log.d(TAG, "Set card number");
            // Throws when the controller has not been created, leaving manual entry off.
            myDeviceController.setCardNo(cardNo);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            // The number is returned verbatim in the reply text.
            returnObj.put("message", "Set card number to: " + cardNo);
            callback.invoke(returnObj.toString());
            // Set only after the callback returns, so a failure at any earlier step leaves manual
            // entry off.
            this.manualEntry = true;
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setCardNo() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Like setCardNum, this enables manual entry after a successful set.
     */
    @ReactMethod
    public void setCVV2(String cvv2, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // The log line leaves the value out; the reply echoes it.
            Log.d(TAG, "Set CVV2");
            // Forwards the CVV2 unchanged to the controller.
            myDeviceController.setCVV2(cvv2);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set CVV2 to: " + cvv2);
            // Invoked before manual entry is switched on.
            callback.invoke(returnObj.toString());
            // Either setCardNum or setCVV2 alone is enough to pass the transaction guards.
            this.manualEntry = true;
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setCVV2() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Passes month and year separately to the controller. Unlike setCardNum and setCVV2, it does
     * not enable manual entry.
     */
    @ReactMethod
    public void setExpirationDate(String expMonth, String expYear, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // The log line leaves the date out.
            Log.d(TAG, "Set expiration date");
            // Both parts go to the controller unchanged.
            myDeviceController.setExpirationDate(expMonth, expYear);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            // The message joins the parts, e.g. "12" and "27" become "12/27".
            returnObj.put("message", "Set expiration date to: " + expMonth + "/" + expYear);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setExpirationDate() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Billing street address for the controller; it is separate from the Bluetooth address used by
     * connect.
     */
    @ReactMethod
    public void setAddress(String address, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the address exactly as received.
            Log.d(TAG, "Set address to: " + address);
            // Forwards the address unchanged to the controller.
            myDeviceController.setAddress(address);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set address to: " + address);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setAddress() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the ZIP code.
     */
    @ReactMethod
    public void setZipCode(String zip, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the ZIP code exactly as received.
            Log.d(TAG, "Set zip to: " + zip);
            // Forwards the ZIP code unchanged to the controller.
            myDeviceController.setZipCode(zip);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set zip to: " + zip);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setZip() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Sets the company on its own. startTransaction overwrites it with its own company argument.
     */
    @ReactMethod
    public void setCompany(String company, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the company exactly as received.
            Log.d(TAG, "Set company to: " + company);
            // Forwards the company unchanged to the controller.
            myDeviceController.setCompany(company);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set company to: " + company);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setCompany() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the first name.
     */
    @ReactMethod
    public void setFirstName(String firstName, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the first name exactly as received.
            Log.d(TAG, "Set first name to: " + firstName);
            // Forwards the first name unchanged to the controller.
            myDeviceController.setFirstName(firstName);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set first name to: " + firstName);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setFirstName() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the last name.
     */
    @ReactMethod
    public void setLastName(String lastName, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the last name exactly as received.
            Log.d(TAG, "Set last name to: " + lastName);
            // Forwards the last name unchanged to the controller.
            myDeviceController.setLastName(lastName);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set last name to: " + lastName);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setLastName() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the city.
     */
    @ReactMethod
    public void setCity(String city, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the city exactly as received.
            Log.d(TAG, "Set city to: " + city);
            // Forwards the city unchanged to the controller.
            myDeviceController.setCity(city);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set city to: " + city);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setCity() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the state.
     */
    @ReactMethod
    public void setState(String state, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the state exactly as received.
            Log.d(TAG, "Set state to: " + state);
            // Forwards the state unchanged to the controller.
            myDeviceController.setState(state);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set state to: " + state);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setState() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Same immediate pattern as setAmount, for the phone number.
     */
    @ReactMethod
    public void setPhone(String phone, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the phone number exactly as received.
            Log.d(TAG, "Set phone to: " + phone);
            // Forwards the phone number unchanged to the controller.
            myDeviceController.setPhone(phone);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set phone to: " + phone);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setPhone() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * The JS name setInvoice maps to the controller's setInv; the value is passed unchanged.
     */
    @ReactMethod
    public void setInvoice(String invoice, Callback callback, Callback errorCallback) {
        // Reply object shared by the success and error paths.
        JSONObject returnObj = new JSONObject();
        try {
            // Logs the invoice number exactly as received.
            Log.d(TAG, "Set invoice number to: " + invoice);
            // Forwards the invoice number to the controller.
            myDeviceController.setInv(invoice);
            // Success is reported once the controller call returns.
            returnObj.put("status", "success");
            returnObj.put("message", "Set invoice number to: " + invoice);
            callback.invoke(returnObj.toString());
        } catch (Exception exc) {
            // report error
            Log.d(TAG, "setInv() ERROR: " + exc.getMessage());
            // Error reply built from the exception.
            returnObj.put("status", "error");
            returnObj.put("message", exc.getMessage());
            // Reported at once through errorCallback.
            errorCallback.invoke(returnObj.toString());
        }
    }

    /**
     * Emits the scan result as a "BTScanResult" event rather than answering finalCallback, which
     * stays pending. Each device is also appended to bluetoothDevices for connect to search later.
     */
    @Override
    public void onReturnBTScanResults(List<BluetoothDevice> list) {
        // Debug marker for the arrival of scan results.
        Log.d(TAG, "SW onReturnBTScanResults()");
        // Header line for the device list logged below.
        Log.i(TAG, "devices info:");
        // Logs how many devices this batch contains.
        Log.i(TAG, "length: " + list.size());

        // The first pass only logs each device.
        for (BluetoothDevice device : list) {
            // Logs each device as its string form.
            Log.i(TAG, "device: " + device);
        }

        // The second pass builds the JSON list and records each device.
        JSONArray devices = new JSONArray();
        // One entry per reported device, in the order the controller gave.
        for (BluetoothDevice device: list) {
            // A fresh object for each device.
            JSONObject deviceObj = new JSONObject();
            // getName() can be null for devices that report no name; the entry then holds null.
            deviceObj.put("name", device.getName());
            // The address is the key connect later matches on.
            deviceObj.put("address", device.getAddress());

            // Adds this device's entry to the list.
            devices.add(deviceObj);

            // add to our arraylist
            bluetoothDevices.add(device);
        }

        // Event payload object.
        JSONObject returnObj = new JSONObject();
        // The list is embedded as a real JSON array under "devices".
        returnObj.put("devices", devices);
        // Success status for the event.
        returnObj.put("status", "success");
        // The same list again, as a string; e.g. [{"name":"X","address":"Y"}].
        returnObj.put("message", devices.toString());
        // The whole payload is sent as one string, so JS must parse it.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("BTScanResult", returnObj.toString());
    }


    /**
     * Ends a pending call, typically the one parked by stopBTScan, with an "error" status whose
     * message names this event.
     */
    @Override
    public void onBTStopped() {
        // Debug marker for this event.
        Log.d(TAG, "onBTStopped()");

        // With no pending callback, the event is only logged.
        if (this.finalCallback != null) {
            // send error response
            JSONObject returnObj = new JSONObject();
            // Status is "error" even though the scan stopped as requested.
            returnObj.put("status", "error");
            // The message names the event, so JS can tell it apart from other errors.
            returnObj.put("message", "onBTStopped()");

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Like onBTStopped, answers any pending callback with an "error" status and a message naming
     * the timeout.
     */
    @Override
    public void onBTScanTimeout() {
        // Debug marker for this event.
        Log.d(TAG, "onBTScanTimeout()");

        // With no pending callback, the event is only logged.
        if (this.finalCallback != null) {
            // send error response
            JSONObject returnObj = new JSONObject();
            // Status is "error" for a timeout.
            returnObj.put("status", "error");
            // The message names the event, so JS can tell it apart from onBTStopped.
            returnObj.put("message", "onBTScanTimeout()");

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Firmware and configuration update events are accepted but do nothing here, so no JS reply or
     * event results from them.
     */
    @Override
    public void onCheckForUpdateFailed(ePNEnums.ePNDeviceOTAResult result) {
    }

    /**
     * No action; finalCallback is left untouched.
     */
    @Override
    public void onFinishedCheckingForUpdate(boolean found, boolean forced) {
    }

    /**
     * No action; finalCallback is left untouched.
     */
    @Override
    public void onFinishedUpdatingFirmware(ePNEnums.ePNDeviceOTAResult result) {
    }

    /**
     * No action; finalCallback is left untouched.
     */
    @Override
    public void onFinishedUpdatingConfiguration(ePNEnums.ePNDeviceOTAResult result) {
    }

    /**
     * Progress values are dropped; nothing is forwarded to JS.
     */
    @Override
    public void onReturnUpdateProgress(double progress) {
    }

    /**
     * Completes the callback stored by connect, but only while connectedDevice is set. Otherwise
     * the event is ignored and finalCallback stays pending.
     */
    @Override
    public void onDeviceConnected() {

        // Kept as the message if reading the name or address throws.
        String returnStr = "error";
        // Without a recorded device, nothing is logged or answered.
        if (this.connectedDevice != null) {
            // Reading the name or address can throw; the error is only logged.
            try {
                // E.g. "onDeviceConnected() name:X address:Y".
                returnStr = "onDeviceConnected() name:" + this.connectedDevice.getName() + " address:" + this.connectedDevice.getAddress();
            } catch (Exception exc) {
                // On failure the message stays "error" while the status below is still "success".
                Log.d(TAG, "onDeviceConnected() ERROR: " + exc.getMessage());
            }

            // Logs the message that JS will receive.
            Log.d(TAG, returnStr);

            // Answered only if a callback is pending.
            if (this.finalCallback != null) {
                JSONObject returnObj = new JSONObject();
                // Success status for the connection.
                returnObj.put("status", "success");
                // The message carries the device name and address.
                returnObj.put("message", returnStr);

                // The pending callback is answered with this event.
                finalCallback.invoke(returnObj.toString());
            }

            // clear callback
            this.finalCallback = null;
        }
    }

    /**
     * Same pattern as onDeviceConnected, but it also forgets the device, so later transaction
     * calls fail their guard unless manual entry is on.
     */
    @Override
    public void onDeviceDisconnected() {

        // Kept as the message if reading the name or address throws.
        String returnStr = "error";
        // Without a recorded device, nothing is logged, answered or cleared.
        if (this.connectedDevice != null) {
            // Reading the name or address can throw; the error is only logged.
            try {
                // E.g. "onDeviceDisConnected() name:X address:Y".
                returnStr = "onDeviceDisConnected() name:" + this.connectedDevice.getName() + " address:" + this.connectedDevice.getAddress();
            } catch (Exception exc) {
                // On failure the message stays "error" while the status below is still "success".
                Log.d(TAG, "onDeviceDisConnected() ERROR: " + exc.getMessage());
            }

            // Logs the message that JS will receive.
            Log.d(TAG, returnStr);

            // Answered only if a callback is pending.
            if (this.finalCallback != null) {
                JSONObject returnObj = new JSONObject();
                // Success status for the disconnection.
                returnObj.put("status", "success");
                // The message carries the device name and address.
                returnObj.put("message", returnStr);

                // The pending callback is answered with this event.
                finalCallback.invoke(returnObj.toString());
            }

            // clear callback
            this.finalCallback = null;
            // Cleared after the callback, so the message above could still read the address.
            this.connectedDevice = null;
        }
    }

    /**
     * Reports a failed swipe with status "success", so JS must check the message "onBadSwipe()" to
     * detect it.
     */
    @Override
    public void onBadSwipe() {
        // Debug marker for this event.
        Log.d(TAG, "onBadSwipe()");

        // With no pending callback, the event is only logged.
        if (this.finalCallback != null) {
            // send response
            JSONObject returnObj = new JSONObject();
            // Success status, as the event did arrive.
            returnObj.put("status", "success");
            // The message names the event.
            returnObj.put("message", "onBadSwipe()");

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Answers the pending callback with the captured card fields. Only the key names are logged,
     * not the values.
     */
    @Override
    public void onReceivedCardData(Hashtable<String, String> hashtable) {
        // Logs the set of field names received.
        Log.d(TAG, "onReceivedCardData() fields: " + hashtable.keySet());
        // With no pending callback, the data is dropped.
        if (this.finalCallback != null) {
            // send response
            JSONObject returnObj = new JSONObject();
            // Each field becomes its own one-key object, e.g. {"a":"1"} then {"b":"2"}; Hashtable
            // key order is unspecified.
            JSONArray jsonHashtable = new JSONArray();
            // One pass over every key in the table.
            for (String currKey : hashtable.keySet()) {
                // A fresh object for each field.
                JSONObject currJSONObj =  new JSONObject();
                // Copies this field's value under its own key.
                currJSONObj.put(currKey, hashtable.get(currKey));
                // Adds the one-field object to the array.
                jsonHashtable.add(currJSONObj);
            }
            // Success status for the card data.
            returnObj.put("status", "success");
            // The array is put in as a string, so JS parses "message" a second time to reach the
            // fields.
            returnObj.put("message", jsonHashtable.toString());

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Passes the controller's result string unchanged as the message of a success reply to the
     * pending callback.
     */
    @Override
    public void onFinishedProcessingTransaction(String result) {
        // Logs the result string as received.
        Log.d(TAG, "onFinishedProcessingTransaction(): " + result);

        // With no pending callback, the result is only logged.
        if (this.finalCallback != null) {
            // send response
            JSONObject returnObj = new JSONObject();
            // Success status for the finished transaction.
            returnObj.put("status", "success");
            // The controller's result string, unchanged.
            returnObj.put("message", result);

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Answers the pending callback with a success message naming the connected device.
     */
    @Override
    public void onOnlineEMVProcess() {

        // Built from connectedDevice before the callback check.
        String returnStr = "onOnlineEMVProcess() Started: " + this.connectedDevice.getName() + " address:" + this.connectedDevice.getAddress();
        // Logs the message that JS will receive.
        Log.d(TAG, returnStr);

        // Answered only if a callback is pending.
        if (this.finalCallback != null) {
            // send response
            JSONObject returnObj = new JSONObject();
            // Success status for this event.
            returnObj.put("status", "success");
            // The message names the device and its address.
            returnObj.put("message", returnStr);

            // The pending callback is answered with this event.
            finalCallback.invoke(returnObj.toString());
        }

        // clear callback
        this.finalCallback = null;
    }

    /**
     * Forwards controller errors to the pending callback. The enum name goes under "error" and the
     * controller's text under "message".
     */
    @Override
    public void onError(ePNEnums.DeviceControllerError deviceControllerError, String errorStr) {
        // Logs both the error kind and the controller's text.
        Log.d(TAG, "onError() error: " + deviceControllerError + " errorStr: " + errorStr);

        // With no pending callback, the error is only logged.
        if (this.finalCallback != null) {
            // Reply object for the error.
            JSONObject returnObj = new JSONObject();
            // Error status for this event.
            returnObj.put("status", "error");
            // E.g. {"status":"error","error":"<enum name>","message":"<text>"}.
            returnObj.put("error", deviceControllerError.toString());
            // The controller's own description of the error.
            returnObj.put("message", errorStr);

            // The pending callback is answered with this error.
            finalCallback.invoke(returnObj.toString());
        }
        // clear callback
        this.finalCallback = null;
    }
    

    /**
     * React Native registers the module under this name, so JS reaches it as
     * NativeModules.RNEpnswipeit.
     */
    @Override
    public String getName() {
        // Must stay in step with the name the JS side uses.
        return "RNEpnswipeit";
    }
}
