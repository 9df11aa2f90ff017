package com.obraren.sc.io.enip.packets;

import com.obraren.sc.io.enip.utils.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an Ethernet/IP packet.
 *
 */
public class EnipPacket {
    /**
     * The standard value for the options field in an Ethernet/IP packet.
     */
    public static final int STANDARD_OPTIONS_VALUE = 0;

    /**
     * The size of the Ethernet/IP header in bytes.
     */
    private static final int ETHERNET_IP_HEADER_SIZE = 24;

    /**
     * The command code for the packet.
     */
    private final byte[] command;

    /**
     * The length of the command specific data of the packet.
     */
    private final byte[] length;

    /**
     * The session handle for the packet.
     */
    private final byte[] sessionHandle;

    /**
     * The status for the packet.
     */
    private final byte[] status;

    /**
     * The sender context for the packet.
     */
    private final byte[] senderContext;

    /**
     * The options for the packet.
     */
    private final byte[] options;

    /**
     * The command specific data for the packet.
     */
    private final byte[] commandSpecificData;

    /**
     * Create a new Ethernet/IP packet.
     *
     * @param command             The command code for the packet.
     * @param sessionHandle       The session handle for the packet.
     * @param status              The status for the packet.
     * @param senderContext       The sender context for the packet.
     * @param options             The options for the packet.
     * @param commandSpecificData The command specific data for the packet.
     */
    public EnipPacket(EnipPacketCommand command, int sessionHandle, EnipPacketStatus status, long senderContext,
            int options, byte[] commandSpecificData) {
        // Calculate the length of the command specific data
        short length = (short) ((commandSpecificData != null) ? commandSpecificData.length : 0);

        // Set the packet field values
        this.command = ByteUtilities.reverseBytes(command.getBytes());
        // The length field counts only the command specific data, not the 24-byte header, and is 0
        // when that data is null. For example, 10 bytes of data gives a length of 10. The count is
        // cast to a short, so a payload of 40000 bytes becomes a negative value.
        this.length = ByteUtilities.convertShortToBytesLittleEndian(length);
        this.sessionHandle = ByteUtilities.convertIntToBytesLittleEndian(sessionHandle);
        // Status constants are held most significant byte first and reversed here, so the status
        // goes out low byte first like the rest of the header.
        this.status = ByteUtilities.reverseBytes(status.getBytes());
        this.senderContext = ByteUtilities.convertLongToBytesLittleEndian(senderContext);
        this.options = ByteUtilities.convertIntToBytesLittleEndian(options);
        // Kept by reference and may be null; getBytes then writes the header alone.
        this.commandSpecificData = commandSpecificData;
    }

    /**
     * Get the session handle for the packet.
     *
     * @return The session handle for the packet.
     */
    public int getSessionHandle() {
        return ByteUtilities.convertBytesToIntLittleEndian(sessionHandle);
    }

    /**
     * Get the sender context for the packet.
     *
     * @return The sender context for the packet.
     */
    public long getSenderContext() {
        return ByteUtilities.convertBytesToLongLittleEndian(senderContext);
    }

    /**
     * Get the command specific data for the packet.
     *
     * @return The command specific data for the packet.
     */
    public byte[] getCommandSpecificData() {
        // Returns the stored array itself. A packet parsed from bytes always has one, empty when
        // the input was exactly 24 bytes; a built packet may return null.
        return commandSpecificData;
    }

    /**
     * Create a new Ethernet/IP packet from a byte array.
     *
     * @param data The byte array to create the Ethernet/IP packet from.
     */
    public EnipPacket(byte[] data) {
        // Verify data is not null
        if (data == null) {
            throw new IllegalArgumentException("Data cannot be null.");
        }

        // Verify data length is at least 24 bytes
        if (data.length < ETHERNET_IP_HEADER_SIZE) {
            throw new IllegalArgumentException("Data must be at least 24 bytes.");
        }

        // Set header field values
        this.command = new byte[2];
        // Header layout is command 0-1, length 2-3, session handle 4-7, status 8-11, sender
        // context 12-19 and options 20-23. Bytes are kept in wire order, which the little-endian
        // getters expect.
        System.arraycopy(data, 0, command, 0, 2);
        this.length = new byte[2];
        System.arraycopy(data, 2, length, 0, 2);
        this.sessionHandle = new byte[4];
        System.arraycopy(data, 4, sessionHandle, 0, 4);
        this.status = new byte[4];
        System.arraycopy(data, 8, status, 0, 4);
        this.senderContext = new byte[8];
        System.arraycopy(data, 12, senderContext, 0, 8);
        this.options = new byte[4];
        System.arraycopy(data, 20, options, 0, 4);

        // Get command specific data from data array
        int commandSpecificDataLength = data.length - ETHERNET_IP_HEADER_SIZE;
        // The payload is every byte after the header; the header's length field is not consulted.
        this.commandSpecificData = new byte[commandSpecificDataLength];
        System.arraycopy(data, ETHERNET_IP_HEADER_SIZE, commandSpecificData, 0, commandSpecificDataLength);
    }

    /**
     * Get the bytes that represent the Ethernet/IP packet.
     *
     * @return The byte array that represents the Ethernet/IP packet.
     * @throws IOException If an error occurs creating the byte array.
     */
    public byte[] getBytes() throws IOException {
        // Create output stream for packet
        int outputStreamSize = ETHERNET_IP_HEADER_SIZE;
        if (commandSpecificData != null) {
            outputStreamSize += commandSpecificData.length;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(outputStreamSize);

        // Write packet to output stream
        byteArrayOutputStream.write(command);
        // Write order must match the offsets read by the byte array constructor.
        byteArrayOutputStream.write(length);
        byteArrayOutputStream.write(sessionHandle);
        byteArrayOutputStream.write(status);
        byteArrayOutputStream.write(senderContext);
        byteArrayOutputStream.write(options);
        if (commandSpecificData != null) {
            byteArrayOutputStream.write(commandSpecificData);
        }

        // Convert packet to byte array
        byte[] bytes = byteArrayOutputStream.toByteArray();
        // Closing a ByteArrayOutputStream has no effect; the bytes are already copied out.
        byteArrayOutputStream.close();
        return bytes;
    }
}
