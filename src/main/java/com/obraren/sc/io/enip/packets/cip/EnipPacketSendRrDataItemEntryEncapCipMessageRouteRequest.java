package com.obraren.sc.io.enip.packets.cip;

/**
 * Represents an unconnected data item of the common packet format that carries a CIP message
 * router request for a service on a class, instance and attribute.
 *
 */
public class EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest extends EnipPacketSendRrDataItemEntry {
    /**
     * The size of the request path in 16-bit words: class, instance and attribute segments.
     */
    private static final byte REQUEST_PATH_SIZE_WORDS = 3;

    /**
     * The logical segment type for an 8-bit class id.
     */
    private static final byte PATH_SEGMENT_CLASS = 0x20;

    /**
     * The logical segment type for an 8-bit instance id.
     */
    private static final byte PATH_SEGMENT_INSTANCE = 0x24;

    /**
     * The logical segment type for an 8-bit attribute id.
     */
    private static final byte PATH_SEGMENT_ATTRIBUTE = 0x30;

    /**
     * Creates a new CIP message router request item.
     *
     * @param service   The CIP service code.
     * @param cipClass  The CIP class id.
     * @param instance  The CIP instance id.
     * @param attribute The CIP attribute id.
     */
    public EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest(byte service, byte cipClass, byte instance,
            byte attribute) {
        // The request is the service, the path size and the class, instance and attribute segments
        super(TYPE_ID_UNCONNECTED_DATA, new byte[] {service, REQUEST_PATH_SIZE_WORDS, PATH_SEGMENT_CLASS, cipClass,
                PATH_SEGMENT_INSTANCE, instance, PATH_SEGMENT_ATTRIBUTE, attribute});
    }
}
