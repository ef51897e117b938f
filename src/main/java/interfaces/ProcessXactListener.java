package interfaces;

/**
 * Steps of a gateway request and of the reader's EMV flow that the controller acts on.
 */
public interface ProcessXactListener {
    void onProcessXactFinished();

    void onEntryOnlyFinished();

    void onReversalFinsihed();

    void onReversal();

    void onOfflineDecline();

    void onEMVTransactionResult(String pResult);
}
