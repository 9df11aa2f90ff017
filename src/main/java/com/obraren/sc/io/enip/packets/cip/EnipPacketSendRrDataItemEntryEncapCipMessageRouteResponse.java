package com.obraren.sc.io.enip.packets.cip;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * Represents an unconnected data item of the common packet format that carries a CIP message
 * router response: reply service, reserved byte, general status, additional status size in words,
 * the additional status words, then the response data.
 *
 */
public class EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse extends EnipPacketSendRrDataItemEntry {
    /**
     * The general status of a successful request.
     */
    private static final int GENERAL_STATUS_SUCCESS = 0x00;

    /**
     * The size of the response header before the additional status words, in bytes.
     */
    private static final int RESPONSE_HEADER_SIZE = 4;

    /**
     * The general status of the response.
     */
    private final int generalStatus;

    /**
     * The response data following the additional status words.
     */
    private final byte[] responseData;

    /**
     * Creates a new CIP message router response item from its item data.
     *
     * @param data The item data holding the message router response.
     */
    public EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse(byte[] data) {
        super(TYPE_ID_UNCONNECTED_DATA, data);

        // Verify the data holds the response header and its additional status words
        if (data.length < RESPONSE_HEADER_SIZE || data.length < RESPONSE_HEADER_SIZE + 2 * (data[3] & 0xFF)) {
            throw new IllegalArgumentException("Data is shorter than the response header and its additional status.");
        }

        // Get the general status
        generalStatus = data[2] & 0xFF;

        // Get the response data after the additional status words
        int responseDataOffset = RESPONSE_HEADER_SIZE + 2 * (data[3] & 0xFF);
        responseData = new byte[data.length - responseDataOffset];
        System.arraycopy(data, responseDataOffset, responseData, 0, responseData.length);
    }

    /**
     * Converts the response data into an instance of the specified device response class, built
     * through its public constructor taking the response data as a byte array.
     *
     * @param deviceResponseClass The device response class to build.
     * @return The built device response, or {@code null} if the general status is not success.
     * @throws IOException If the device response class cannot be built from the response data.
     */
    public Object as(Class deviceResponseClass) throws IOException {
        // A response with an error status carries no device data
        if (generalStatus != GENERAL_STATUS_SUCCESS) {
            return null;
        }

        // Build the device response from the response data
        try {
            return deviceResponseClass.getConstructor(new Class[] {byte[].class})
                    .newInstance(new Object[] {responseData});
        } catch (Exception e) {
            // Report the reason the constructor gave, or why it could not be called
            Throwable reason = (e instanceof InvocationTargetException)
                    ? ((InvocationTargetException) e).getTargetException() : e;
            throw new IOException("Unable to build " + deviceResponseClass.getName()
                    + " from the response data: " + reason);
        }
    }
}
