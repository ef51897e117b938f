package utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The bytes of one message from a card reader, one char per byte as text. Reading past the end
 * gives 0 and a subset gives only the bytes that exist, so short input is not valid rather than
 * a throw.
 */
public class SerialMessage {
    private byte[] myBytes;

    /**
     * An empty message.
     */
    public SerialMessage(boolean bEmpty) {
        myBytes = new byte[0];
    }

    public SerialMessage(String sMessage) {
        myBytes = sMessage.getBytes(StandardCharsets.ISO_8859_1);
    }

    public SerialMessage(byte[] pBytes) {
        myBytes = pBytes.clone();
    }

    public SerialMessage(SerialMessage pMessage) {
        myBytes = pMessage.getBytes();
    }

    public byte getByte(int i) {
        return (i >= 0 && i < myBytes.length) ? myBytes[i] : 0;
    }

    public void setByte(int i, byte b) {
        if (i >= 0 && i < myBytes.length)
            myBytes[i] = b;
    }

    public void appendByte(byte b) {
        myBytes = Arrays.copyOf(myBytes, myBytes.length + 1);
        myBytes[myBytes.length - 1] = b;
    }

    public int length() {
        return myBytes.length;
    }

    public byte[] getBytes() {
        return myBytes.clone();
    }

    public byte[] getByteSubset(int start, int length) {
        int from = Math.min(Math.max(start, 0), myBytes.length);
        return Arrays.copyOfRange(myBytes, from, Math.max(from, Math.min(start + length, myBytes.length)));
    }

    /**
     * The positions of every byte equal to b, in order.
     */
    public Integer[] matches(byte b) {
        List<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < myBytes.length; i++) {
            if (myBytes[i] == b)
                positions.add(i);
        }
        return positions.toArray(new Integer[0]);
    }

    public int countChar(byte b) {
        return matches(b).length;
    }

    public void clearMessage() {
        myBytes = new byte[0];
    }

    public String toHexString() {
        return ePNStringUtils.toHexString(myBytes);
    }

    @Override
    public String toString() {
        return new String(myBytes, StandardCharsets.ISO_8859_1);
    }
}
