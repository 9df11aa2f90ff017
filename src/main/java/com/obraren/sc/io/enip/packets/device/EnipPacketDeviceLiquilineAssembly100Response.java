package com.obraren.sc.io.enip.packets.device;

import com.obraren.sc.io.enip.utils.ByteUtilities;

/**
 * Represents the data of a LiquiLine analyser's input assembly 100, read with a get attribute
 * single request on class 4, instance 0x64, attribute 3: sixteen analog inputs (value, status,
 * unit), eight digital inputs (value, status) and the NE 107 diagnostic fields. All fields are
 * little-endian.
 *
 */
public class EnipPacketDeviceLiquilineAssembly100Response {
    /**
     * The size of the assembly data in bytes.
     */
    private static final int ASSEMBLY_SIZE = 148;

    /**
     * The size of an analog input's fields in bytes: value REAL, status USINT, reserved, unit UINT.
     */
    private static final int AI_SIZE = 8;

    /**
     * The offset of the status within an analog input's fields.
     */
    private static final int AI_STATUS_OFFSET = 4;

    /**
     * The offset of the unit code within an analog input's fields.
     */
    private static final int AI_UNIT_OFFSET = 6;

    /**
     * The offset of the first digital input.
     */
    private static final int DI_OFFSET = 128;

    /**
     * The size of a digital input's fields in bytes: value USINT, status USINT.
     */
    private static final int DI_SIZE = 2;

    /**
     * The offset of the diagnose code.
     */
    private static final int DIAGNOSE_CODE_OFFSET = 144;

    /**
     * The offset of the status signal.
     */
    private static final int STATUS_SIGNAL_OFFSET = 146;

    /**
     * The offset of the channel the diagnose message belongs to.
     */
    private static final int CHANNEL_OFFSET = 147;

    /**
     * The status signal bits, in the NE 107 priority order: Failure, Function check, Out of
     * specification, Maintenance required.
     */
    private static final int[] STATUS_SIGNAL_BITS = {0x01, 0x02, 0x08, 0x04};

    /**
     * The names of the status signal bits, in the order of {@link #STATUS_SIGNAL_BITS}.
     */
    private static final String[] STATUS_SIGNAL_NAMES = {"Failure (F)", "Function check (C)",
            "Out of specification (S)", "Maintenance required (M)"};

    /**
     * The letters of the status signal bits, in the order of {@link #STATUS_SIGNAL_BITS}.
     */
    private static final String[] STATUS_SIGNAL_LETTERS = {"F", "C", "S", "M"};

    /**
     * The text for no diagnostic and no status signal bit.
     */
    private static final String STATUS_OK = "OK";

    /**
     * The assembly data, in wire order.
     */
    private final byte[] data;

    /**
     * Creates a LiquiLine assembly 100 response from the response data.
     *
     * @param data The response data of the get attribute single request.
     */
    public EnipPacketDeviceLiquilineAssembly100Response(byte[] data) {
        // Verify the data holds the whole assembly
        if (data.length < ASSEMBLY_SIZE) {
            throw new IllegalArgumentException("LiquiLine assembly 100 data must be at least " + ASSEMBLY_SIZE
                    + " bytes, got " + data.length + ".");
        }
        this.data = data;
    }

    /**
     * Gets the value of an analog input.
     *
     * @param index The 0-based index of the analog input.
     * @return The analog input value.
     */
    public float getAiValue(int index) {
        return readReal(data, AI_SIZE * index);
    }

    /**
     * Gets the status of an analog input; 0x80 and above is good.
     *
     * @param index The 0-based index of the analog input.
     * @return The analog input status.
     */
    public short getAiStatus(int index) {
        return readUsint(data, AI_SIZE * index + AI_STATUS_OFFSET);
    }

    /**
     * Gets the unit code of an analog input.
     *
     * @param index The 0-based index of the analog input.
     * @return The analog input unit code.
     */
    public int getAiUnit(int index) {
        return readUint(data, AI_SIZE * index + AI_UNIT_OFFSET);
    }

    /**
     * Gets the value of a digital input.
     *
     * @param index The 0-based index of the digital input.
     * @return The digital input value.
     */
    public short getDiValue(int index) {
        return readUsint(data, DI_OFFSET + DI_SIZE * index);
    }

