/*
 * Tests the native module end to end on Robolectric through the same Host that the example uses.
 * Each test checks the exact text that every JS callback and event gets, and, through
 * Gateway.requests, the fields of each gateway post. setUp resets the shared Transaction and
 * builds a new Host for every test, and the helpers grant location first, scan and connect, or
 * fill a keyed card. Asynchronous answers are waited for with host.await, or by idling the main
 * looper past the reader's timeouts. host.seen holds everything printed in order, so index 0 is
 * usually the initialize answer.
 */
package com.syneno.epnswipeit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import cardreader.CardReader;

import com.syneno.epnswipeit.example.Host;

import gateway.Gateway;

import java.time.Duration;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import utils.Transaction;

@RunWith(RobolectricTestRunner.class)
public class RNEpnswipeitModuleTest {
    /**
     * A track whose name field is "LAST/FIRST" and whose expiry reads year then month, so the
     * swipe test expects ExpDate 12/30.
     */
    private static final String VISA_TRACK = "%B4111111111111111^LEE/ANN^3012101000000?";

    private Host host;
    private RNEpnswipeitModule js;

    @Before
    public void setUp() throws Exception {
        // Transaction keeps one static instance, so fields left by an earlier test are cleared
        // here before a new Host is built.
        Transaction.getTransaction().reset();
        host = new Host();
        js = host.module;
    }

    private void initialize(String key) {
        // Granting location beforehand makes initialize answer at once instead of asking for
        // permission first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        js.initialize(Host.ACCOUNT, key, host.callback("initialize"), host.callback("initialize error"));
    }

    private void connect() throws Exception {
        initialize(Host.KEY);
        // Connect accepts only a reader that a scan has found, so the scan's result event is
        // awaited before connecting, and the connect answer after it.
        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan error"));
        host.await();
        js.connect(Host.READER_ADDRESS, host.callback("connect"), host.callback("connect error"));
        host.await();
    }

    /**
     * Sets the amount, card number, CVV2 and expiry in this order. setCardNum clears the CVV2 and
     * the expiry, so it must come before them.
     */
    private void keyedCard(String amount) {
        js.setAmount(amount, host.callback("setAmount"), host.callback("setAmount error"));
        js.setCardNum("4111111111111111", host.callback("setCardNum"), host.callback("setCardNum error"));
        js.setCVV2("123", host.callback("setCVV2"), host.callback("setCVV2 error"));
        js.setExpirationDate("12", "2030", host.callback("setExpirationDate"), host.callback("setExpirationDate error"));
    }

    private String lastPost() {
        // Gateway.requests records each post in order, with the key and card number shown as
        // "..."; the last entry is the post that the test just made.
        return Gateway.requests.get(Gateway.requests.size() - 1);
    }

    @Test
    public void initializeAsksForLocationThenInitializes() {
        js.initialize(Host.ACCOUNT, Host.KEY, host.callback("initialize"), host.callback("initialize error"));
        // Without location permission, the first call sends only the permission result event and
        // calls neither callback.
        assertEquals("event RequestPermissionsResults: {\"message\":\"Permissions granted\",\"status\":\"success\"}", host.seen.get(0));
        assertEquals(1, host.seen.size());

        js.initialize(Host.ACCOUNT, Host.KEY, host.callback("initialize"), host.callback("initialize error"));
        // Now that the host activity has granted permission, the repeat call succeeds.
        assertEquals("initialize: {\"message\":\"initialized!\",\"status\":\"success\"}", host.seen.get(1));
    }

    @Test
    public void enalbeDebuggingTurnsTheReadersLogOnAndOff() throws Exception {
        initialize(Host.KEY);
        js.enalbeDebugging(true);
        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan error"));
        // With debugging on, the scan writes one log line under the tag CardReader. After
        // debugging is turned off, the stop writes none, so the count stays 1.
        assertEquals(1, ShadowLog.getLogsForTag("CardReader").size());

        js.enalbeDebugging(false);
        js.stopBTScan(host.callback("stopBTScan"), host.callback("stopBTScan error"));
        assertEquals(1, ShadowLog.getLogsForTag("CardReader").size());
    }

