/*
 * Converts between text, bytes and uppercase hexadecimal. Encoding splits each byte into high and
 * low nibbles and maps them through getHexDigit or getHexByte. Decoding reads two-character pairs,
 * either through getIntegerFromHexDigit and getByteFromHex or through Integer.parseInt. All
 * methods are static and share no state.
 */
package utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class HexString {
    public static String getHexFromByte(byte n) {
        // Masking with 0xF0 before dividing by 16 drops the sign extension of negative bytes, so
        // (byte) 0xAB gives nibbles 10 and 11, that is "AB".
        return getHexDigit((n & 0xF0) / 16) + getHexDigit(n & 0xF);
    }

    public static String getHexFromString(String aString) {
        // getBytes uses the platform default charset, so non-ASCII text can encode differently
        // between machines. Each byte becomes exactly two digits; for example "A" (0x41) gives
        // "41".
        byte[] bytes = aString.getBytes();
        StringBuilder returnValue = new StringBuilder(bytes.length);
        for (byte aByte : bytes) {
            int number = (aByte & 0xF0) / 16;
            String hexDigit = getHexDigit(number);
            returnValue.append(hexDigit);
            number = aByte & 0x0F;
            hexDigit = getHexDigit(number);
            returnValue.append(hexDigit);
        }
        return returnValue.toString();
    }

    public static int getIntegerFromHexDigit(String digit) {
        String flag = digit.toUpperCase();
        // toUpperCase makes matching case-insensitive. Any other input, including a longer string,
        // falls through to 0 rather than failing.
        if (flag.equals("0"))
            return 0;
        else if (flag.equals("1"))
            return 1;
        else if (flag.equals("2"))
            return 2;
        else if (flag.equals("3"))
            return 3;
        else if (flag.equals("4"))
            return 4;
        else if (flag.equals("5"))
            return 5;
        else if (flag.equals("6"))
            return 6;
        else if (flag.equals("7"))
            return 7;
        else if (flag.equals("8"))
            return 8;
        else if (flag.equals("9"))
            return 9;
        else if (flag.equals("A"))
            return 10;
        else if (flag.equals("B"))
            return 11;
        else if (flag.equals("C"))
            return 12;
        else if (flag.equals("D"))
            return 13;
        else if (flag.equals("E"))
            return 14;
        else if (flag.equals("F"))
            return 15;
        else
            return 0;
    }

    public static byte getByteFromHex(String twoHexDigits) {
        // Only the first two characters are read, and a shorter string throws
        // StringIndexOutOfBoundsException. For "fF" the result is 15 * 16 | 15 = 255, which the
        // cast turns into -1. An invalid digit counts as 0, so "1G" gives 0x10.
        int firstHex = getIntegerFromHexDigit(twoHexDigits.substring(0, 1));
        int secondHex = getIntegerFromHexDigit(twoHexDigits.substring(1, 2));
        int result = (firstHex & 0xF) * 16;
        result = result | (secondHex & 0xF);

        return (byte) result;
    }

    public static String hexToString(String hex) {
        //formats raw hexadecimal text to real human readable string

        int hexlen = hex.length();

        ByteBuffer bb = ByteBuffer.allocate(hexlen / 2);
        int i = 0;
        // An odd-length input makes the last substring run past the end and throw.
        for (; i < hex.length(); i += 2) {

            String pair = hex.substring(i, i + 2); //one byte of ASCII
            // A "00" pair at an even offset ends the text like a terminator, so "414200" and
            // "41420043" both give "AB".
            if (pair.equalsIgnoreCase("00")) {
                break;
            }
            // Unlike getByteFromHex, parseInt rejects a non-hex pair with NumberFormatException.
            bb.put((byte) Integer.parseInt(pair, 16));
        }
        ((Buffer) bb).flip();
        // The flip above sets the limit to the bytes actually written. After an early stop at
        // "00", the unused capacity therefore adds no trailing zero bytes to the decoded text.
        return Charset.forName("UTF-8").decode(bb).toString();
    }

    public static String getStringFromHex(String input) {

        int len = input.length();
        // An odd length throws on the last substring, as in hexToString. Here "00" pairs are kept
        // rather than ending the input, and invalid digits decode as 0.
        byte[] data = new byte[len / 2];

        int j = 0;
        for (int i = 0; i < len; i += 2) {
            data[j] = getByteFromHex(input.substring(i, i + 2));
            j++;
        }
        // new String uses the platform default charset, unlike the UTF-8 decoding in hexToString.
        return new String(data);
    }

    public static byte[] getHexBytesFromByte(byte n) {
        int number;
        byte[] hexBytes = new byte[2];

        // The low-nibble digit goes in index 0 and the high-nibble digit in index 1, so callers
        // must read index 1 first. For 0x4F the array is {'F', '4'}.
        number = n & 0xF;
        hexBytes[0] = getHexByte(number);
        number = (n & 0xF0) / 16;
        hexBytes[1] = getHexByte(number);

        return hexBytes;
    }

    public static String getHexFromStringLarge(String aString) {
        byte[] bytes = aString.getBytes();
        int n = bytes.length;
        byte[] hexBytes = new byte[n * 2];
        byte[] aHexByte;

        int j = 0;
        for (int i = 0; i < n; i++) {
            aHexByte = getHexBytesFromByte(bytes[i]);
            // Writing index 1 before index 0 restores high-then-low order, so the output matches
            // getHexFromString. For "A" this gives "41".
            hexBytes[j++] = aHexByte[1];
            hexBytes[j++] = aHexByte[0];
        }
        return new String(hexBytes);
    }

    public static byte getHexByte(int n) {
        byte returnValue;

        switch (n) {
            case 0:
                returnValue = (byte) '0';
                break;
            case 1:
                returnValue = (byte) '1';
                break;
            case 2:
                returnValue = (byte) '2';
                break;
            case 3:
                returnValue = (byte) '3';
                break;
            case 4:
                returnValue = (byte) '4';
                break;
            case 5:
                returnValue = (byte) '5';
                break;
            case 6:
                returnValue = (byte) '6';
                break;
            case 7:
                returnValue = (byte) '7';
                break;
            case 8:
                returnValue = (byte) '8';
                break;
            case 9:
                returnValue = (byte) '9';
                break;
            case 10:
                returnValue = (byte) 'A';
                break;
            case 11:
                returnValue = (byte) 'B';
                break;
            case 12:
                returnValue = (byte) 'C';
                break;
            case 13:
                returnValue = (byte) 'D';
                break;
            case 14:
                returnValue = (byte) 'E';
                break;
            case 15:
                returnValue = (byte) 'F';
                break;
            // Callers here only pass masked nibbles in 0..15, so this branch is reached only by
            // outside calls; other values yield '0' instead of an error.
            default:
                returnValue = (byte) '0';
        }
        return returnValue;
    }

    public static String getHexDigit(int n) {
        String returnValue;

        switch (n) {
            case 0:
                returnValue = "0";
                break;
            case 1:
                returnValue = "1";
                break;
            case 2:
                returnValue = "2";
                break;
            case 3:
                returnValue = "3";
                break;
            case 4:
                returnValue = "4";
                break;
            case 5:
                returnValue = "5";
                break;
            case 6:
                returnValue = "6";
                break;
            case 7:
                returnValue = "7";
                break;
            case 8:
                returnValue = "8";
                break;
            case 9:
                returnValue = "9";
                break;
            case 10:
                returnValue = "A";
                break;
            case 11:
                returnValue = "B";
                break;
            case 12:
                returnValue = "C";
                break;
            case 13:
                returnValue = "D";
                break;
            case 14:
                returnValue = "E";
                break;
            case 15:
                returnValue = "F";
                break;
            // As in getHexByte, out-of-range values silently become "0", so a caller cannot tell
            // them apart from a real zero nibble.
            default:
                returnValue = "0";
        }
        return returnValue;
    }
}
