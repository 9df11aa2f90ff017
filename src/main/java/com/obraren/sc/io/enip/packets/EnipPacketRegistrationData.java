package com.obraren.sc.io.enip.packets;

import com.obraren.sc.io.enip.utils.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents the registration data for an Ethernet/IP packet.
 *
 */
public class EnipPacketRegistrationData {
    /**
     * The version of the Ethernet/IP protocol.
     */
    private final byte[] protocolVersion;

    /**
     * The option flags for the Ethernet/IP protocol.
     */
    private final byte[] optionFlags;

    /**
     * Creates a new Ethernet/IP packet registration data object.
     *
     * @param protocolVersion The version of the Ethernet/IP protocol.
     * @param optionFlags     The option flags for the Ethernet/IP protocol.
     */
    public EnipPacketRegistrationData(short protocolVersion, short optionFlags) {
        // Set the protocol version and option flags
        this.protocolVersion = ByteUtilities.convertShortToBytesLittleEndian(protocolVersion);
        // Both fields are two bytes little-endian, giving four bytes of data; a protocol version
        // of 1 becomes 0x01 0x00.
        this.optionFlags = ByteUtilities.convertShortToBytesLittleEndian(optionFlags);
    }

    /**
     * Gets the Ethernet/IP packet registration data as a byte array.
     *
     * @return The Ethernet/IP packet registration data as a byte array.
     * @throws IOException If an error occurs while writing the data to
     *                     the byte array.
     */
    public byte[] getBytes() throws IOException {
        // Calculate the size of the output stream
        int outputStreamSize = protocolVersion.length + optionFlags.length;
        // Always 4, since each field is a fixed two bytes.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(outputStreamSize);

        // Write the data to the output stream
        outputStream.write(protocolVersion);
        // The protocol version must precede the option flags.
        outputStream.write(optionFlags);

        // Get the byte array and close the stream
        byte[] outputBytes = outputStream.toByteArray();
        // Closing has no effect on a ByteArrayOutputStream.
        outputStream.close();
        return outputBytes;
    }
}
