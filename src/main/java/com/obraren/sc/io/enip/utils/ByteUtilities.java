package com.obraren.sc.io.enip.utils;

/**
 * {@link ByteUtilities} contains helper methods for
 * manipulation and conversion of bytes.
 *
 */
public class ByteUtilities {

    /**
     * Returns a new byte array, which contains the bytes of the
     * original byte array, having all items reversed in position.
     * Useful for endianness reversal.
     *
     * @param originalBytes  the original bytes to reverse.
     *
     * @return  an array of the reversed byte values, the same size
     *          as {@code originalBytes}.
     */
    public static byte[] reverseBytes(byte[] originalBytes) {
        // A new array of equal length is returned, and the input is left unchanged. For example,
        // {1, 2, 3} gives {3, 2, 1}, and an empty array gives an empty array.
        byte[] reversedBytes = new byte[originalBytes.length];
        for (int i = 0; i < originalBytes.length; i++) {
            // Copy in reverse order
            reversedBytes[i] = originalBytes[originalBytes.length - 1 - i];
        }
        return reversedBytes;
    }

    /**
     * Returns a new byte array, which contains all of the bytes of the
     * original byte array, with the add bytes array inserted at a position.
     *
     * @param originalBytes  the original bytes.
     * @param addBytes  the bytes to add.
     * @param addBytesIndex  the index to add {@code addBytes} to.
     *
     * @return  an array of the combined values.
     */
    public static byte[] mergeBytes(byte[] originalBytes, byte[] addBytes, int addBytesIndex) {
        // An index above originalBytes.length passes this check, but arraycopy then throws
        // ArrayIndexOutOfBoundsException. Valid indexes are 0 to originalBytes.length.
        if (addBytesIndex < 0) {
            throw new IllegalArgumentException("addBytesIndex cannot be negative.");
        }

        // Create a byte array of appropriate size
        byte[] mergedBytes = new byte[originalBytes.length + addBytes.length];

        // Copy over the existing data, taking into account the addition
        for (int i = 0; i < originalBytes.length; i++) {
            // Bytes before the index keep their position, and the rest shift right by
            // addBytes.length. For example, {A, B, C} with {X, Y} at index 1 places A at 0, B at 3
            // and C at 4.
            int mergedBytesIndex = (i < addBytesIndex) ? i : (i + addBytes.length);
            mergedBytes[mergedBytesIndex] = originalBytes[i];
        }

        // Finally, add the new bytes
        System.arraycopy(addBytes, 0, mergedBytes, addBytesIndex, addBytes.length);

        // Continuing the example, X and Y fill slots 1 and 2, giving {A, X, Y, B, C}. An index
        // equal to originalBytes.length appends.
        return mergedBytes;
    }

    /**
     * Most significant byte first. For example, 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
     */
    public static byte[] convertIntToBytesBigEndian(int value) {
        // Construct the byte array
        byte[] valueBytes = new byte[4];
        valueBytes[0] = (byte) ((value >> 24) & 0xFF);
        valueBytes[1] = (byte) ((value >> 16) & 0xFF);
        valueBytes[2] = (byte) ((value >> 8) & 0xFF);
        valueBytes[3] = (byte) (value & 0xFF);
        return valueBytes;
    }