    @Test
    public void startBTScanAnswersAtOnceThenReportsReadersAndTimesOut() throws Exception {
        initialize(Host.KEY);
        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan error"));
        // The callback answers as soon as the scan starts; index 0 is the initialize answer.
        assertTrue(host.seen.get(1).startsWith("startBTScan: {\"message\":\"startBTScan done\""));
        assertTrue(host.await().startsWith("event BTScanResult: {\"devices\":[{\"address\":\"" + Host.READER_ADDRESS + "\",\"name\":\"" + Host.READER_NAME + "\"}]"));

        js.setCardNum("4111111111111111", host.callback("setCardNum"), host.callback("setCardNum error"));
        js.setTrantype("SALE", host.callback("setTrantype"), host.callback("setTrantype error"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        // setTrantype is the last callback given, so after 120 seconds the scan timeout is
        // reported to it with status error, not to startBTScan's callback.
        assertEquals("setTrantype: {\"message\":\"onBTScanTimeout()\",\"status\":\"error\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void stopBTScanEndsInOnBTStopped() throws Exception {
        initialize(Host.KEY);
        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan error"));
        host.await();
        js.stopBTScan(host.callback("stopBTScan"), host.callback("stopBTScan error"));
        // The stop is reported to the stopBTScan success callback, with status error.
        assertEquals("stopBTScan: {\"message\":\"onBTStopped()\",\"status\":\"error\"}", host.await());
    }

    @Test
    public void connectTakesOnlyAScannedReader() throws Exception {
        initialize(Host.KEY);
        js.connect(Host.READER_ADDRESS, host.callback("connect"), host.callback("connect error"));
        // Before any scan the address is unknown, so the error callback answers at once.
        assertEquals("connect error: {\"message\":\"Could not find device address: " + Host.READER_ADDRESS + "\",\"status\":\"error\"}", host.seen.get(1));

        js.startBTScan(host.callback("startBTScan"), host.callback("startBTScan error"));
        host.await();
        js.connect(Host.READER_ADDRESS, host.callback("connect"), host.callback("connect error"));
        assertEquals("connect: {\"message\":\"onDeviceConnected() name:" + Host.READER_NAME + " address:" + Host.READER_ADDRESS + "\",\"status\":\"success\"}", host.await());
    }

    @Test
    public void disconnectSaysFromWhichReader() throws Exception {
        connect();
        js.disconnect(host.callback("disconnect"), host.callback("disconnect error"));
        // The answer names the address of the reader that was connected.
        assertEquals("disconnect: {\"message\":\"Disconnected from " + Host.READER_ADDRESS + "\",\"status\":\"success\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void customerAndOrderDetailsReachTheGatewaysPost() throws Exception {
        initialize(Host.KEY);
        keyedCard("12.00");
        js.setDescription("Tickets", host.callback("setDescription"), host.callback("setDescription error"));
        js.setEmail("ann@example.com", host.callback("setEmail"), host.callback("setEmail error"));
        js.setCompany("Shop", host.callback("setCompany"), host.callback("setCompany error"));
        js.setFirstName("Ann", host.callback("setFirstName"), host.callback("setFirstName error"));
        js.setLastName("Lee", host.callback("setLastName"), host.callback("setLastName error"));
        js.setAddress("1 Main St", host.callback("setAddress"), host.callback("setAddress error"));
        js.setCity("Springfield", host.callback("setCity"), host.callback("setCity error"));
        js.setState("IL", host.callback("setState"), host.callback("setState error"));
        js.setZipCode("62701", host.callback("setZipCode"), host.callback("setZipCode error"));
        js.setPhone("2175550100", host.callback("setPhone"), host.callback("setPhone error"));
        js.setInvoice("INV-7", host.callback("setInvoice"), host.callback("setInvoice error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        assertTrue(host.await().startsWith("postTransaction: {\"message\":\"Y,APPROVED,"));
        // The post is checked for every customer and order field in this order, ending with the
        // total.
        assertTrue(lastPost(), lastPost().startsWith("ePNAccount=" + Host.ACCOUNT + " RestrictKey=... TranType=Sale ProcessAs=SDK Description=Tickets FirstName=Ann LastName=Lee Address=1 Main St City=Springfield State=IL Zip=62701 Company=Shop Phone=2175550100 EMail=ann@example.com Inv=INV-7 Total=12.00"));
    }

    @Test
    public void aKeyedCardNeedsNoReaderAndClearsItsCvvAndExpiry() throws Exception {
        initialize(Host.KEY);
        keyedCard("3.00");
        js.setCardNum("6011000990139424", host.callback("setCardNum"), host.callback("setCardNum error"));
        // A second card number clears the CVV2 set by keyedCard to null and the expiry month to
        // "", so the first post below has no CVV2.
        assertNull(Transaction.getTransaction().getCardData().getCVV2());
        assertEquals("", Transaction.getTransaction().getCardData().getExpMM());
        js.setExpirationDate("03", "2031", host.callback("setExpirationDate"), host.callback("setExpirationDate error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        assertTrue(host.await().startsWith("postTransaction: {\"message\":\"Y,APPROVED,"));
        // A four-digit year is posted as two digits: 2031 becomes ExpYear=31.
        assertTrue(lastPost(), lastPost().contains("EntryMethod=M CardNo=... ExpMonth=03 ExpYear=31 card ...9424"));

        keyedCard("3.00");
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        assertTrue(host.await().startsWith("postTransaction: {\"message\":\"Y,APPROVED,"));
        // With the CVV2 given again, the post carries CVV2 and CVV2Type=1.
        assertTrue(lastPost(), lastPost().contains("EntryMethod=M CardNo=... ExpMonth=12 ExpYear=30 CVV2=... CVV2Type=1 card ...1111"));
    }

    @Test
    public void setTrantypeSetsTheTypeOfTheNextPost() throws Exception {
        initialize(Host.KEY);
        keyedCard("4.00");
        // The type stays for every later post until it is changed; RETURN, AUTH_ONLY and SALE post
        // as Return, AuthOnly and Sale.
        js.setTrantype("RETURN", host.callback("setTrantype"), host.callback("setTrantype error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        host.await();
        assertTrue(lastPost(), lastPost().contains("TranType=Return"));

        js.setTrantype("AUTH_ONLY", host.callback("setTrantype"), host.callback("setTrantype error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        host.await();
        assertTrue(lastPost(), lastPost().contains("TranType=AuthOnly"));

        js.setTrantype("SALE", host.callback("setTrantype"), host.callback("setTrantype error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        host.await();
        assertTrue(lastPost(), lastPost().contains("TranType=Sale"));
    }

    @Test
    public void aSwipeGivesTheCardAndABadSwipeSaysSo() throws Exception {
        connect();
        js.startTransaction("Shop", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction error"));
        CardReader.latest().swipeCard(VISA_TRACK);
        String answer = host.await();
        // The callback's message is itself JSON text, parsed from the first brace on. json-simple
        // writes the slash as "\/", so the expiry is looked for as 12\/30.
        String card = (String) ((JSONObject) JSONValue.parse(answer.substring(answer.indexOf('{')))).get("message");
        for (String field : new String[]{"{\"ExpDate\":\"12\\/30\"}", "{\"FirstName\":\"ANN\"}", "{\"LastName\":\"LEE\"}", "{\"FirstFour\":\"4111\"}", "{\"LastFour\":\"1111\"}"})
            assertTrue(card, card.contains(field));
        js.setAmount("15.00", host.callback("setAmount"), host.callback("setAmount error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        assertTrue(host.await().startsWith("postTransaction: {\"message\":\"Y,APPROVED,"));
        // A swipe posts as Swiped=1, with the reader's encrypted data under EncFormat=BBPOS.
        assertTrue(lastPost(), lastPost().contains("Swiped=1 EncFormat=BBPOS EncData=... card ...1111"));

        js.startTransaction("Shop", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction error"));
        CardReader.latest().swipeCard("%B41111^unreadable");
        // An unreadable track reaches the startTransaction success callback as onBadSwipe().
        assertEquals("startTransaction: {\"message\":\"onBadSwipe()\",\"status\":\"success\"}", host.await());

        js.startTransaction("", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction error"));
        // An empty company is refused at once through the error callback.
        assertEquals("startTransaction error: {\"message\":\"Missing company in start transaction.\",\"status\":\"error\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void aChipCardGoesOnlineThenTheReadersResultComesBack() throws Exception {
        connect();
        // The amount is set before the card goes in, since the reader's EMV step reads it when the
        // card is inserted.
        js.setAmount("30.00", host.callback("setAmount"), host.callback("setAmount error"));
        js.startTransaction("Shop", "SWIPE_AND_INSERT", host.callback("startTransaction"), host.callback("startTransaction error"));
        CardReader.latest().insertCard("5555555555554444", "3012");
        // The online request is reported to the startTransaction callback, with the reader's name
        // and address.
        assertEquals("startTransaction: {\"message\":\"onOnlineEMVProcess() Started: " + Host.READER_NAME + " address:" + Host.READER_ADDRESS + "\",\"status\":\"success\"}", host.await());
        js.setTrantype("SALE", host.callback("setTrantype"), host.callback("setTrantype error"));
        // setTrantype gives the pending callback that receives the reader's final result,
        // APPROVED, after the gateway post.
        assertEquals("setTrantype: {\"message\":\"APPROVED\",\"status\":\"success\"}", host.await());
        // The chip post asks for a JSON answer, which Transaction.parseJSONResponse reads for the
        // reader.
        assertTrue(lastPost(), lastPost().contains("JSON=YES") && lastPost().contains("Total=30.00 Swiped=1 EncFormat=BBPOS EncData=... EmvData=... card ...4444 -> Y APPROVED"));
    }

    @Test
    public void postTransactionNeedsAnAmountAndACard() throws Exception {
        initialize(Host.KEY);
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        // With neither a reader nor a card, the error callback says that there is no device.
        assertEquals("postTransaction error: {\"message\":\"Cannot start transaction, not connected to a device.\",\"status\":\"error\"}", host.seen.get(1));

        js.setCardNum("4111111111111111", host.callback("setCardNum"), host.callback("setCardNum error"));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        // Once a card is keyed, a missing amount is reported on the success callback with status
        // error and the code NO_AMOUNT_ERROR.
        assertEquals("postTransaction: {\"error\":\"NO_AMOUNT_ERROR\",\"message\":\"Amount not set\",\"status\":\"error\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void postAuthOnlyTransactionGivesTheGatewaysAnswer() throws Exception {
        initialize(Host.KEY);
        keyedCard("8.00");
        js.postAuthOnlyTransaction(host.callback("postAuthOnlyTransaction"), host.callback("postAuthOnlyTransaction error"));
        assertTrue(host.await().startsWith("postAuthOnlyTransaction: {\"message\":\"Y,APPROVED,"));
        // The post carries TranType=AuthOnly although setTrantype was never called.
        assertTrue(lastPost(), lastPost().contains("TranType=AuthOnly"));
    }

    @Test
    public void voidTransactionVoidsAnApprovedTransID() throws Exception {
        initialize(Host.KEY);
        keyedCard("6.00");
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        // The approved answer's third comma field is the TransID: "...Y,APPROVED,<TransID>,..."
        // gives index 2.
        String transID = host.await().split(",")[2];

        js.voidTransaction("6.00", transID, host.callback("voidTransaction"), host.callback("voidTransaction error"));
        assertTrue(host.await().startsWith("voidTransaction: {\"message\":\"Y,APPROVED,"));
        // The void posts TranType=Void with the given TransID.
        assertTrue(lastPost(), lastPost().contains("TranType=Void") && lastPost().contains("TransID=" + transID));

        js.voidTransaction("6.00", "", host.callback("voidTransaction"), host.callback("voidTransaction error"));
        // An empty TransID is refused through the error callback.
        assertEquals("voidTransaction error: {\"message\":\"Missing amount and\\/or transID.\",\"status\":\"error\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void clearTransactionStartsOver() throws Exception {
        initialize(Host.KEY);
        keyedCard("7.00");
        js.clearTransaction(host.callback("clearTransaction"), host.callback("clearTransaction error"));
        assertEquals("clearTransaction: {\"message\":\"Completed clearTransaction()\",\"status\":\"success\"}", host.seen.get(host.seen.size() - 1));
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        // Clearing reset the amount, so the post reports NO_AMOUNT_ERROR.
        assertTrue(host.seen.get(host.seen.size() - 1).contains("NO_AMOUNT_ERROR"));
    }

    @Test
    public void noCardWithinTheReadersWaitIsATimeout() throws Exception {
        connect();
        js.startTransaction("Shop", "SWIPE", host.callback("startTransaction"), host.callback("startTransaction error"));
        // Idling past the reader's 60-second wait for a card makes BBPOS report
        // TRANSACTION_TIMEOUT to the startTransaction callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("startTransaction: {\"error\":\"TRANSACTION_TIMEOUT\",\"message\":\"No card was read in time\",\"status\":\"error\"}", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void aWrongRestrictKeyIsDeclined() throws Exception {
        initialize("wrong-key");
        keyedCard("5.00");
        js.postTransaction(host.callback("postTransaction"), host.callback("postTransaction error"));
        // The gateway's decline still comes through the success callback, and its message holds
        // the N flag and the reason.
        assertEquals("postTransaction: {\"message\":\"N,Invalid ePNAccount or RestrictKey,,\",\"status\":\"success\"}", host.await());
        // The shared transaction records no approval.
        assertFalse(Transaction.getTransaction().isApproved());
    }
}
