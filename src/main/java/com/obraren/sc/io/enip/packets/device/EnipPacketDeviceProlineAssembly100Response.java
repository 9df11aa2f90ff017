package com.obraren.sc.io.enip.packets.device;

/**
 * Represents the data of a Proline flow meter's input assembly 100, read with a get attribute
 * single request on class 4, instance 0x64, attribute 3: the current diagnosis and the measured
 * values. All fields are little-endian.
 *
 */
public class EnipPacketDeviceProlineAssembly100Response {
    /**
     * The size of the assembly data in bytes.
     */
    private static final int ASSEMBLY_SIZE = 40;

    /**
     * The offset of the current diagnosis's diagnostic number.
     */
    private static final int ACTUAL_DIAGNOSTIC_OFFSET = 0;

    /**
     * The offset of the current diagnosis's status signal, coded as the LiquiLine's.
     */
    private static final int STATUS_SIGNAL_OFFSET = 2;

    /**
     * The offset of the first REAL field.
     */
    private static final int REAL_FIELDS_OFFSET = 4;

    /**
     * The register of the diagnostic number.
     */
    private static final String ACTUAL_DIAGNOSTIC_REGISTER = "ActualDiagnostic";

    /**
     * The register of the diagnostic text.
     */
    private static final String ACTUAL_DIAGNOSTIC_STRING_REGISTER = "ActualDiagnosticString";

    /**
     * The registers of the REAL fields, in the order they follow each other in the data.
     */
    private static final String[] REAL_FIELD_REGISTERS = {"MassFlow", "VolumeFlow", "CorrectedVolumeFlow",
            "Temperature", "Density", "ReferenceDensity", "Totalizer1", "Totalizer2", "Totalizer3"};

    /**
     * The assembly data, in wire order.
     */
    private final byte[] data;

    /**
     * Creates a Proline assembly 100 response from the response data.
     *
     * @param data The response data of the get attribute single request.
     */
    public EnipPacketDeviceProlineAssembly100Response(byte[] data) {
        // Verify the data holds the whole assembly
        if (data.length < ASSEMBLY_SIZE) {
            throw new IllegalArgumentException("Proline assembly 100 data must be at least " + ASSEMBLY_SIZE
                    + " bytes, got " + data.length + ".");
        }
        this.data = data;
    }

    /**
     * Gets the value of a register as a float.
     *
     * @param register The register name.
     * @return The register value.
     * @throws IllegalArgumentException If the register is unknown.
     */
    public float getFieldForRegister(String register) {
        // The diagnostic number is the only integer field
        if (ACTUAL_DIAGNOSTIC_REGISTER.equals(register)) {
            return EnipPacketDeviceLiquilineAssembly100Response.readUint(data, ACTUAL_DIAGNOSTIC_OFFSET);
        }

        // Find the REAL field of the register
        for (int x = 0; x < REAL_FIELD_REGISTERS.length; x++) {
            if (REAL_FIELD_REGISTERS[x].equals(register)) {
                return EnipPacketDeviceLiquilineAssembly100Response.readReal(data, REAL_FIELDS_OFFSET + 4 * x);
            }
        }
        throw new IllegalArgumentException("Unknown Proline register: " + register);
    }

    /**
     * Gets the value of a register as text, for the registers that have one.
     *
     * @param register The register name.
     * @return The register text, or {@code null} if the register has no text value.
     */
    public String getFieldStringValueForRegister(String register) {
        // Only the diagnostic has a text value
        if (ACTUAL_DIAGNOSTIC_STRING_REGISTER.equals(register)) {
            return getActualDiagnosticsString();
        }
        return null;
    }

    /**
     * Gets the current diagnosis as text, such as "F882", or "OK" if there is no diagnostic.
     *
     * @return The diagnostic text.
     */
    public String getActualDiagnosticsString() {
        return EnipPacketDeviceLiquilineAssembly100Response.getDiagnosticString(
                EnipPacketDeviceLiquilineAssembly100Response.readUint(data, ACTUAL_DIAGNOSTIC_OFFSET),
                EnipPacketDeviceLiquilineAssembly100Response.readUsint(data, STATUS_SIGNAL_OFFSET));
    }
}
