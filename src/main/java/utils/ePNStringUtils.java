package utils;

/**
 * String class that contains most of the string utilities needed for http requests and other stuff
 */

public class ePNStringUtils {
    public static String GlobalTag ="ePNAndroidLibrary";

    /**
     * Two lowercase hex digits per byte, with single digits zero-padded: {0x0A, (byte) 0xFF} gives
     * "0aff".
     */
    public static String toHexString(byte[] ba) {
        StringBuilder str = new StringBuilder();
        String sRet ="";
        for(byte b: ba) {
            str.replace(0,str.length() ,Integer.toHexString(b & 0xFF));
            if(str.length() == 1) str.insert(0, "0");
            sRet = sRet.concat(str.toString());
        }
        return sRet;
    }

    /**
     * Expects an even number of hex digits, each pair giving one byte: "0aff" gives {0x0A, (byte)
     * 0xFF}. An odd length throws on the last charAt.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    /**
     * Converts the HexString representation of a byte array to text
     */
    public static String fromHexString(String s){
        // Spaces are removed first, each pair becomes one char, and the result is trimmed: "48 69"
        // gives "Hi".
        String sFixed = s.replace(" ","");
        StringBuffer sb = new StringBuffer();
        int i = 0;

        while(i < sFixed.length()){
            char c = (char) Integer.parseInt(sFixed.substring(i, i+2), 16);
            sb.append(c);
            i = i + 2;
        }

        return sb.toString().trim();

    }

}
