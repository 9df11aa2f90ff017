package com.obraren.sc.io.enip.packets.cip;

import com.obraren.sc.io.enip.utils.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents the command specific data of an Ethernet/IP SEND_RR_DATA packet: the interface
 * handle, the timeout and the items of the common packet format.
 *
 */
public class EnipPacketSendRrData {
    /**
     * The size of the interface handle, timeout and item count fields in bytes.
     */
    private static final int SEND_RR_DATA_HEADER_SIZE = 8;

    /**
     * The size of the type id and length fields of an item in bytes.
     */
    private static final int ITEM_HEADER_SIZE = 4;

    /**
     * The bit set in the service code of a CIP reply.
     */
    private static final int REPLY_SERVICE_BIT = 0x80;

    /**
     * The interface handle for the packet.
     */
    private final byte[] interfaceHandle;

    /**
     * The timeout for the packet.
     */
    private final byte[] timeout;

    /**
     * The items of the common packet format.
     */
    private final EnipPacketSendRrDataItemEntry[] items;

    /**
     * Creates the command specific data of a SEND_RR_DATA packet.
     *
     * @param interfaceHandle The interface handle (0 for CIP).
     * @param timeout         The timeout for the packet.
     * @param items           The items of the common packet format.
     */
    public EnipPacketSendRrData(int interfaceHandle, short timeout, EnipPacketSendRrDataItemEntry[] items) {
        // Set the field values in wire order
        this.interfaceHandle = ByteUtilities.convertIntToBytesLittleEndian(interfaceHandle);
        this.timeout = ByteUtilities.convertShortToBytesLittleEndian(timeout);
        this.items = items;
    }

    /**
     * Parses the command specific data of a SEND_RR_DATA packet.
     *
     * @param data The command specific data to parse.
     */
    public EnipPacketSendRrData(byte[] data) {
        // Verify data holds the interface handle, timeout and item count
        if (data == null || data.length < SEND_RR_DATA_HEADER_SIZE) {
            throw new IllegalArgumentException("Data must be at least " + SEND_RR_DATA_HEADER_SIZE + " bytes.");
        }

        // Set the interface handle and timeout field values
        this.interfaceHandle = new byte[4];
        System.arraycopy(data, 0, interfaceHandle, 0, 4);
        this.timeout = new byte[2];
        System.arraycopy(data, 4, timeout, 0, 2);

        // Get the item count
        byte[] itemCount = new byte[2];
        System.arraycopy(data, 6, itemCount, 0, 2);
        this.items = new EnipPacketSendRrDataItemEntry[ByteUtilities.convertBytesToShortLittleEndian(itemCount) & 0xFFFF];

        // Parse each item: type id, length, then its data
        int offset = SEND_RR_DATA_HEADER_SIZE;
        byte[] itemField = new byte[2];
        for (int x = 0; x < items.length; x++) {
            // Get the type id and the data length of the item
            System.arraycopy(data, offset, itemField, 0, 2);
            short typeId = ByteUtilities.convertBytesToShortLittleEndian(itemField);
            System.arraycopy(data, offset + 2, itemField, 0, 2);
            byte[] itemData = new byte[ByteUtilities.convertBytesToShortLittleEndian(itemField) & 0xFFFF];
            System.arraycopy(data, offset + ITEM_HEADER_SIZE, itemData, 0, itemData.length);
            offset += ITEM_HEADER_SIZE + itemData.length;

            // Create the item class that matches the type id and content
            if (typeId == EnipPacketSendRrDataItemEntry.TYPE_ID_NULL_ADDRESS) {
                items[x] = new EnipPacketSendRrDataItemEntryNullAddress();
            } else if (typeId == EnipPacketSendRrDataItemEntry.TYPE_ID_UNCONNECTED_DATA && itemData.length > 0
                    && (itemData[0] & REPLY_SERVICE_BIT) != 0) {
                items[x] = new EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse(itemData);
            } else {
                items[x] = new EnipPacketSendRrDataItemEntry(typeId, itemData);
            }
        }
    }

    /**
     * Get the items of the common packet format.
     *
     * @return The items of the common packet format.
     */
    public EnipPacketSendRrDataItemEntry[] getItems() {
        return items;
    }

    /**
     * Get the bytes that represent the command specific data of the SEND_RR_DATA packet.
     *
     * @return The byte array that represents the command specific data.
     * @throws IOException If an error occurs creating the byte array.
     */
    public byte[] getBytes() throws IOException {
        // Create output stream for the command specific data
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // Write the interface handle, timeout and item count
        byteArrayOutputStream.write(interfaceHandle);
        byteArrayOutputStream.write(timeout);
        byteArrayOutputStream.write(ByteUtilities.convertShortToBytesLittleEndian((short) items.length));

        // Write each item
        for (int x = 0; x < items.length; x++) {
            byteArrayOutputStream.write(items[x].getBytes());
        }

        // Convert the command specific data to a byte array
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return bytes;
    }
}
