/*
 * Checks how SerialCardData turns reader output into card details: a raw reader response, track
 * strings set directly, a keyed PAN, and an expiry month and year. Raw responses are built by the
 * response helper. Expiry cases are built relative to the current month with yy, so they keep
 * holding as time passes. Each test makes fresh SerialCardData objects, so no state passes between
 * tests.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.time.YearMonth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialCardDataTest {

    /**
     * Lays out a raw reader response: a fixed header whose sixth byte is the status character,
     * then track 1 and track 2 as given, each followed by the byte 0x1C. The tests expect status
     * '0' to read as a good card and '1' as a bad one.
     */
    private static SerialMessage response(char status, String track1, String track2) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.writeBytes(new byte[]{0x7F, 0x02, 'R', 'D', 'R', (byte) status, 'h', 'e', 'a', 'd'});
        bytes.writeBytes(track1.getBytes());
        bytes.write(0x1C);
        bytes.writeBytes(track2.getBytes());
        bytes.write(0x1C);
        return new SerialMessage(bytes.toByteArray());
    }

    /**
     * Gives the last two digits of the year, zero-padded, so a year ending in 5 gives "05".
     */
    private static String yy(YearMonth month) {
        return String.format("%02d", month.getYear() % 100);
    }

    @Test
    public void aReadersRawResponseGivesBothTracksAndTheCard() {
        SerialCardData card = new SerialCardData(response('0', "B4111111111111111^DOE/JOHN^3012101", "4111111111111111=3012101"));
        assertTrue(card.isCardGood());
        assertTrue(card.isSwiped());
        // Track data "3012101" starts with the year and then the month, so 30 and 12 come out as
        // "12/30". Stored tracks gain their start and end sentinels.
        assertEquals("%B4111111111111111^DOE/JOHN^3012101?", card.getTrack1().toString());
        assertEquals(";4111111111111111=3012101?", card.getTrack2().toString());
        assertEquals("4111111111111111", card.getPan().toString());
        assertEquals("12/30", card.getExpDate().toString());
        // "DOE/JOHN" holds the last name before the slash and the first name after it.
        assertEquals("JOHN", card.getFirstName());
        assertEquals("DOE", card.getLastName());

        SerialCardData badStatus = new SerialCardData(response('1', "B4111111111111111^DOE/JOHN^3012101", "4111111111111111=3012101"));
        assertFalse(badStatus.isCardGood());
        assertEquals(0, badStatus.getTrack1().length());

        SerialCardData noStx = new SerialCardData(new SerialMessage("no start byte"));
        assertFalse(noStx.isCardGood());

        // Track 1 here lacks the B format letter, so the card is accepted from track 2 alone and
        // the name stays empty.
        SerialCardData track2Only = new SerialCardData(response('0', "A bad track", "4111111111111111=3012101"));
        assertTrue(track2Only.isCardGood());
        assertEquals("", track2Only.getName());

        // With no track 2 to fall back on, a track 1 PAN that fails the Luhn check makes the card
        // bad.
        SerialCardData badPan = new SerialCardData(response('0', "B4111111111111112^DOE/JOHN^3012101", ""));
        assertFalse(badPan.isCardGood());
    }

    @Test
    public void setTrackReadsNamePanAndExpiry() {
        SerialCardData both = new SerialCardData();
        // Both tracks in one string are split at their sentinels, and expiry "2911" reads as year
        // 29, month 11.
        both.SetTrack("%B5555555555554444^LEE/ANN^2911?;5555555555554444=2911?");
        assertEquals("5555555555554444", both.getPan().toString());
        assertEquals("ANN", both.getFirstName());
        assertEquals("11/29", both.getExpDate().toString());

        SerialCardData bare = new SerialCardData();
        // A track given without sentinels is taken as track 1 and stored with % in front and ? at
        // the end.
        bare.SetTrack("B4111111111111111^DOE/JOHN^3012");
        assertTrue(bare.isSwiped());
        assertEquals("%B4111111111111111^DOE/JOHN^3012?", bare.getTrack1().toString());

        SerialCardData track2 = new SerialCardData();
        // Anything after the end sentinel is dropped from the stored track. The second call fails
        // because the track lacks the leading ;.
        assertTrue(track2.SetTrack2(new SerialMessage(";4111111111111111=3012?X")));
        assertEquals(";4111111111111111=3012?", track2.getTrack2().toString());
        assertEquals("12/30", track2.getExpDate().toString());
        assertFalse(track2.SetTrack2(new SerialMessage("4111=3012?")));

        SerialCardData masked = new SerialCardData();
        // A PAN masked with asterisks is expected to pass Mod10CheckPassed, while a track 1 with
        // format letter A is refused.
        assertTrue(masked.SetTrack1(new SerialMessage("%B4111********1111^DOE/JOHN^3012?")));
        assertTrue(masked.Mod10CheckPassed());
        assertFalse(masked.SetTrack1(new SerialMessage("%A4111111111111111^DOE/JOHN^3012?")));
    }

    @Test
    public void aFormatWithNoEncryptedDataReadsEmpty() {
        SerialCardData card = new SerialCardData();
        // Naming a format with a message that holds no encrypted data leaves both the encrypted
        // data and the track empty.
        card.SetEncrypted("BBPOS", new SerialMessage(false));
        assertEquals("", card.getEncData());
        assertEquals("", card.getTrack());
    }

    @Test
    public void setPanChecksLuhnAndGivesCardTypeAndLength() {
        SerialCardData card = new SerialCardData();
        // A keyed PAN is good but not swiped, and the leading 4 gives Visa with a 16-digit
        // maximum.
        card.SetPan("4111111111111111");
        assertTrue(card.isCardGood());
        assertFalse(card.isSwiped());
        assertEquals("Visa", card.getCardType().toString());
        assertEquals(16, card.getPanMaxLength());

        // For Luhn, every second digit from the right is doubled: 4111111111111111 gives 8 + 7×2 +
        // 8×1 = 30, a multiple of ten. Ending in 2 instead gives 8 + 14 + 9 = 31, which fails.
        card.SetPan("4111111111111112");
        assertFalse(card.isCardGood());

        card.SetPan("378282246310005");
        assertTrue(card.isCardGood());
        assertEquals("AMEX", card.getCardType().toString());
        assertEquals(15, card.getPanMaxLength());

        card.SetPan("5555555555554444");
        assertEquals("Mastercard", card.getCardType().toString());
        // Card type is taken from the leading digits, so short prefixes like 6033 (Opticard, up to
        // 18 digits) and 60 (Discover) are enough. An empty PAN is not good.
        card.SetPan("6033");
        assertEquals("Opticard", card.getCardType().toString());
        assertEquals(18, card.getPanMaxLength());
        card.SetPan("60");
        assertEquals("Discover", card.getCardType().toString());
        card.SetPan("9999999999999995");
        assertEquals("Unknown", card.getCardType().toString());
        card.SetPan("");
        assertFalse(card.isCardGood());
    }

    @Test
    public void setExpireComparesWithToday() {
        SerialCardData card = new SerialCardData();
        YearMonth now = YearMonth.now();
        // The current month is still valid, while the month before is expired, as is January of
        // the year before.
        card.SetExpire(String.format("%02d", now.getMonthValue()), yy(now));
        assertFalse(card.isExpired());

        YearMonth lastMonth = now.minusMonths(1);
        card.SetExpire(String.format("%02d", lastMonth.getMonthValue()), yy(lastMonth));
        assertTrue(card.isExpired());

        card.SetExpire("01", yy(now.minusYears(1)));
        assertTrue(card.isExpired());

        // A four-digit year is accepted and kept as its last two digits.
        card.SetExpire("01", "20" + yy(now.plusYears(1)));
        assertFalse(card.isExpired());
        assertEquals(yy(now.plusYears(1)), card.getExpYY());

        card.SetExpire("01", "61");
        assertTrue(card.isExpired());

        // An empty month makes the card count as expired.
        card.SetExpire("", "30");
        assertTrue(card.isExpired());
    }
}
