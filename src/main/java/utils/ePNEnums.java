/*
 * Enum sets shared by the controller, the readers and the request task. They cover supported
 * reader models, over-the-air update outcomes, card entry modes, how a card was read, request
 * kinds for the task, gateway transaction types, and error codes passed to onError.
 */
package utils;

public class ePNEnums {

    public enum DeviceType{
        PremierVerify,
        WISEPAD2_PLUS,
        MP200
    }

    public enum ePNDeviceOTAResult{
        BATTERY_LOW,
        SERVER_COMM_ERROR,
        DEVICE_COMM_ERROR,
        UPDATE_SUCCESS,
        UPDATE_FAILED,
        UPDATE_STOPPED,
        NO_UPDATE_REQUIRED,
        UPDATE_LISTENER_NOT_SET
    }

    public enum CheckCardMode{
        SWIPE,
        INSERT,
        SWIPE_AND_INSERT
    }

    /**
     * Read from the transaction in onProcessXactFinished; EMV there means the gateway reply is
     * sent back to the reader.
     */
    public enum ProcessType{
        MSR,
        EMV,
        NFC
    }

    /**
     * Selects the kind of request ProcessXactTask builds; PROCESS_ENTRY_ONLY also turns on its
     * offline-decline flag.
     */
    public enum ProcessXactType {
        PROCESS_ENTRY_ONLY,
        PROCESS_REVERSAL,
        PROCESS_XACT,
        PROCESS_AUTH_ONLY,
        PROCESS_AUTH_2_SALE,
        PROCESS_RETURN_WITH_TRANSID,
        PROCESS_VOID
    }

    public enum TransactionType {
        SALE,
        RETURN,
        REVERSAL,
        VOID,
        AUTH_ONLY,
        AUTH_2_SALE,
        DEBIT_SALE,
        DEBIT_RETURN
    }

    public enum DeviceControllerError {
        NO_AMOUNT_ERROR,
        CARD_REMOVED,
        CARD_READER_ERROR,
        USE_MAG_STRIPE,
        INSERT_SWIPE_TRY_ANOTHER_CARD,
        TRY_AGAIN,
        TRANSACTION_CANCELLED,
        BT_START_FAILURE,
        ENABLE_BLUETOOTH,
        PRINTER_ERROR,
        TRANSACTION_TIMEOUT,
        ON_LOW_BATTERY,
        NO_EPNACCOUNT_ERROR,
        NO_RESTRICT_KEY_ERROR
    }
}
