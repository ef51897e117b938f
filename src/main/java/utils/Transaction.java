/*
 * Holds the single in-progress transaction as a lazily created, process-wide instance. Every
 * caller of getTransaction gets the same object, so the amount, type, customer details and card
 * data set by one part are seen by the others until reset. reset clears that object in place and
 * does not make a new one. After a post, the gateway's raw answer is stored with setFullResponse,
 * and parseJSONResponse turns it into the TransID, the approval flag and the AuthCode that the
 * card reader sends back.
 */
package utils;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The one transaction that the controller, the card reader and the gateway tasks share. Text
 * getters give "" while a field is unset.
 */
public class Transaction {
    /**
     * Created on first request and never replaced; reset changes its fields, not the instance.
     */
    private static Transaction myTransaction;

    private String sAmount;
    private ePNEnums.TransactionType tranType;
    private String sXactID;
    private SerialCardData cardData;
    private String sFullResponse;
    private ePNEnums.ProcessType processAs;
    private String sDescription;
    private String sFirstName;
    private String sLastName;
    private String sAddress;
    private String sCity;
    private String sState;
    private String sZip;
    private String sCompany;
    private String sPhone;
    private String sEmail;
    private String sInv;
    private boolean bApproved;
    private String sAuthCode;

    private Transaction() {
        reset();
    }

    /**
     * Synchronized so that two first calls at the same time still create only one instance.
     */
    public static synchronized Transaction getTransaction() {
        if (myTransaction == null)
            myTransaction = new Transaction();
        return myTransaction;
    }

    /**
     * Clears every field and installs fresh card data, so the next card or keyed number starts
     * clean.
     */
    public void reset() {
        sAmount = "";
        // A fresh transaction is a sale until setTranType says otherwise.
        tranType = ePNEnums.TransactionType.SALE;
        sXactID = "";
        // A new card data object rather than a cleared one, so a caller still holding the old
        // object no longer affects this transaction.
        cardData = new SerialCardData();
        sFullResponse = "";
        // processAs has no empty value, so it stays null until a swipe or a chip read sets it.
        processAs = null;
        sDescription = "";
        sFirstName = "";
        sLastName = "";
        sAddress = "";
        sCity = "";
        sState = "";
        sZip = "";
        sCompany = "";
        sPhone = "";
        sEmail = "";
        sInv = "";
        bApproved = false;
        sAuthCode = "";
    }

    /**
     * The gateway's TranType for this transaction's type.
     */
    public String getTranTypePostValue() {
        // SALE and any constant not listed here both post as "Sale"; for example, REVERSAL posts
        // "Reversal".
        switch (tranType) {
            case RETURN:
                return "Return";
            case REVERSAL:
                return "Reversal";
            case VOID:
                return "Void";
            case AUTH_ONLY:
                return "AuthOnly";
            case AUTH_2_SALE:
                return "Auth2Sale";
            case DEBIT_SALE:
                return "DebitSale";
            case DEBIT_RETURN:
                return "DebitReturn";
            default:
                return "Sale";
        }
    }

    /**
     * Reads the gateway's JSON answer: its TransID becomes the XactID, and whether it was approved
     * and its AuthCode are kept for the reader. An answer that is not JSON leaves all as it is.
     */
    public void parseJSONResponse() {
        // JSONValue.parse returns null for text it cannot parse, and null or a non-object value
        // fails the check below.
        Object parsed = JSONValue.parse(sFullResponse);
        if (parsed instanceof JSONObject) {
            JSONObject json = (JSONObject) parsed;
            // String.valueOf turns a numeric TransID such as 12345 into "12345"; a missing key
            // gives "".
            sXactID = String.valueOf(json.getOrDefault("TransID", ""));
            // Only the exact string "Y" counts. "N", a missing key or a JSON boolean true all give
            // false, and the flag is overwritten by every JSON answer.
            bApproved = "Y".equals(json.get("Success"));
            // An answer without an AuthCode leaves it as "".
            sAuthCode = String.valueOf(json.getOrDefault("AuthCode", ""));
        }
    }

    public boolean isApproved() {
        return bApproved;
    }

    public String getAuthCode() {
        return sAuthCode;
    }

    public String getAmount() {
        return sAmount;
    }

    public void setAmount(String pAmount) {
        sAmount = pAmount;
    }

    public void setTranType(ePNEnums.TransactionType pType) {
        tranType = pType;
    }

    public String getXactID() {
        return sXactID;
    }

    public void setXactID(String pXactID) {
        sXactID = pXactID;
    }

    /**
     * Returns the live object, so its setters change this transaction directly until reset swaps
     * in a new one.
     */
    public SerialCardData getCardData() {
        return cardData;
    }

    public void setCardData(SerialCardData pCardData) {
        cardData = pCardData;
    }

    public String getFullResponse() {
        return sFullResponse;
    }

    public void setFullResponse(String pResponse) {
        sFullResponse = pResponse;
    }

    public ePNEnums.ProcessType getProcessAs() {
        return processAs;
    }

    public void setProcessAs(ePNEnums.ProcessType pProcessAs) {
        processAs = pProcessAs;
    }

    public String getDescription() {
        return sDescription;
    }

    public void setDescription(String pDescription) {
        sDescription = pDescription;
    }

    public String getFirstName() {
        return sFirstName;
    }

    public void setFirstName(String pFirstName) {
        sFirstName = pFirstName;
    }

    public String getLastName() {
        return sLastName;
    }

    public void setLastName(String pLastName) {
        sLastName = pLastName;
    }

    public String getAddress() {
        return sAddress;
    }

    public void setAddress(String pAddress) {
        sAddress = pAddress;
    }

    public String getCity() {
        return sCity;
    }

    public void setCity(String pCity) {
        sCity = pCity;
    }

    public String getState() {
        return sState;
    }

    public void setState(String pState) {
        sState = pState;
    }

    public String getZip() {
        return sZip;
    }

    public void setZip(String pZip) {
        sZip = pZip;
    }

    public String getCompany() {
        return sCompany;
    }

    public void setCompany(String pCompany) {
        sCompany = pCompany;
    }

    public String getPhone() {
        return sPhone;
    }

    public void setPhone(String pPhone) {
        sPhone = pPhone;
    }

    public String getEmail() {
        return sEmail;
    }

    public void setEmail(String pEmail) {
        sEmail = pEmail;
    }

    public String getInv() {
        return sInv;
    }

    public void setInv(String pInv) {
        sInv = pInv;
    }
}
