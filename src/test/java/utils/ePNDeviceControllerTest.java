/*
 * Drives ePNDeviceController end to end against a simulated card reader, reached through
 * CardReader.latest, and a gateway whose Gateway.requests list holds each request sent. A proxy
 * turns every listener call into a line for Host, whose await returns the next line and whose seen
 * list keeps them all. Tests assert on those lines and on the last gateway request. Reader flows
 * need connect first: a Bluetooth scan, then a connection to the reader's address, each one
 * awaited. Keyed and chip flows are set up by the keyedAuthOnly and insertChipCard helpers.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import asynctasks.ProcessEntryOnlyTask;

import cardreader.CardReader;

import com.syneno.epnswipeit.example.Host;

import gateway.Gateway;

import interfaces.ePNDeviceControllerListener;
import interfaces.ePNDeviceUpdateListener;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ePNDeviceControllerTest {
    private Host host;
    private ePNDeviceController controller;
    private Object listener;

    @Before
    public void setUp() throws Exception {
        // The Transaction is one shared object, so it is reset before each test to keep amounts,
        // card data and IDs from an earlier test out of this one.
        Transaction.getTransaction().reset();
        host = new Host();
        controller = new ePNDeviceController(Host.ACCOUNT, Host.KEY, RuntimeEnvironment.getApplication());
        // Shows each call on either listener as "name [arguments]".
        listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{ePNDeviceControllerListener.class, ePNDeviceUpdateListener.class},
                (proxy, method, args) -> {
                    // Each call becomes one Host line, such as "onError [CARD_REMOVED, Card
                    // removed]".
                    host.show(method.getName() + " " + Arrays.toString(args));
                    return null;
                });
        controller.setMyDeviceListener((ePNDeviceControllerListener) listener);
        controller.setePNDeviceUpdateListener((ePNDeviceUpdateListener) listener);
    }

    private void connect() throws Exception {
        // Waits for the scan result before connecting, then for the connect result, so later steps
        // find the reader connected.
        controller.startBTScan();
        host.await();
        controller.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(Host.READER_ADDRESS));
        host.await();
    }

    private String keyedAuthOnly() throws Exception {
        controller.setAmount("20.00");
        controller.setCardNo("5555555555554444");
        controller.setCVV2("321");
        controller.setExpirationDate("11", "2031");
        controller.postAuthOnlyTransaction();
        // The TransID is the third comma-separated field of a line like
        // "onFinishedProcessingTransaction [Y,APPROVED,<id>,...]". Splitting gives
        // "onFinishedProcessingTransaction [Y", then "APPROVED", then the ID.
        return host.await().split(",")[2];
    }

    private String insertChipCard(String expiry) throws Exception {
        connect();
        controller.setAmount("40.00");
        controller.startTransaction(ePNEnums.CheckCardMode.INSERT);
        // The expiry is given as YYMM.
        CardReader.latest().insertCard("4111111111111111", expiry);
        // Returns the first listener line after the card goes in: onOnlineEMVProcess for a card
        // sent online, or the finished result when it is declined offline.
        return host.await();
    }

    @Test
    public void returnWithTransIDAndAuth2SaleNeedAnApprovedTransID() throws Exception {
        String transID = keyedAuthOnly();
        // A later Auth2Sale and a Return using the approved TransID are both approved. An unknown
        // TransID gets a declining text answer that names it.
        controller.postAuth2SaleTransaction("20.00", transID);
        assertTrue(host.await().startsWith("onFinishedProcessingTransaction [Y,APPROVED,"));
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("TranType=Auth2Sale"));

        controller.returnWithTransID(transID, "5.00");
        assertTrue(host.await().startsWith("onFinishedProcessingTransaction [Y,APPROVED,"));
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("TranType=Return"));

        controller.returnWithTransID("999", "5.00");
        assertEquals("onFinishedProcessingTransaction [N,Unknown TransID 999,,]", host.await());
    }

    @Test
    public void aCardPulledAfterTheGatewayApprovedIsReversed() throws Exception {
        assertEquals("onOnlineEMVProcess null", insertChipCard("3012"));
        // The reader takes a second over its final word: the card is pulled out before that.
        for (int i = 0; i < 500 && !Transaction.getTransaction().isApproved(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        String transID = Transaction.getTransaction().getXactID();
        // Pulling the card at this point makes the controller send a Reversal carrying the
        // approved TransID.
        CardReader.latest().removeCard();
        assertTrue(host.await().startsWith("onFinishedProcessingTransaction [{\"Success\":\"Y\""));
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("TranType=Reversal"));
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("TransID=" + transID));
    }

    @Test
    public void anExpiredChipCardIsDeclinedOfflineAndRecorded() throws Exception {
        // An expired chip card is declined without an online approval, yet the decline is still
        // posted to the gateway flagged EMVOfflineDecline=Y.
        assertTrue(insertChipCard("1901").startsWith("onFinishedProcessingTransaction [{\"Success\":\"N\",\"RespText\":\"DECLINED OFFLINE, RECORDED\""));
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("EMVOfflineDecline=Y"));
    }

    @Test
    public void aCardPulledBeforeTheGatewayAnsweredIsAnError() throws Exception {
        insertChipCard("3012");
        // The card is pulled right after onOnlineEMVProcess, before any gateway answer. Idling the
        // main looper lets the queued error arrive before the last seen line is checked.
        CardReader.latest().removeCard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onError [CARD_REMOVED, Card removed]", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void getCardInfoAfterASwipe() throws Exception {
        connect();
        controller.startTransaction(ePNEnums.CheckCardMode.SWIPE);
        CardReader.latest().swipeCard("%B378282246310005^SMITH/JO^2907101?");
        host.await();
        // The reported data holds only the expiry, the names and the first and last four digits,
        // with "2907" turned into 07/29. The line is read from seen without awaiting.
        controller.getCardInfo();
        assertEquals("onReceivedCardData [{ExpDate=07/29, FirstName=JO, LastName=SMITH, FirstFour=3782, LastFour=0005}]", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void updatesCheckThenUpdateOrStop() throws Exception {
        controller.checkForHardwareUpdate();
        // Without a connected reader, the update check fails with DEVICE_COMM_ERROR.
        assertEquals("onCheckForUpdateFailed [DEVICE_COMM_ERROR]", host.await());

        connect();
        controller.checkForHardwareUpdate();
        assertEquals("onFinishedCheckingForUpdate [true, true]", host.await());
        controller.startFirmwareUpdate();
        // Moving the main looper's clock on by three seconds lets each scheduled progress step
        // run, at 25, 50, 75 and 100 percent, followed by success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("onReturnUpdateProgress [25.0]", "onReturnUpdateProgress [50.0]", "onReturnUpdateProgress [75.0]", "onReturnUpdateProgress [100.0]", "onFinishedUpdatingFirmware [UPDATE_SUCCESS]"),
                host.seen.subList(host.seen.size() - 5, host.seen.size()));
        controller.checkForHardwareUpdate();
        // Once the firmware is updated, the second flag of the check turns false.
        assertEquals("onFinishedCheckingForUpdate [true, false]", host.await());

        controller.startConfigUpdate();
        host.await();
        // Stopping a config update ends it with UPDATE_STOPPED. With the firmware already current,
        // a new firmware update reports NO_UPDATE_REQUIRED.
        controller.stopUpdate();
        assertEquals("onFinishedUpdatingConfiguration [UPDATE_STOPPED]", host.await());
        controller.startFirmwareUpdate();
        assertEquals("onFinishedUpdatingFirmware [NO_UPDATE_REQUIRED]", host.await());
    }

    @Test
    public void theReaderIsNoPrinterButGivesRasterBytes() throws Exception {
        assertFalse(controller.isDeviceConnected());
        connect();
        assertTrue(controller.isDeviceConnected());
        assertFalse(controller.isNFCSupported());

        controller.printReceipt(new byte[]{1}, 0);
        assertEquals("onError [PRINTER_ERROR, Card reader is not a printer.]", host.seen.get(host.seen.size() - 1));

        Bitmap image = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.WHITE);
        image.setPixel(0, 0, Color.BLACK);
        image.setPixel(9, 1, Color.BLACK);
        image.setPixel(8, 0, Color.BLACK);
        // Each row of the given width 8 becomes one byte, with the leftmost pixel as the top bit.
        // Black at x=0 gives 0x80 for row 0. The black pixels at x=8 and x=9 lie past the width
        // and are left out, so row 1 is 0.
        assertArrayEquals(new byte[]{(byte) 0x80, 0}, controller.getImageCommand(image, 8));
    }

    @Test
    public void bluetoothOffIsAnError() {
        // With Bluetooth switched off, the scan reports ENABLE_BLUETOOTH once the main looper is
        // idled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        controller.startBTScan();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onError [ENABLE_BLUETOOTH, Bluetooth is off]", host.seen.get(host.seen.size() - 1));
    }

    @Test
    public void processEntryOnlyTaskHandsTheAnswerToItsListener() throws Exception {
        // The task is given only the account and key, so the amount set on the controller reaches
        // it through shared state. No card data is present, and the gateway answers "No card
        // data".
        controller.setAmount("1.00");
        ProcessEntryOnlyTask task = new ProcessEntryOnlyTask();
        task.setXactListener((ePNDeviceControllerListener) listener);
        task.execute(Host.ACCOUNT, Host.KEY);
        assertTrue(host.await().startsWith("onFinishedProcessingTransaction [{\"Success\":\"N\",\"RespText\":\"No card data\""));
        // The posted request carries the total, TranType=Sale and JSON=YES.
        assertTrue(Gateway.requests.get(Gateway.requests.size() - 1).contains("Total=1.00 TranType=Sale JSON=YES"));
    }
}
