package com.obraren.sc.io.enip.packets.cip;

import com.obraren.sc.io.enip.utils.ByteUtilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an item of the common packet format carried in the command specific data of an
 * Ethernet/IP SEND_RR_DATA packet: a type id, the length of the item data, and the item data.
 *
 */
public class EnipPacketSendRrDataItemEntry {
    /**
     * The type id of a null address item.
     */
    public static final short TYPE_ID_NULL_ADDRESS = 0x0000;

    /**
     * The type id of an unconnected data item, which carries a CIP message router request or
     * response.
     */
    public static final short TYPE_ID_UNCONNECTED_DATA = 0x00B2;

    /**
     * The type id of the item.
     */
    private final byte[] typeId;

    /**
     * The data of the item.
     */
    private final byte[] data;

    /**
     * Creates a new item of the common packet format.
     *
     * @param typeId The type id of the item.
     * @param data   The data of the item.
     */
    public EnipPacketSendRrDataItemEntry(short typeId, byte[] data) {
        // Set the item field values, the type id in wire order
        this.typeId = ByteUtilities.convertShortToBytesLittleEndian(typeId);
        this.data = data;
    }

    /**
     * Get the bytes that represent the item: type id, data length and data.
     *
     * @return The byte array that represents the item.
     * @throws IOException If an error occurs creating the byte array.
     */
    public byte[] getBytes() throws IOException {
        // Create output stream for the item
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(typeId.length + 2 + data.length);

        // Write the type id, the length of the data and the data
        byteArrayOutputStream.write(typeId);
        byteArrayOutputStream.write(ByteUtilities.convertShortToBytesLittleEndian((short) data.length));
        byteArrayOutputStream.write(data);

        // Convert the item to a byte array
        byte[] bytes = byteArrayOutputStream.toByteArray();
        byteArrayOutputStream.close();
        return bytes;
    }
}
