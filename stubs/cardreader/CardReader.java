/*
 * STAND-IN for the Bluetooth card reader and its maker's Android library, which can't be had here.
 * It holds what devices.BBPOS calls, plus a person's actions on the reader: swipeCard (an
 * unreadable track is a bad swipe), insertCard and removeCard. Its "encryption" is plain hex of
 * the track or TLV text. Every event reaches the listener through the main looper, as a reader's
 * events do.
 */
package cardreader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardReader {
    public enum Mode { SWIPE, INSERT, SWIPE_AND_INSERT }

    public enum Error { BLUETOOTH_OFF, TIMEOUT, NO_PRINTER }

    public interface Listener {
        void onScanResult(List<BluetoothDevice> pDevices);

        void onScanStopped();

        void onScanTimeout();

        void onConnected();

        void onDisconnected();

        /** sExpiry is YYMM, sName is the track's "LAST/FIRST". */
        void onCardSwiped(String sEncTrack, String sMaskedPan, String sExpiry, String sName);

        void onBadSwipe();

        void onCardInserted();

        void onRequestOnline(String sEncTlv, String sTlv, String sMaskedPan);

        /** The card has expired, so the reader declined it without going online. */
        void onOfflineDecline(String sEncTlv, String sTlv, String sMaskedPan);

        /** The reader's final word on a chip card that went online: APPROVED or DECLINED. */
        void onResult(String sResult);

        void onCardRemoved();

        void onError(Error pError);
    }

    private static final Pattern TRACK1 = Pattern.compile("%B(\\d{12,19})\\^([^^]*)\\^(\\d{4})[^?]*\\?");
    private static final String TAG = "CardReader";
    private static CardReader latest;

    private Context myContext;
    private Listener myListener;
    private final Handler myHandler = new Handler(Looper.getMainLooper());
    private boolean bConnected;
    private boolean bDebug;
    private Mode waitingFor;
    private String sCardPan;
    private String sCardExpiry;
    private final Runnable scanTimeout = () -> myListener.onScanTimeout();
    private final Runnable cardTimeout = () -> {
        waitingFor = null;
        myListener.onError(Error.TIMEOUT);
    };
    private Runnable pendingResult;

    public CardReader(Context pContext, Listener pListener) {
        myContext = pContext;
        myListener = pListener;
        latest = this;
    }

    /** The reader made last: the one a person holds. */
    public static CardReader latest() {
        return latest;
    }

    private void post(String sEvent, Runnable pEvent) {
        if (bDebug)
            Log.d(TAG, sEvent);
        myHandler.post(pEvent);
    }

    /** Finds the readers paired with the phone's Bluetooth adapter. */
    public void startScan(int pSeconds) {
        BluetoothAdapter adapter = ((BluetoothManager) myContext.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            post("Bluetooth is off", () -> myListener.onError(Error.BLUETOOTH_OFF));
            return;
        }
        List<BluetoothDevice> found = new ArrayList<BluetoothDevice>(adapter.getBondedDevices());
        post("found " + found.size() + " readers", () -> myListener.onScanResult(found));
        myHandler.removeCallbacks(scanTimeout);
        myHandler.postDelayed(scanTimeout, pSeconds * 1000L);
    }

    public void stopScan() {
        myHandler.removeCallbacks(scanTimeout);
        post("scan stopped", myListener::onScanStopped);
    }

    public void connect(BluetoothDevice pDevice) {
        myHandler.removeCallbacks(scanTimeout);
        post("connected to " + pDevice.getAddress(), () -> {
            bConnected = true;
            myListener.onConnected();
        });
    }

    public void disconnect() {
        post("disconnected", () -> {
            bConnected = false;
            myListener.onDisconnected();
        });
    }

    public boolean isConnected() {
        return bConnected;
    }

    /** Waits pSeconds for a card that pMode accepts. */
    public void checkCard(Mode pMode, int pSeconds) {
        waitingFor = pMode;
        myHandler.removeCallbacks(cardTimeout);
        myHandler.postDelayed(cardTimeout, pSeconds * 1000L);
    }

    private boolean takeCard(Mode pOther) {
        if (waitingFor == null || waitingFor == pOther)
            return false;
        waitingFor = null;
        myHandler.removeCallbacks(cardTimeout);
        return true;
    }

    /** A person swipes a card with this track 1. */
    public void swipeCard(String sTrack) {
        if (!takeCard(Mode.INSERT))
            return;
        Matcher m = TRACK1.matcher(sTrack);
        if (!m.matches()) {
            post("bad swipe", myListener::onBadSwipe);
            return;
        }
        post("card swiped", () -> myListener.onCardSwiped(hex(sTrack), mask(m.group(1)), m.group(3), m.group(2)));
    }

    /** A person inserts a chip card; sExpiry is YYMM. */
    public void insertCard(String sPan, String sExpiry) {
        if (!takeCard(Mode.SWIPE))
            return;
        sCardPan = sPan;
        sCardExpiry = sExpiry;
        post("card inserted", myListener::onCardInserted);
    }

    /** A person pulls the chip card out. */
    public void removeCard() {
        if (sCardPan == null)
            return;
        sCardPan = null;
        myHandler.removeCallbacks(pendingResult);
        post("card removed", myListener::onCardRemoved);
    }

    /** Reads the inserted card for this amount, and declines it here if it has expired. */
    public void startEmv(String sAmount) {
        if (sCardPan == null)
            return;
        YearMonth expiry = YearMonth.of(2000 + Integer.parseInt(sCardExpiry.substring(0, 2)), Integer.parseInt(sCardExpiry.substring(2)));
        long cents = sAmount.isEmpty() ? 0 : new BigDecimal(sAmount).movePointRight(2).longValue();
        String tlv = tlv("5A", sCardPan.length() % 2 == 0 ? sCardPan : sCardPan + "F")
                + tlv("5F24", sCardExpiry + expiry.atEndOfMonth().getDayOfMonth())
                + tlv("9F02", String.format("%012d", cents));
        String masked = mask(sCardPan);
        if (expiry.isBefore(YearMonth.now())) {
            sCardPan = null;
            post("declined offline", () -> myListener.onOfflineDecline(hex(tlv), tlv, masked));
        } else {
            post("going online", () -> myListener.onRequestOnline(hex(tlv), tlv, masked));
        }
    }

    /** Takes the gateway's answer as tag 8A: "00" approves. The card finishes a second later. */
    public void sendOnlineResult(String sTlv) {
        if (sCardPan == null)
            return;
        String result = sTlv.startsWith("8A023030") ? "APPROVED" : "DECLINED";
        pendingResult = () -> {
            sCardPan = null;
            myListener.onResult(result);
        };
        myHandler.postDelayed(pendingResult, 1000);
    }

    public void setDebugLog(boolean bOn) {
        bDebug = bOn;
    }

    public boolean isNfcSupported() {
        return false;
    }

    public boolean isPrinter() {
        return false;
    }

    public void print(byte[] pData) {
        post("no printer", () -> myListener.onError(Error.NO_PRINTER));
    }

    /** One bit a dark pixel, each row cut to the line width. */
    public byte[] getImageCommand(Bitmap pImage, int pLineWidth) {
        int width = Math.min(pImage.getWidth(), pLineWidth);
        int rowBytes = (width + 7) / 8;
        byte[] raster = new byte[rowBytes * pImage.getHeight()];
        for (int y = 0; y < pImage.getHeight(); y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pImage.getPixel(x, y);
                if (Color.red(pixel) + Color.green(pixel) + Color.blue(pixel) < 384)
                    raster[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return raster;
    }

    private static String tlv(String sTag, String sValue) {
        return sTag + String.format("%02X", sValue.length() / 2) + sValue;
    }

    private static String mask(String sPan) {
        return sPan.substring(0, 6) + "*".repeat(sPan.length() - 10) + sPan.substring(sPan.length() - 4);
    }

    private static String hex(String sText) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sText.getBytes(StandardCharsets.ISO_8859_1))
            hex.append(String.format("%02X", b));
        return hex.toString();
    }
}
