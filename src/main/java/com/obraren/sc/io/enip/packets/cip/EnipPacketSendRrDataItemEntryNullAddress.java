package com.obraren.sc.io.enip.packets.cip;

/**
 * Represents the null address item of the common packet format, which addresses an unconnected
 * message and carries no data.
 *
 */
public class EnipPacketSendRrDataItemEntryNullAddress extends EnipPacketSendRrDataItemEntry {
    /**
     * Creates a new null address item.
     */
    public EnipPacketSendRrDataItemEntryNullAddress() {
        // The null address item has no data
        super(TYPE_ID_NULL_ADDRESS, new byte[0]);
    }
}