    /**
     * Least significant byte first. For example, 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    public static byte[] convertIntToBytesLittleEndian(int value) {
        // Construct the byte array
        byte[] valueBytes = new byte[4];
        valueBytes[0] = (byte) (value & 0xFF);
        valueBytes[1] = (byte) ((value >> 8) & 0xFF);
        valueBytes[2] = (byte) ((value >> 16) & 0xFF);
        valueBytes[3] = (byte) ((value >> 24) & 0xFF);
        return valueBytes;
    }

    /**
     * Inverse of convertIntToBytesBigEndian. The mask on each byte stops sign extension, which
     * would otherwise turn 0x80 into 0xFFFFFF80 and corrupt the higher bytes.
     */
    public static int convertBytesToIntBigEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 4;
        // Only arrays of exactly 4 bytes are accepted. Any other length, including 0, throws
        // IllegalArgumentException.
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to int. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to an integer
        return ((value[0] & 0xFF) << 24) | ((value[1] & 0xFF) << 16) | ((value[2] & 0xFF) << 8) | (value[3] & 0xFF);
    }

    /**
     * Inverse of convertIntToBytesLittleEndian. value[0] is the least significant byte.
     */
    public static int convertBytesToIntLittleEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 4;
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to int. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to an integer
        return ((value[3] & 0xFF) << 24) | ((value[2] & 0xFF) << 16) | ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
    }

    /**
     * For example, 0x1234 gives {0x12, 0x34}. The arithmetic shift still yields the correct high
     * byte for negative values.
     */
    public static byte[] convertShortToBytesBigEndian(short value) {
        // Construct the byte array
        byte[] valueBytes = new byte[2];
        valueBytes[0] = (byte) ((value >> 8) & 0xFF);
        valueBytes[1] = (byte) (value & 0xFF);
        return valueBytes;
    }

    /**
     * For example, 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] convertShortToBytesLittleEndian(short value) {
        // Construct the byte array
        byte[] valueBytes = new byte[2];
        valueBytes[0] = (byte) (value & 0xFF);
        valueBytes[1] = (byte) ((value >> 8) & 0xFF);
        return valueBytes;
    }

    /**
     * The final cast keeps the sign. For example, {0xFF, 0xFE} gives -2, and any other length
     * throws IllegalArgumentException.
     */
    public static short convertBytesToShortBigEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 2;
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to short. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to a short
        return (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
    }

    /**
     * value[0] is the low byte. For example, {0xFE, 0xFF} gives -2.
     */
    public static short convertBytesToShortLittleEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 2;
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to short. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to a short
        return (short) (((value[1] & 0xFF) << 8) | (value[0] & 0xFF));
    }

    /**
     * Eight bytes, most significant first. For example, 1L gives seven zero bytes followed by
     * 0x01.
     */
    public static byte[] convertLongToBytesBigEndian(long value) {
        // Construct the byte array
        byte[] valueBytes = new byte[8];
        valueBytes[0] = (byte) ((value >> 56) & 0xFF);
        valueBytes[1] = (byte) ((value >> 48) & 0xFF);
        valueBytes[2] = (byte) ((value >> 40) & 0xFF);
        valueBytes[3] = (byte) ((value >> 32) & 0xFF);
        valueBytes[4] = (byte) ((value >> 24) & 0xFF);
        valueBytes[5] = (byte) ((value >> 16) & 0xFF);
        valueBytes[6] = (byte) ((value >> 8) & 0xFF);
        valueBytes[7] = (byte) (value & 0xFF);
        return valueBytes;
    }

    /**
     * Eight bytes, least significant first. For example, 1L gives 0x01 followed by seven zero
     * bytes.
     */
    public static byte[] convertLongToBytesLittleEndian(long value) {
        // Construct the byte array
        byte[] valueBytes = new byte[8];
        valueBytes[0] = (byte) (value & 0xFF);
        valueBytes[1] = (byte) ((value >> 8) & 0xFF);
        valueBytes[2] = (byte) ((value >> 16) & 0xFF);
        valueBytes[3] = (byte) ((value >> 24) & 0xFF);
        valueBytes[4] = (byte) ((value >> 32) & 0xFF);
        valueBytes[5] = (byte) ((value >> 40) & 0xFF);
        valueBytes[6] = (byte) ((value >> 48) & 0xFF);
        valueBytes[7] = (byte) ((value >> 56) & 0xFF);
        return valueBytes;
    }

    /**
     * Each byte is widened to long before shifting. An int shift by 56 uses only the low five bits
     * of the count (56 & 31 = 24), so the bytes would land in the wrong place.
     */
    public static long convertBytesToLongBigEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 8;
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to long. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to a long
        return (((long) (value[0] & 0xFF)) << 56) | (((long) (value[1] & 0xFF)) << 48) | (((long) (value[2] & 0xFF)) << 40) | (((long) (value[3] & 0xFF)) << 32) | (((long) (value[4] & 0xFF)) << 24) | (((long) (value[5] & 0xFF)) << 16) | (((long) (value[6] & 0xFF)) << 8) | (((long) (value[7] & 0xFF)));
    }

    /**
     * Mirror of convertBytesToLongBigEndian with value[0] as the least significant byte. Exactly 8
     * bytes are required.
     */
    public static long convertBytesToLongLittleEndian(byte[] value) {
        // Check that the length of the value is sane
        int expectedLength = 8;
        if (value.length != expectedLength) {
            throw new IllegalArgumentException("Cannot convert byte array to long. Array length is " + value.length + ". Expected: " + expectedLength);
        }

        // Convert to a long
        return (((long) (value[7] & 0xFF)) << 56) | (((long) (value[6] & 0xFF)) << 48) | (((long) (value[5] & 0xFF)) << 40) | (((long) (value[4] & 0xFF)) << 32) | (((long) (value[3] & 0xFF)) << 24) | (((long) (value[2] & 0xFF)) << 16) | (((long) (value[1] & 0xFF)) << 8) | (((long) (value[0] & 0xFF)));
    }

    /**
     * Each byte becomes two uppercase hex digits followed by a space. For example, {0x0A, 0xFF}
     * gives "0A FF ".
     */
    public static String getHexFromBytes(byte[] bytes, int off, int len) {
        // Build a StringBuffer object
        StringBuffer sb = new StringBuffer(len);

        for(int x = off; x < off + len; x++) {
            // The mask makes negative bytes print as 80 to FF instead of ffffff80 to ffffffff.
            String temp = Integer.toHexString(bytes[x] & 0xFF);
            // Values below 0x10 give a single digit and are zero-padded to keep every byte two
            // characters wide.
            if (temp.length() == 1) {
                // Have 1 too few characters: add zero to beginning
                temp = "0" + temp;
            }
            // Append the temp string to the buffer
            sb.append(temp.toUpperCase()).append(" ");
        }
        // Return the String version of the StringBuffer object
        return sb.toString();
    }

}
