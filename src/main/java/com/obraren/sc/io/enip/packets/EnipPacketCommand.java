package com.obraren.sc.io.enip.packets;

/**
 * Command for an Ethernet/IP packet.
 *
 */
public class EnipPacketCommand {
    /**
     * No operation command (NOP).
     */
    private static final byte[] COMMAND_NOP = {0x00, 0x00};

    /**
     * List services command.
     */
    private static final byte[] COMMAND_LIST_SERVICES = {0x00, 0x04};

    /**
     * List identity command.
     */
    private static final byte[] COMMAND_LIST_IDENTITY = {0x00, 0x63};

    /**
     * List interfaces command.
     */
    private static final byte[] COMMAND_LIST_INTERFACES = {0x00, 0x64};

    /**
     * Register session command.
     */
    private static final byte[] COMMAND_REGISTER_SESSION = {0x00, 0x65};

    /**
     * Unregister session command.
     */
    private static final byte[] COMMAND_UNREGISTER_SESSION = {0x00, 0x66};

    /**
     * Send request/reply data command.
     */
    private static final byte[] COMMAND_SEND_RR_DATA = {0x00, 0x6F};

    /**
     * Send unit data command.
     */
    private static final byte[] COMMAND_SEND_UNIT_DATA = {0x00, 0x70};

    /**
     * Indicate status command.
     */
    private static final byte[] COMMAND_INDICATE_STATUS = {0x00, 0x72};

    /**
     * Cancel command.
     */
    private static final byte[] COMMAND_CANCEL = {0x00, 0x73};

    /**
     * No operation command (NOP).
     */
    public static final EnipPacketCommand NOP = new EnipPacketCommand(COMMAND_NOP);

    /**
     * List services command.
     */
    public static final EnipPacketCommand LIST_SERVICES = new EnipPacketCommand(COMMAND_LIST_SERVICES);

    /**
     * List identity command.
     */
    public static final EnipPacketCommand LIST_IDENTITY = new EnipPacketCommand(COMMAND_LIST_IDENTITY);

    /**
     * List interfaces command.
     */
    public static final EnipPacketCommand LIST_INTERFACES = new EnipPacketCommand(COMMAND_LIST_INTERFACES);

    /**
     * Register session command.
     */
    public static final EnipPacketCommand REGISTER_SESSION = new EnipPacketCommand(COMMAND_REGISTER_SESSION);

    /**
     * Unregister session command.
     */
    public static final EnipPacketCommand UNREGISTER_SESSION = new EnipPacketCommand(COMMAND_UNREGISTER_SESSION);

    /**
     * Send request/reply data command.
     */
    public static final EnipPacketCommand SEND_RR_DATA = new EnipPacketCommand(COMMAND_SEND_RR_DATA);

    /**
     * Send unit data command.
     */
    public static final EnipPacketCommand SEND_UNIT_DATA = new EnipPacketCommand(COMMAND_SEND_UNIT_DATA);

    /**
     * Indicate status command.
     */
    public static final EnipPacketCommand INDICATE_STATUS = new EnipPacketCommand(COMMAND_INDICATE_STATUS);

    /**
     * Cancel command.
     */
    public static final EnipPacketCommand CANCEL = new EnipPacketCommand(COMMAND_CANCEL);

    /**
     * The command bytes.
     */
    private final byte[] command;

    /**
     * Create a new command packet object with the provided command bytes.
     *
     * @param command The command bytes.
     */
    private EnipPacketCommand(byte[] command) {
        // The constructor is private, so the constants above are the only instances. The array is
        // stored as given, without a copy.
        this.command = command;
    }

    /**
     * Get the command bytes.
     *
     * @return The command bytes.
     */
    public byte[] getBytes() {
        // Returns the shared constant array, so writing into it would change the command for every
        // later packet that uses it. Bytes are held most significant first, and EnipPacket
        // reverses them before sending. For example, REGISTER_SESSION {0x00, 0x65} goes on the
        // wire as 0x65 0x00.
        return command;
    }
}
