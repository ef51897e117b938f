/*
 * Parses payment-card input from a framed serial reader response, from Track 1 or Track 2 strings,
 * or from a bare PAN, into sentinel-wrapped tracks, the PAN, expiration month and year, and
 * cardholder name. The message constructor, SetTrack1 and SetTrack2 clear prior card state, store
 * a track and check its start characters, then call extractData. extractData takes the PAN and
 * expiry from Track 1 first and Track 2 second, then splits the name out of Track 1. SetTrack
 * divides input between those two setters, and SetPan stores a bare PAN with no tracks. The good
 * flag, the Luhn check in validate and calculate, and the prefix tables in getCardType and
 * getPanMaxLength all work from the same Pan field. Encrypted data, key serial, PIN block and EMV
 * fields are held for callers, and getTrack and getEncData choose how encData is rendered from
 * encFormat.
 */
package utils;

import android.util.Log;

import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class SerialCardData {

    /**
     * Raw reader message kept by the message constructor; SetTrack1 and SetTrack2 set it to null.
     */
    protected SerialMessage response;
    /**
     * Tracks are stored with their sentinels, '%'...'?' for Track 1 and ';'...'?' for Track 2; an
     * empty but non-null message means the track was read and rejected.
     */
    protected SerialMessage Track1;
    protected SerialMessage Track2;
    protected SerialMessage Pan;
    protected SerialMessage ExpDate;
    /**
     * The message constructor sets this from the mod 10 and length checks, and SetPan and
     * Mod10CheckPassed from the mod 10 check alone. SetTrack1 and SetTrack2 set it true once the
     * start characters pass, and SetEncrypted sets it false for a short MagneSafe payload.
     */
    protected boolean bGood;
    protected boolean bSwiped;
    /**
     * Starts true and is set false only in SetExpire, so a card with no parsed date reads as
     * expired.
     */
    protected boolean bExpired;
    protected SerialMessage encData;
    /**
     * Format tag for encData; getTrack and SetEncrypted compare it ignoring case, but getEncData
     * compares it exactly.
     */
    protected String encFormat;
    protected String sName;
    protected String sFirstName;
    protected String sLastName;
    protected String sExpMM;
    protected String sExpYY;
    protected String sCVV2;
    protected SerialMessage KeySerial;
    protected SerialMessage PinBlock;
    protected String EMVData;
    /**
     * When set, getCardType uses this instead of Pan.
     */
    protected String MaskedPan;
    protected Logger myXLog;
    /**
     * When set, getTruncatedCardNum uses this instead of the last four digits of Pan.
     */
    protected String sLastFour;
    protected String sFirstFour;
    protected boolean isEMVCard;
    public static final int PAN_MAX_LENGTH = 19;

    /**
     * Used by SetExpire so Integer.parseInt runs only on all-digit month and year strings.
     */
    public String numbers_only_regex = "[0-9]+";

    /**
     * Leaves every track and the PAN null, so getPanMaxLength returns -1 and getTrack falls
     * through to the encrypted data until a setter runs.
     */
    public SerialCardData() {
        response = null;
        Track1 = null;
        Track2 = null;
        Pan = null;
        ExpDate = null;
        bGood = false;
        bSwiped = false;
        bExpired = true;
        encData = null;
        encFormat = null;
        sName = null;
        sFirstName = null;
        sLastName = null;
        sExpMM = null;
        sExpYY = null;
        sCVV2 = null;
        isEMVCard = false;
    }


    /**
     * Scans for the first byte of value 2; the status character sits four bytes after it and the
     * Track 1 data starts nine bytes after it, with Track 1 and Track 2 each ended by a 0x1C byte.
     */
    public SerialCardData(SerialMessage msg) {
        response = msg;
        Track1 = null;
        Track2 = null;
        Pan = null;
        boolean valid = false;

        clearExpire();
        sCVV2 = null;

        bGood = false;
        bSwiped = false;

        int i = 0;

        // Find the STX byte
        for (int E = response.length(); i < E; i++) {
            if (response.getByte(i) == (byte) 2) {
                break;
            }
        }

        // A status character other than '0' marks a failed read; all three fields become empty
        // messages and bGood stays false.
        valid = response.getByte(i + 4) == '0';

        if (!valid) {
            Track1 = new SerialMessage(false);
            Track2 = new SerialMessage(false);
            Pan = new SerialMessage(false);
            bGood = false;

            return;
        }

        // Skips the four bytes up to the status and five more, so i lands on the first Track 1
        // data byte.
        i += 4 + 5;

        int tlen = response.length();

        // The '%' and '?' sentinels are added around the bytes read because verifyTrack1 looks for
        // '%' at index 0 and extractData skips leading non-digits.
        Track1 = new SerialMessage(false);
        Track1.appendByte((byte) '%');
        while (i < tlen) {
            byte c = response.getByte(i);

            if (c == (byte) 0x1C) {
                break;
            }

            Track1.appendByte(c);
            i++;
        }
        Track1.appendByte((byte) '?');
        // Steps over the 0x1C separator so Track 2 starts on its first data byte.
        i++;
        Track2 = new SerialMessage(false);
        Track2.appendByte((byte) ';');
        while (i < tlen) {
            byte c = response.getByte(i);

            if (c == (byte) 0x1C) {
                break;
            }

            Track2.appendByte(c);
            i++;
        }
        Track2.appendByte((byte) '?');

        // A track that fails verification is replaced by an empty message rather than null;
        // bSwiped is true if either track passes.
        if (!verifyTrack1()) {
            Track1 = new SerialMessage(false);
        } else {
            bSwiped = true;
        }

        if (!verifyTrack2()) {
            Track2 = new SerialMessage(false);
        } else {
            bSwiped = true;
        }

        extractData();

        // Requires both a valid mod 10 digit and the exact length for the card prefix; a 13-digit
        // PAN beginning with 4 can pass the mod 10 check but fails here, since getPanMaxLength
        // returns 16 for a leading 4.
        bGood = (Pan != null) && validate(Pan.toString()) && (Pan.length() == getPanMaxLength());
        if ((bGood == false) && (Pan != null))
            Log.i(ePNStringUtils.GlobalTag, "SerialCardData Bad PAN: Mod10(" + validate(Pan.toString()) + ") PanLength(" + (Pan.length()) + ") ExpectedLength(" + getPanMaxLength() + ")");

    }

    // Set manually entered Track 1
    public boolean SetTrack1(SerialMessage T1) {
        // Clears the PAN, expiry and CVV2 but leaves Track2, so a Track 2 set earlier is still
        // returned by getTrack2 afterwards.
        Log.i(ePNStringUtils.GlobalTag, "SetTrack1");
        // Clear current card data
        response = null;
        Track1 = null;
        Pan = null;
        clearExpire();
        sCVV2 = null;
        bGood = false;
        bSwiped = false;

        // For the imagpay format only the check-digit adjustment runs; otherwise '*' characters
        // are turned into digits when there are more than four of them.
        if (encFormat != null && encFormat.equalsIgnoreCase("imagpay")) {
            Track1 = convertToDigitMask(T1, "Imagpay");
        } else {
            Track1 = convertToDigitMask(T1);
        }

        // On rejection Track1 becomes null and the method returns before extractData, so Pan and
        // the expiry stay cleared.
        if (!verifyTrack1()) {
            Log.i(ePNStringUtils.GlobalTag, "SetTrack1: Bad Track 1");
            Track1 = null;
            return false;
        }

        // bGood is set from the start-character check alone on this path; the PAN is not run
        // through validate here.
        bGood = true;
        bSwiped = true;
        extractData();

        return true;
    }


    public void setiMagPayTrack1(String T1) {
    }

    // Set manually entered Track 2
    public boolean SetTrack2(SerialMessage T2) {
        // Leaves Track1 untouched; since extractData reads the PAN and expiry from Track 1 first,
        // a Track 1 set earlier still supplies them after this call.
        Log.i(ePNStringUtils.GlobalTag, "SetTrack2 called");
        // Clear current card data
        response = null;
        Track2 = null;
        Pan = null;
        clearExpire();
        sCVV2 = null;
        bGood = false;
        bSwiped = false;

        Track2 = convertToDigitMask(T2);
        // Check all fields are there
        if (!verifyTrack2()) {
            Log.i(ePNStringUtils.GlobalTag, "SetTrack2: Bad Track 2");
            Track2 = null;
            return false;
        }

        bGood = true;
        bSwiped = true;

        // terminate at ?
        int tlen = Track2.length();
        // Drops anything after the first '?', so ";4...=2512...?xyz" keeps ";4...=2512...?".
        for (int i = 0; i < tlen; i++) {
            byte c = Track2.getByte(i);

            if (c == (byte) '?') {
                // Keep only the part up to and including the '?'
                byte[] sub = Track2.getByteSubset(0, i + 1);
                Track2 = new SerialMessage(sub);
                break;
            }
        }

        // Extract all info
        extractData();

        return true;
    }


	/*
	 * Attempt to accept tracks - break message into segments with segment size determined by where the
	 * '?' character is present in the message.
	 */

    public void SetTrack(SerialMessage trk) {
        // Splits the input at each '?' and passes segments starting with '%' to SetTrack1 and
        // those starting with ';' to SetTrack2; other segments are ignored.
        Integer positions[] = trk.matches((byte) '?');
        int last = 0;
        boolean track_able = false;
        for (int i = 0; i < positions.length; i++) {
            // Each segment runs from just after the previous '?' through the next one inclusive;
            // with '?' at 20 and 45 the segments are bytes 0 to 20 (length 21) and 21 to 45
            // (length 25).
            int len = positions[i] - last + 1;
            SerialMessage tmsg = new SerialMessage(trk.getByteSubset(last, len));
            byte stc = tmsg.getByte(0);
            if (stc == (byte) '%') {
                if (SetTrack1(tmsg)) {
                    track_able = true;
                }
            } else if (stc == (byte) ';') {
                if (SetTrack2(tmsg)) {
                    track_able = true;
                }
            }
            last = positions[i] + 1;
        }
        // If no segment was accepted, the whole input is treated as bare track data: a leading
        // 'B', the format code verifyTrack1 needs after '%', selects Track 1, and anything else
        // selects Track 2.
        if (!track_able) {
            // No usable segment: wrap the whole message with sentinels
            if (trk.getByte(0) == (byte) 'B') {
                String tmsg = trk.toString();
                String tstr = "%" + tmsg + "?";
                SetTrack1(new SerialMessage(tstr));
            } else {
                String tmsg = trk.toString();
                String tstr = ";" + tmsg + "?";
                SetTrack2(new SerialMessage(tstr));
            }
        }
    }

    /**
     * Convenience overload that wraps the string in a SerialMessage.
     */
    public void SetTrack(String trk) {
        SetTrack(new SerialMessage(trk));
    }


    // Set manually Pan
    public void SetPan(String strPan) {
        // Discards both tracks so getTrack returns the PAN; extractData is not called, so the
        // expiry stays cleared until SetExpire runs.
        Log.i(ePNStringUtils.GlobalTag, "SetPan");
        Track1 = null;// Destroy Tracks
        Track2 = null;

        if ((strPan == null) || (strPan.length() == 0))
            Pan = new SerialMessage(false);
        else
            Pan = new SerialMessage(strPan);

        clearExpire();
        sCVV2 = null;

        // Only the mod 10 check applies here, not the length check of the message constructor; a
        // null or empty strPan gives false.
        bGood = validate(strPan);
        bSwiped = false;
    }

    // Set expire date manually MM and YY (or YYYY), and flag it expired by comparing with the current year and month
    public void SetExpire(String MM, String YY) {
        // An empty month or year leaves any earlier sExpMM, sExpYY and ExpDate in place and only
        // marks the card expired.
        if ((StringUtils.isEmpty(MM) == true) || (StringUtils.isEmpty(YY) == true)) {
            bExpired = true;
        } else {
            sExpMM = MM;

            // Keeps the last two digits of a longer year, so "2031" becomes "31".
            if (YY.length() <= 2)
                sExpYY = YY;
            else
                sExpYY = YY.substring(YY.length() - 2);

            ExpDate = new SerialMessage((sExpMM + "/" + sExpYY));

            java.util.Calendar now = java.util.Calendar.getInstance(Locale.US);
            int month = now.get(java.util.Calendar.MONTH) + 1;
            int year = now.get(java.util.Calendar.YEAR);
            // Reduces the current year to two digits so it compares directly with sExpYY.
            if (year >= 2000)// 2017 becomes 17
                year = year - 2000;
            else if (year >= 100)
                year = year - 100;
            // With a current two-digit year of 31 and month 6, YY "30" is expired and YY "61" is
            // expired because years above 60 are rejected. YY "31" with MM "05" is expired by
            // month, while YY "31" with MM "06" is not. Non-numeric values reach the final branch
            // and count as not expired.
            if ((sExpYY.matches(numbers_only_regex) && (Integer.parseInt(sExpYY) < year)) || (sExpYY.matches(numbers_only_regex) && (Integer.parseInt(sExpYY) > 60))) {
                bExpired = true; // expired year
            } else if ((sExpYY.matches(numbers_only_regex) && (Integer.parseInt(sExpYY) == year)) && (sExpMM.matches(numbers_only_regex) && (Integer.parseInt(sExpMM) < month))) {
                bExpired = true; // expired by month
            } else {
                bExpired = false;
            }
        }
    }


    /**
     * Called by each parsing entry point before new data arrives, so extractData derives an expiry
     * only when ExpDate is null.
     */
    private void clearExpire() {
        ExpDate = null;
        sExpMM = null;
        sExpYY = null;
        bExpired = true;
    }

    public boolean isExpired() {
        return bExpired;
    }

    public String getCVV2() {
        return sCVV2;
    }

    public void setCVV2(String CVV2) {
        sCVV2 = CVV2;
    }


    // Can set track or PAN for swipets that send first four characters
    public void setsFirstFour(String strFirstFour) {
        sFirstFour = strFirstFour;
    }

    public String getsFirstFour() {
        return sFirstFour;
    }

    /**
     * When there are more than four '*' characters, each becomes '0'. One PAN digit is then raised
     * until validate accepts the PAN. The changes are made on T, and that same object is returned.
     */
    public SerialMessage convertToDigitMask(SerialMessage T) {
        Integer masked[] = T.matches((byte) '*');
        if (masked.length > 4) {
            for (Integer i : masked)
                T.setByte(i, (byte) '0');
            // If track mask it
            if (T.getByte(0) == (byte) '%') {
                // Forces the format code after '%' to 'B' so verifyTrack1 accepts the track.
                T.setByte(1, (byte) 'B');
                // Adjust one masked digit so the PAN passes the mod 10 check
                Integer b[] = T.matches((byte) '^');
                if (b.length > 0) {
                    SerialMessage tmp = new SerialMessage(false);
                    // On Track 1 the PAN starts at index 2, after "%B", and ends before the first
                    // '^'.
                    for (int i = 2; i < b[0]; i++) {
                        tmp.appendByte(T.getByte(i));
                    }
                    // Only PANs of 13 or more digits are adjusted, matching validate's minimum;
                    // each pass raises PAN digit 7 by one byte value until the check digit
                    // matches.
                    while ((tmp.length() > 12) && (validate(tmp.toString()) == false)) {
                        tmp.setByte(7, (byte) (tmp.getByte(7) + 1));
                    }
                    // PAN digit 7 is track index 9 because the PAN starts at index 2.
                    T.setByte(9, tmp.getByte(7));
                }
            } else if (T.getByte(0) == (byte) ';') {
                Integer b[] = T.matches((byte) '=');
                if (b.length > 0) {
                    SerialMessage tmp = new SerialMessage(false);
                    // On Track 2 the PAN starts at index 1 after ';' and ends before the first
                    // '=', so PAN digit 7 is track index 8.
                    for (int i = 1; i < b[0]; i++) {
                        tmp.appendByte(T.getByte(i));
                    }
                    while ((tmp.length() > 12) && (validate(tmp.toString()) == false)) {
                        tmp.setByte(7, (byte) (tmp.getByte(7) + 1));
                    }
                    T.setByte(8, tmp.getByte(7));
                }
            }
        }
        return T;
    }

    /**
     * Runs the same check-digit adjustment as the other overload, but without the '*' replacement
     * or the more-than-four guard. It acts only when encFormatSpec is imagpay, ignoring case; any
     * other value returns T unchanged.
     */
    public SerialMessage convertToDigitMask(SerialMessage T, String encFormatSpec) {
        if (encFormatSpec.equalsIgnoreCase("imagpay")) {
            if (T.getByte(0) == (byte) '%') {
                Integer b[] = T.matches((byte) '^');
                if (b.length > 0) {
                    SerialMessage tmp = new SerialMessage(false);
                    for (int i = 2; i < b[0]; i++) {
                        tmp.appendByte(T.getByte(i));
                    }
                    while ((tmp.length() > 12) && (validate(tmp.toString()) == false)) {
                        tmp.setByte(7, (byte) (tmp.getByte(7) + 1));
                    }
                    T.setByte(9, tmp.getByte(7));
                }
            } else if (T.getByte(0) == (byte) ';') {
                Integer b[] = T.matches((byte) '=');
                if (b.length > 0) {
                    SerialMessage tmp = new SerialMessage(false);
                    for (int i = 1; i < b[0]; i++) {
                        tmp.appendByte(T.getByte(i));
                    }
                    while ((tmp.length() > 12) && (validate(tmp.toString()) == false)) {
                        tmp.setByte(7, (byte) (tmp.getByte(7) + 1));
                    }
                    T.setByte(8, tmp.getByte(7));
                }
            }
        }
        return T;
    }


    // Pull out additional info from the Tracks
    public void extractData() {
        // Parse out the Pan
        if ((Track1 != null) && (Track1.length() > 10)) {
            // The PAN is the first run of digits: for "%B4123...^" the non-digits "%B" are skipped
            // and digits are taken up to '^'.
            Pan = new SerialMessage(false);
            int tlen = Track1.length();
            byte bb[] = Track1.getBytes();
            int i = 0;
            for (; (i < tlen) && (isDigit(bb[i]) == false); i++) {
            }

            for (; (i < tlen) && isDigit(bb[i]); i++) {
                Pan.appendByte(bb[i]);
            }
        }

        // Track 2 is used only when Track 1 gave no PAN; the constructor, SetTrack1 and SetTrack2
        // all null Pan before calling here.
        if ((Pan == null) && (Track2 != null) && (Track2.length() > 10)) {
            Pan = new SerialMessage(false);
            int tlen = Track2.length();
            byte bb[] = Track2.getBytes();
            int i = 0;
            for (; (i < tlen) && (isDigit(bb[i]) == false); i++) {
            }

            for (; (i < tlen) && isDigit(bb[i]); i++) {
                Pan.appendByte(bb[i]);
            }
        }

        // Parse out the expire date
        if (ExpDate == null) {
            // The date is stored as YYMM after the field marker, so "2512" gives YY "25" and MM
            // "12", and SetExpire takes the month first. On Track 1 it follows the second '^',
            // after the name field.
            if ((Track1 != null) && (Track1.length() > 10)) {
                byte yy[] = new byte[2];
                byte mm[] = new byte[2];
                int caret = 0;
                int ctlen = Track1.length();

                for (int i = 0; i < ctlen; i++) {
                    byte bb = Track1.getByte(i);

                    if (bb == (byte) '^') {
                        caret++;
                        if (caret == 2) {
                            yy[0] = Track1.getByte(i + 1);
                            yy[1] = Track1.getByte(i + 2);
                            mm[0] = Track1.getByte(i + 3);
                            mm[1] = Track1.getByte(i + 4);
                            SetExpire(new String(mm), new String(yy));
                            break;
                        }
                    }
                }
            }

            // Track 2 is tried only if Track 1 produced no date; its date follows the first '='.
            if (ExpDate == null && (Track2 != null) && (Track2.length() > 10)) {
                byte yy[] = new byte[2];
                byte mm[] = new byte[2];
                int ctlen = Track2.length();

                for (int i = 0; i < ctlen; i++) {
                    byte bb = Track2.getByte(i);

                    if (bb == (byte) '=') {

                        yy[0] = Track2.getByte(i + 1);
                        yy[1] = Track2.getByte(i + 2);
                        mm[0] = Track2.getByte(i + 3);
                        mm[1] = Track2.getByte(i + 4);
                        SetExpire(new String(mm), new String(yy));
                        break;
                    }
                }
            }
        }

        // Name parsing runs last and reads only Track 1.
        processCardHolderName();
    }


    public boolean isCardGood() {
        return bGood;
    }

    public boolean isSwiped() {
        return bSwiped;
    }

    public void setbGood() {
        bGood = true;
    }

    public void setisSwiped() {
        bSwiped = true;
    }

    public void setCardGood(boolean bCardGood) {
        bGood = bCardGood;
    }

    // Make sure T1 has all the stuff we expect to be there
    public boolean verifyTrack1() {
        // starts with %B

        if (Track1.length() <= 2)
            return false; // Empty Track

        // Reaching here means the track is longer than its two sentinels; a "%?" built by the
        // constructor from an empty field was rejected just above.
        if (Track1.getByte(0) != (byte) '%')
            return false; // If not, give up

        if (Track1.getByte(1) != (byte) 'B')
            return false; // If not, give up

        return true;
    }

    // Make sure T2 has all the stuff we expect to be there
    public boolean verifyTrack2() {
        // starts with ; followed by a digit
        if (Track2.length() <= 2)
            return false; // Empty Track

        // The second byte must be the first PAN digit; a bare ";?" was rejected just above.
        if (Track2.getByte(0) != (byte) ';')
            return false; // If not, give up

        if (!isDigit(Track2.getByte(1)))
            return false; // If not, give up

        return true;
    }

    public SerialMessage getTrack1() {
        // Returns an empty message instead of null when no track is held.
        return (Track1 == null) ? new SerialMessage(false) : new SerialMessage(Track1);
    }

    public SerialMessage getTrack2() {
        return (Track2 == null) ? new SerialMessage(false) : new SerialMessage(Track2);
    }

    /**
     * Precedence is Track 1, then Track 2, then the PAN. After those, encData is returned as raw
     * text for BBPOS and as hex for any other format.
     */
    public String getTrack() {
        if (Track1 != null)
            return Track1.toString();
        if (Track2 != null)
            return Track2.toString();
        if (Pan != null)
            return getPan().toString();
        // Reached only when no track or PAN is set.
        if ("BBPOS".equalsIgnoreCase(getEncFormat())) {
            return encData.toString();
        } else {
            return getHexEncData();
        }
    }

    public String getHexEncData() {
        return encData.toHexString();
    }

    public SerialMessage getPan() {
        return (Pan == null) ? new SerialMessage(false) : new SerialMessage(Pan);
    }

    public SerialMessage getExpDate() {
        return (ExpDate == null) ? new SerialMessage(false) : new SerialMessage(ExpDate);
    }

    public SerialMessage getCardType(SerialMessage number)// passed in its either a track stripped to pull out PAN or a PAN alone
    {

        SerialMessage cardtype;

        // Routes by the first PAN character; prefixes 4, 5 and 6 are decided here, others by their
        // first eight characters.
        byte b = number.getByte(0);// pull out the first character of the PAN
        String test;

        if (b == (byte) '4') {
            cardtype = new SerialMessage("Visa");
        } else if (b == (byte) '5') {
            cardtype = new SerialMessage("Mastercard");
        } else if (b == (byte) '6') {
            // Among numbers starting with 6, a "6033" start is Opticard and every other one is
            // Discover.
            test = new String(number.getByteSubset(0, 6));
            if (test.startsWith("6033")) {
                cardtype = new SerialMessage("Opticard");
            } else {
                cardtype = new SerialMessage("Discover");
            }
        } else {
            String tstr = new String(number.getByteSubset(0, 8));
            // Mask characters in a masked PAN count as 0. If the prefix is still not numeric, the
            // sentinel 99999999 matches no range, so the result is "Unknown".
            int firstEight = 99999999;
            try {
                firstEight = Integer.parseInt(tstr.replaceAll("[^0-9]", "0"));
            } catch (Exception e) {
            }
            Log.i("", "firstEight :" + tstr + ":" + firstEight + ":");
            // Ranges are tested in order and the first match wins; for example 36123456 misses the
            // AMEX and Carte Blanche ranges and gives Discover.
            if ((firstEight >= 34000000) && (firstEight <= 34999999)) {
                cardtype = new SerialMessage("AMEX");
            } else if ((firstEight >= 37000000) && (firstEight <= 37999999)) {
                cardtype = new SerialMessage("AMEX");
            } else if ((firstEight >= 39300000) && (firstEight <= 39499999)) {
                cardtype = new SerialMessage("Carte Blanche");
            } else if ((firstEight >= 30000000) && (firstEight <= 30599999)) {
                cardtype = new SerialMessage("Discover");
            } else if ((firstEight >= 36000000) && (firstEight <= 36999999)) {
                cardtype = new SerialMessage("Discover");
            } else if ((firstEight >= 38000000) && (firstEight <= 38999999)) {
                cardtype = new SerialMessage("Discover");
            } else if ((firstEight >= 30830000) && (firstEight <= 33299999)) {
                cardtype = new SerialMessage("Discover");
            } else if ((firstEight >= 35280000) && (firstEight <= 35899999)) {
                cardtype = new SerialMessage("Discover");
            } else {
                cardtype = new SerialMessage("Unknown");
            }
        }
        return cardtype;
    }

    // Getting card type from masked Pan if available
    public SerialMessage getCardType() {
        SerialMessage pan;

        // A masked PAN, when set, wins over Pan; with neither, the result is an empty message.
        if (MaskedPan != null) {
            pan = new SerialMessage(MaskedPan);
            return getCardType(pan);
        } else if (Pan != null) {
            pan = Pan;
            return getCardType(pan);
        } else {
            return new SerialMessage(false);
        }
    }

    // Pick the max length of the PAN based on the type
    public int getPanMaxLength() {
        //default
        int length = 16;
        int firstEight;

        // Returns -1 when no PAN is held, a value no PAN length can equal.
        if (Pan == null) {
            return -1;
        }

        byte b = Pan.getByte(0);

        if (b == (byte) '4') {
            // Visa
            length = 16;
        } else if (b == (byte) '5') {
            // MasterCard
            length = 16;
        } else if (b == (byte) '6') {
            // Discover
            String test = new String(Pan.getByteSubset(0, 6));
            if (test.startsWith("6033")) {
                // Opticard
                length = 18;
            } else {
                length = 16;
            }
        } else {
            // Unlike getCardType, the prefix is parsed without replacing non-digits, so a masked
            // prefix keeps 99999999 and the default 16; "37144963" gives 15.
            String tstr = new String(Pan.getByteSubset(0, 8));
            firstEight = 99999999;
            try {
                firstEight = Integer.parseInt(tstr);
            } catch (Exception e) {
            }

            if ((firstEight >= 34000000) && (firstEight <= 34999999)) {
                length = 15; // American Express
            } else if ((firstEight >= 37000000) && (firstEight <= 37999999)) {
                length = 15; // American Express
            } else if ((firstEight >= 39300000) && (firstEight <= 39499999)) {
                length = 14; // Carte Blanche
            } else if ((firstEight >= 30000000) && (firstEight <= 30599999)) {
                length = 16; // Discover
            } else if ((firstEight >= 36000000) && (firstEight <= 36999999)) {
                length = 16; // Discover
            } else if ((firstEight >= 38000000) && (firstEight <= 38999999)) {
                length = 16; // Discover
            } else if ((firstEight >= 30830000) && (firstEight <= 33299999)) {
                length = 16; // Discover
            }
        }

        return length;
    }


    @Override
    public String toString() {
        // Produces "SerialCardData (T1,T2,PAN,EXP)" with empty slots for null fields, such as
        // "SerialCardData (,,4123...,)" when only a PAN was set.
        String cardinfo = "SerialCardData (";
        StringBuilder tmsg = new StringBuilder(cardinfo);

        if (Track1 == null) {
            tmsg.append(',');
        } else {
            tmsg.append(Track1.toString());
            tmsg.append(',');
        }

        if (Track2 == null) {
            tmsg.append(',');
        } else {
            tmsg.append(Track2.toString());
            tmsg.append(',');
        }

        if (Pan == null) {
            tmsg.append(',');
        } else {
            tmsg.append(Pan.toString());
            tmsg.append(',');
        }

        if (ExpDate == null) {
            tmsg.append(')');
        } else {
            tmsg.append(ExpDate.toString());
            tmsg.append(')');
        }

        return tmsg.toString();
    }

    public String getTruncatedCardNum() {
        // The stored last four wins over the PAN; a PAN ending in 1234 gives "X1234", and with
        // neither value set the result is an empty string.
        if (sLastFour != null) {
            return ("X" + sLastFour);
        } else if (Pan != null) {
            String tstr = getPan().toString();
            return ("X" + tstr.substring(tstr.length() - 4, tstr.length()));
        } else
            return "";
    }

    public String getCardInfo() {
        // Joins the card type and truncated number, for example "Visa X1234".
        return ((getCardType().toString()) + " " + getTruncatedCardNum());
    }


    /**
     * Splits the Track 1 name field, the text between the first two '^' characters, into last and
     * first names at '/'.
     */
    private void processCardHolderName() {
        sName = null;
        sFirstName = null;
        sLastName = null;    //destroy old strings

        // An empty track, or one without both '^', has no name.
        if (Track1 == null || Track1.countChar((byte) '^') < 2) return;

        // Getting the name
        String t1 = Track1.toString();
        // Takes the text between the first and second '^'.
        String name = t1.substring(t1.indexOf('^') + 1);
        name = name.substring(0, name.indexOf('^'));

        // If two names, assume last/first, else assume just first
        int sla = name.indexOf('/');

        // For "^LAST/FIRST ^" the trimmed parts give sLastName "LAST" and sFirstName "FIRST", and
        // sName becomes "FIRST LAST"; without '/', the whole field is kept untrimmed as the first
        // name.
        if (sla == -1) {
            // Just a first name
            sFirstName = name;
        } else {
            // First and last name
            sFirstName = name.substring(sla + 1).trim();
            sLastName = name.substring(0, sla).trim();
        }
        // With no '/', sLastName stays null, and sName is the first name alone.
        sName = (sLastName == null) ? sFirstName : sFirstName + " " + sLastName;
    }

    /**
     * The name and expiry getters return "" instead of null.
     */
    public String getFirstName() {
        return sFirstName == null ? "" : sFirstName;
    }

    public String getLastName() {
        return sLastName == null ? "" : sLastName;
    }

    public String getName() {
        return sName == null ? "" : sName;
    }

    public String getExpMM() {
        return sExpMM == null ? "" : sExpMM;
    }

    public String getExpYY() {
        return sExpYY == null ? "" : sExpYY;
    }

    // Local mod 10 check of the PAN
    public boolean Mod10CheckPassed() {
        String pan;

        // Besides returning the result, this sets bGood to match it, replacing any value set by
        // the constructor's stricter check.
        if (Pan == null) {
            return false;
        } else {
            pan = Pan.toString();
        }

        if (validate(pan) == true) {
            bGood = true;
            return true;
        } else {
            bGood = false;
            return false;
        }
    }


    public String getsLastFour() {
        return sLastFour;
    }

    public void setsLastFour(String strLastFour) {
        sLastFour = strLastFour;
    }

    public void setMaskedPan(String MPan) {
        MaskedPan = MPan;
    }

    public String getMaskedPan() {
        return MaskedPan;
    }


    /**
     * Stores encData and normalises the format: an empty format with data becomes "Unspecified",
     * and a non-empty format with no data becomes null.
     */
    public void SetEncrypted(String Fmt, SerialMessage strEncData) {
        encData = new SerialMessage(strEncData);
        encFormat = Fmt;
        if (encFormat.length() == 0 && encData.length() > 0)
            encFormat = "Unspecified";
        if (encFormat.length() > 0 && encData.length() == 0)
            encFormat = null;
        // A MagneSafe payload with fewer than 12 '|' separators marks the card not good and clears
        // encData.
        if (encFormat != null && (encFormat.equalsIgnoreCase("MagneSafe"))) {
            int separatorCount = encData.countChar((byte) '|');
            if (separatorCount < 12) {
                bGood = false;
                encData.clearMessage();    // clear
            }
        }
    }

    public String getEncFormat() {
        return encFormat;
    }

    public String getEncData() {
        String retVal;

        // The format match is exact here, so a lower-case "idtech" falls through to the plain
        // string branch.
        if ("IDTECH".equals(encFormat)) {
            retVal = ePNStringUtils.toHexString(encData.getBytes());
        } else if ("MP200".equals(encFormat)) {
            retVal = encData.toHexString();
        } else {
            retVal = encData.toString();
        }
        return retVal;
    }

    public SerialMessage getKeySerial() {
        return KeySerial;
    }

    public void setKeySerial(SerialMessage strSerial) {
        KeySerial = strSerial;
    }

    public SerialMessage getPinBlock() {
        return PinBlock;
    }

    public void setPinBlock(SerialMessage strPinBlock) {
        PinBlock = strPinBlock;
    }

    public void setEMVData(String strEMVData) {
        EMVData = strEMVData;
    }

    public String getEMVData() {
        return EMVData;
    }

    public boolean isEMVCard() {
        return isEMVCard;
    }

    public void setEMVCard(boolean isEMVCrd) {
        isEMVCard = isEMVCrd;
    }


    // pass in your whole number i.e. 5105105105101 would return a T or F on it passing the modulo 10 DigitChecksum formula and match.
    public static boolean validate(String number)// passed in a String representing the Credit Card number.
    {
        // Requires at least 13 characters, then compares the last digit with the check digit
        // calculate derives from the rest; "79927398713" satisfies the Luhn rule but is rejected
        // here for having only 11 digits.
        boolean valid = false;
        // Only digits reach calculate.
        if ((number != null) && (number.length() >= 13) && (number.matches("\\d+"))) {
            String tmp = calculate(number.substring(0, number.length() - 1));
            if ((tmp.length() == 1) && (number.endsWith(tmp)))
                valid = true;
        }
        return valid;
    }

    // Computes the mod 10 (Luhn) check digit for a number without its last digit.
    public static String calculate(String number)// called by Validate or Generate
    {
        if (number.matches("\\D"))                          // non-digit character is encountered.
            return null;

        // Doubling starts at the rightmost digit because the check digit that would follow it is
        // excluded. For "7992739871" the per-digit values from the right are 2,7,7,9,6,7,4,9,9,7,
        // which sum to 67; 67 mod 10 is 7, and the result is "3".
        char[] digits = number.toCharArray();            // array of n digits

        int sum = 0;                                    // checksum
        boolean needsMul2 = true;                    // for each lower digit

        for (int i = digits.length - 1; i >= 0; i--) {
            int n = Character.digit(digits[i], 10);
            if (needsMul2) {
                n *= 2;
            }
            needsMul2 = !needsMul2;
            // Subtracting 9 from a doubled digit of 10 or more equals adding its two digits, so 16
            // becomes 7.
            if (n >= 10) {
                n -= 9;
            }
            sum += n;
        }

        sum = sum % 10;
        // A sum already divisible by 10 gives "0" rather than "10", so digit input always yields
        // one character, which validate requires.
        if (sum > 0) {
            return String.valueOf(10 - sum);
        } else {
            return "0";
        }
    }

    /**
     * True only for bytes 0x30 through 0x39, the ASCII characters '0' to '9'.
     */
    private boolean isDigit(byte b) {
        if ((b == ((byte) 0x30)) ||
                (b == ((byte) 0x31)) ||
                (b == ((byte) 0x32)) ||
                (b == ((byte) 0x33)) ||
                (b == ((byte) 0x34)) ||
                (b == ((byte) 0x35)) ||
                (b == ((byte) 0x36)) ||
                (b == ((byte) 0x37)) ||
                (b == ((byte) 0x38)) ||
                (b == ((byte) 0x39))) {
            return true;
        } else {
            return false;
        }
    }


}
