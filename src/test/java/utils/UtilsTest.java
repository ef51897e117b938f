/*
 * Checks small helpers for hex conversion and money formatting, the shared Transaction object's
 * reset and response parsing, and that ePNHttpPost gives up on an HTTPS answer whose body stops
 * short. Transaction.getTransaction hands back one shared object, so a test's changes stay visible
 * to later tests until reset is called.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void hexStringConvertsBothWays() {
        // HexString writes uppercase digits, and "ff" reads back as the signed byte -1. A non-hex
        // digit reads as 0, and getHexBytesFromByte gives the low digit first, so 0x3C becomes
        // 'C','3'.
        assertEquals("AB", HexString.getHexFromByte((byte) 0xAB));
        assertEquals("4869", HexString.getHexFromString("Hi"));
        assertEquals("4869", HexString.getHexFromStringLarge("Hi"));
        assertEquals("Hi", HexString.getStringFromHex("4869"));
        // Decoding stops at the zero byte, so "48690041" yields "Hi" without the trailing "A".
        assertEquals("Hi", HexString.hexToString("48690041"));
        assertEquals(-1, HexString.getByteFromHex("ff"));
        assertEquals(0, HexString.getIntegerFromHexDigit("G"));
        assertArrayEquals(new byte[]{'C', '3'}, HexString.getHexBytesFromByte((byte) 0x3C));
    }

    @Test
    public void ePNStringUtilsConvertsBothWays() {
        // ePNStringUtils writes lowercase hex, and fromHexString skips the spaces. The expected
        // "Hi" shows that the trailing 0x20 space is not kept.
        assertEquals("0aff", ePNStringUtils.toHexString(new byte[]{0x0A, (byte) 0xFF}));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, ePNStringUtils.hexStringToByteArray("0aff"));
        assertEquals("Hi", ePNStringUtils.fromHexString(" 48 69 20"));
    }

    @Test
    public void moneyUtilsRoundsAndCleans() {
        // bDtoString rounds to two places, turning 1234.5675 into 1234.57. As a side effect it
        // leaves dMoney at 1234.568, with three places. 1.0549 gives 1.05 because the digit after
        // 1.05 is 4.
        assertEquals("1234.57", MoneyUtils.bDtoString(new BigDecimal("1234.5675")));
        assertEquals(1234.568, MoneyUtils.dMoney, 0);
        assertEquals("1.05", MoneyUtils.bDtoString(new BigDecimal("1.0549")));
        // The cleaner drops the currency sign, the comma and the percent sign.
        assertEquals("1234.5", MoneyUtils.bDStringCleaner("$1,234.5%"));
    }

    @Test
    public void transactionResetStartsOver() {
        Transaction xact = Transaction.getTransaction();
        SerialCardData card = xact.getCardData();
        xact.setAmount("5.00");
        xact.setFirstName("Ann");
        xact.setTranType(ePNEnums.TransactionType.AUTH_2_SALE);
        assertEquals("Auth2Sale", xact.getTranTypePostValue());
        xact.setTranType(ePNEnums.TransactionType.AUTH_ONLY);
        assertEquals("AuthOnly", xact.getTranTypePostValue());

        // reset empties the fields, sets the type back to Sale and swaps in a new SerialCardData,
        // so card references taken before reset point at the old card.
        xact.reset();
        assertEquals("", xact.getAmount());
        assertEquals("", xact.getFirstName());
        assertEquals("Sale", xact.getTranTypePostValue());
        assertNotSame(card, xact.getCardData());
    }

    @Test
    public void parseJSONResponseReadsTheGatewaysJSONAndLeavesText() {
        Transaction xact = Transaction.getTransaction();
        xact.reset();
        // A JSON answer fills TransID, AuthCode and approval, with Success "Y" meaning approved.
        xact.setFullResponse("{\"Success\":\"Y\",\"RespText\":\"APPROVED\",\"TransID\":\"1001\",\"AuthCode\":\"123456\"}");
        xact.parseJSONResponse();
        assertEquals("1001", xact.getXactID());
        assertTrue(xact.isApproved());
        assertEquals("123456", xact.getAuthCode());

        // Plain comma text is not JSON, so the earlier values stay as they were.
        xact.setFullResponse("N,Card expired,,");
        xact.parseJSONResponse();
        assertEquals("1001", xact.getXactID());
        assertTrue(xact.isApproved());

        xact.setFullResponse("{\"Success\":\"N\",\"RespText\":\"Card expired\",\"TransID\":\"\",\"AuthCode\":\"\"}");
        xact.parseJSONResponse();
        assertFalse(xact.isApproved());
    }

    @Test
    public void anAnswerCutShortIsNoAnswer() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/gateway/gateway.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // Listens on loopback at a free port picked by the system (port 0), with a backlog of one.
        try (ServerSocket server = ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Sends the headers and the start of the body, then nothing more.
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Content-Length promises 40 body bytes but only six follow. Holding the
                    // socket open for 3 s, past the 500 ms client timeout, makes the client time
                    // out rather than see the connection close.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 40\r\n\r\nY,APPR".getBytes());
                    socket.getOutputStream().flush();
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            }).start();
            ePNHttpPost post = new ePNHttpPost("https://localhost:" + server.getLocalPort() + "/");
            post.setTimeout(500);
            post.addParam("Total", "1.00");
            // A read timeout yields an empty string rather than the partial body.
            assertEquals("", post.post());
        }
    }
}