    /**
     * Gets the status of a digital input; 0x80 and above is good.
     *
     * @param index The 0-based index of the digital input.
     * @return The digital input status.
     */
    public short getDiStatus(int index) {
        return readUsint(data, DI_OFFSET + DI_SIZE * index + 1);
    }

    /**
     * Gets the diagnose code, 0 when there is no diagnostic.
     *
     * @return The diagnose code.
     */
    public int getDiagnoseCode() {
        return readUint(data, DIAGNOSE_CODE_OFFSET);
    }

    /**
     * Gets the status signal bits: 0x01 Failure, 0x02 Function check, 0x04 Maintenance required,
     * 0x08 Out of specification.
     *
     * @return The status signal bits.
     */
    public short getStatusSignal() {
        return readUsint(data, STATUS_SIGNAL_OFFSET);
    }

    /**
     * Gets the channel the diagnose message belongs to.
     *
     * @return The channel.
     */
    public short getChannel() {
        return readUsint(data, CHANNEL_OFFSET);
    }

    /**
     * Gets the name of the status signal bit with the highest priority, or "OK" if none is set.
     *
     * @return The status signal name.
     */
    public String getStatusSignalString() {
        // Find the status signal bit with the highest priority
        int statusSignalIndex = getStatusSignalIndex(getStatusSignal());
        return statusSignalIndex < 0 ? STATUS_OK : STATUS_SIGNAL_NAMES[statusSignalIndex];
    }

    /**
     * Gets the diagnose code as text, such as "F061", or "OK" if there is no diagnostic.
     *
     * @return The diagnose code text.
     */
    public String getDiagnoseCodeString() {
        return getDiagnosticString(getDiagnoseCode(), getStatusSignal());
    }

    /**
     * Gets a diagnostic as text: "OK" for diagnostic number 0, else the letter of the status
     * signal bit with the highest priority followed by the number in three digits.
     *
     * @param diagnosticNumber The diagnostic number.
     * @param statusSignal     The status signal bits.
     * @return The diagnostic text.
     */
    static String getDiagnosticString(int diagnosticNumber, short statusSignal) {
        // No diagnostic is OK
        if (diagnosticNumber == 0) {
            return STATUS_OK;
        }

        // Pad the number to three digits
        String digits = String.valueOf(diagnosticNumber);
        while (digits.length() < 3) {
            digits = "0" + digits;
        }

        // Put the letter of the status signal in front, none when no bit is set
        int statusSignalIndex = getStatusSignalIndex(statusSignal);
        return (statusSignalIndex < 0 ? "" : STATUS_SIGNAL_LETTERS[statusSignalIndex]) + digits;
    }

    /**
     * Gets the index of the status signal bit with the highest priority.
     *
     * @param statusSignal The status signal bits.
     * @return The index in {@link #STATUS_SIGNAL_BITS}, or -1 if no bit is set.
     */
    private static int getStatusSignalIndex(short statusSignal) {
        // Check the bits in priority order
        for (int x = 0; x < STATUS_SIGNAL_BITS.length; x++) {
            if ((statusSignal & STATUS_SIGNAL_BITS[x]) != 0) {
                return x;
            }
        }
        return -1;
    }

    /**
     * Reads a little-endian REAL (IEEE 754 float) from the data.
     *
     * @param data   The data to read from.
     * @param offset The offset of the field.
     * @return The float value.
     */
    static float readReal(byte[] data, int offset) {
        // Copy the four bytes and convert them through their integer bits
        byte[] field = new byte[4];
        System.arraycopy(data, offset, field, 0, 4);
        return Float.intBitsToFloat(ByteUtilities.convertBytesToIntLittleEndian(field));
    }

    /**
     * Reads a little-endian UINT from the data.
     *
     * @param data   The data to read from.
     * @param offset The offset of the field.
     * @return The unsigned value.
     */
    static int readUint(byte[] data, int offset) {
        // Copy the two bytes and convert them without sign
        byte[] field = new byte[2];
        System.arraycopy(data, offset, field, 0, 2);
        return ByteUtilities.convertBytesToShortLittleEndian(field) & 0xFFFF;
    }

    /**
     * Reads a USINT from the data.
     *
     * @param data   The data to read from.
     * @param offset The offset of the field.
     * @return The unsigned value.
     */
    static short readUsint(byte[] data, int offset) {
        return (short) (data[offset] & 0xFF);
    }
}
