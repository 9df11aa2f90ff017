package com.obraren.sc.io.enip.packets;

/**
 * Status code for an Ethernet/IP packet.
 *
 */
public class EnipPacketStatus {
    /**
     * Success status.
     */
    private static final byte[] STATUS_SUCCESS = {0x00, 0x00, 0x00, 0x00};

    /**
     * Invalid command status.
     */
    private static final byte[] STATUS_INVALID_COMMAND = {0x00, 0x00, 0x00, 0x01};

    /**
     * Insufficient memory status.
     */
    private static final byte[] STATUS_INSUFFICIENT_MEMORY = {0x00, 0x00, 0x00, 0x02};

    /**
     * Incorrect data status.
     */
    private static final byte[] STATUS_INCORRECT_DATA = {0x00, 0x00, 0x00, 0x03};

    /**
     * Invalid session handle status.
     */
    private static final byte[] STATUS_INVALID_SESSION_HANDLE = {0x00, 0x00, 0x00, 0x64};

    /**
     * Invalid length status.
     */
    private static final byte[] STATUS_INVALID_LENGTH = {0x00, 0x00, 0x00, 0x65};

    /**
     * Unsupported encapsulation protocol status.
     */
    private static final byte[] STATUS_UNSUPPORTED_ENCAPSULATION_PROTOCOL = {0x00, 0x00, 0x00, 0x69};

    /**
     * Success status.
     */
    public static final EnipPacketStatus SUCCESS = new EnipPacketStatus(STATUS_SUCCESS);

    /**
     * Invalid command status.
     */
    public static final EnipPacketStatus INVALID_COMMAND = new EnipPacketStatus(STATUS_INVALID_COMMAND);

    /**
     * Insufficient memory status.
     */
    public static final EnipPacketStatus INSUFFICIENT_MEMORY = new EnipPacketStatus(STATUS_INSUFFICIENT_MEMORY);

    /**
     * Incorrect data status.
     */
    public static final EnipPacketStatus INCORRECT_DATA = new EnipPacketStatus(STATUS_INCORRECT_DATA);

    /**
     * Invalid session handle status.
     */
    public static final EnipPacketStatus INVALID_SESSION_HANDLE = new EnipPacketStatus(STATUS_INVALID_SESSION_HANDLE);

    /**
     * Invalid length status.
     */
    public static final EnipPacketStatus INVALID_LENGTH = new EnipPacketStatus(STATUS_INVALID_LENGTH);

    /**
     * Unsupported encapsulation protocol status.
     */
    public static final EnipPacketStatus UNSUPPORTED_ENCAPSULATION_PROTOCOL = new EnipPacketStatus(
            STATUS_UNSUPPORTED_ENCAPSULATION_PROTOCOL);

    /**
     * The status bytes.
     */
    private final byte[] status;

    /**
     * Create a new Ethernet/IP packet status object with the provided status bytes.
     *
     * @param status The status bytes.
     */
    private EnipPacketStatus(byte[] status) {
        // The constructor is private, so the constants above are the only instances; the array is
        // stored as given, without a copy.
        this.status = status;
    }

    /**
     * Get the status bytes.
     *
     * @return The status bytes.
     */
    public byte[] getBytes() {
        // Returns the shared constant array, so writing into it would change that status for every
        // later packet that uses it. Bytes are held most significant first, and EnipPacket
        // reverses them. For example, INVALID_SESSION_HANDLE {0x00, 0x00, 0x00, 0x64} is sent as
        // 0x64 0x00 0x00 0x00.
        return status;
    }
}
