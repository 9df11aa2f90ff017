package com.obraren.sc.io.enip.packets.services;

import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.obraren.sc.io.enip.packets.EnipPacket;
import com.obraren.sc.io.enip.packets.EnipPacketCommand;
import com.obraren.sc.io.enip.packets.EnipPacketStatus;
import com.obraren.sc.io.enip.packets.cip.EnipPacketSendRrData;
import com.obraren.sc.io.enip.packets.cip.EnipPacketSendRrDataItemEntry;
import com.obraren.sc.io.enip.packets.cip.EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest;
import com.obraren.sc.io.enip.packets.cip.EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse;
import com.obraren.sc.io.enip.packets.cip.EnipPacketSendRrDataItemEntryNullAddress;
import com.obraren.sc.io.enip.utils.EnipSocketSession;

import java.io.IOException;
import java.util.Random;

/**
 * {@link EnipServiceGetAttributeSingle} contains
 * {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, EnipSocketSession, short)}, which
 * sends an EtherNet/IP get attribute single CIP request packet to an EtherNet/IP connection, and gets
 * and parses the device response.
 *
 */
public class EnipServiceGetAttributeSingle {

    /**
     * Sends an EtherNet/IP get attribute single command packet to the connection specified by
     * {@code enipSocketSession}, and returns a {@link EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse}
     * wrapper around the device response.
     *
     * @param enipSocketSession  the {@link EnipSocketSession} to communicate with.
     * @param timeoutMs          the timeout period in milliseconds to wait for a response. Returns whatever was
     *                           read after this time period elapses without new data.
     *
     * @return  the read response, as a {@link EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse}
     *          instance wrapped around the device response, or {@code null} if the response contains none.
     *
     * @throws IOException if an IO error occurs while communicating.
     */
    public static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, EnipSocketSession enipSocketSession, short timeoutMs) throws IOException {
        // Acquire the Ethernet/IP session handle for communication with the Ethernet/IP device
        int sessionHandle = enipSocketSession.getSessionHandle();

        // Generate the sender context for the get attribute single request (not used currently; can be anything)
        long senderContext = new Random().nextLong();

        // Construct the EtherNet/IP SEND_RR_DATA packet containing the get attribute single request
        EnipPacket getAttributeSingleRequest = EnipServiceGetAttributeSingle.createEnipGetAttributeSingleRequestPacket(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, sessionHandle, senderContext);

        // Send SEND_RR_DATA
        byte[] getAttributeSingleResponseBytes = enipSocketSession.sendPacketAndGetResponse(getAttributeSingleRequest, timeoutMs);

        // Return the parsed response data object
        return EnipServiceGetAttributeSingle.parseEnipGetAttributeSingleResponsePacketForData(getAttributeSingleResponseBytes);
    }

    /**
     * Executes {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, EnipSocketSession, short)}
     * with the specified arguments, then converts the received data into an object of a specified class using the
     * {@link EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse#as(Class)} method.
     */
    public static Object sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, EnipSocketSession enipSocketSession, short timeoutMs, Class deviceResponseClass) throws IOException {
        // If the inner call returns null because the response held no route response item, calling
        // as on it throws NullPointerException instead of returning null.
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, enipSocketSession, timeoutMs).as(deviceResponseClass);
    }

    /**
     * Executes {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, EnipSocketSession, short)} with a
     * default timeout of {@link EnipSocketSession#TIMEOUT_DEFAULT}.
     */
    public static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, EnipSocketSession enipSocketSession) throws IOException {
        // TIMEOUT_DEFAULT is 30000 ms. It fits in the short timeout parameter, whose maximum is
        // 32767.
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, enipSocketSession, EnipSocketSession.TIMEOUT_DEFAULT);
    }

    /**
     * Executes {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, EnipSocketSession, short, Class)}
     * with a default timeout of {@link EnipSocketSession#TIMEOUT_DEFAULT}.
     */
    public static Object sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, EnipSocketSession enipSocketSession, Class deviceResponseClass) throws IOException {
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, enipSocketSession).as(deviceResponseClass);
    }

    /**
     * Opens a new {@link EnipSocketSession} to the specified IP address, then calls
     * {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, EnipSocketSession, short)} with it
     * and the specified timeout.
     *
     * <br><br> NOTE: This method does not use a connected {@link EnipSocketSession}. Instead, it creates a new
     * {@link EnipSocketSession} which is automatically opened for communication, used to send the request,
     * then closed. This method thus incurs both a socket open/close cost and a Ethernet/IP session
     * register/unregister cost.
     */
    public static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, String connectionIpAddress, short timeoutMs) throws IOException {
        // Open an EnipSocketSession
        Logger.LOG_DEBUG("Opening an EtherNet/IP socket connection to the following device: " + connectionIpAddress);
        EnipSocketSession enipSocketSession = new EnipSocketSession(connectionIpAddress);
        // open() retries the socket connection and then registers the session. It throws
        // IOException if the session cannot be opened. This must run before the request, because
        // getSessionHandle throws while the output stream is null.
        enipSocketSession.open();

        // Execute
        EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse;
        try {
            enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse = sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, enipSocketSession, timeoutMs);
        } finally {
            // Close the EnipSocketSession
            Logger.LOG_DEBUG("Closing the Ethernet/IP socket connection to the following device: " + connectionIpAddress);
            // Sends the unregister packet and releases the socket, also when the request threw. The
            // session object is used only for this one request and is never reused.
            enipSocketSession.close();
        }

        // Return the parsed response data object
        return enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse;
    }

    /**
     * Executes {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, String, short)} with the
     * specified arguments, then converts the received data into an object of a specified class using the
     * {@link EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse#as(Class)} method.
     *
     * <br><br> NOTE: This method does not use a connected {@link EnipSocketSession}. Instead, it creates a new
     * {@link EnipSocketSession} which is automatically opened for communication, used to send the request,
     * then closed. This method thus incurs both a socket open/close cost and a Ethernet/IP session
     * register/unregister cost.
     */
    public static Object sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, String connectionIpAddress, short timeoutMs, Class deviceResponseClass) throws IOException {
        // Same null rule as the session-based overload: no route response item leads to a
        // NullPointerException from as.
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, connectionIpAddress, timeoutMs).as(deviceResponseClass);
    }

    /**
     * Calls {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, String, short)} with the
     * specified IP address and a default timeout of {@link EnipSocketSession#TIMEOUT_DEFAULT}.
     *
     * <br><br> NOTE: This method does not use a connected {@link EnipSocketSession}. Instead, it creates a new
     * {@link EnipSocketSession} which is automatically opened for communication, used to send the request,
     * then closed. This method thus incurs both a socket open/close cost and a Ethernet/IP session
     * register/unregister cost.
     */
    public static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, String connectionIpAddress) throws IOException {
        // Delegates to the address-based overload, so each call opens, registers, unregisters and
        // closes its own session.
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, connectionIpAddress, EnipSocketSession.TIMEOUT_DEFAULT);
    }

    /**
     * Executes {@link EnipServiceGetAttributeSingle#sendRequest(byte, byte, byte, String)} with the
     * specified IP address and a default timeout of {@link EnipSocketSession#TIMEOUT_DEFAULT}, then converts
     * the received data into an object of a specified class.
     *
     * <br><br> NOTE: This method does not use a connected {@link EnipSocketSession}. Instead, it creates a new
     * {@link EnipSocketSession} which is automatically opened for communication, used to send the request,
     * then closed. This method thus incurs both a socket open/close cost and a Ethernet/IP session
     * register/unregister cost.
     */
    public static Object sendRequest(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, String connectionIpAddress, Class deviceResponseClass) throws IOException {
        // Passes through the two overloads above. It pays the full open and close cost and has the
        // same null behaviour on as.
        return sendRequest(getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute, connectionIpAddress).as(deviceResponseClass);
    }

    /**
     * Creates an EtherNet/IP get attribute single CIP request packet with the specified values.
     *
     * @param sessionHandle  the EtherNet/IP session handle for this request.
     * @param senderContext  the EtherNet/IP sender context for this request.
     *
     * @return  the assembled EtherNet/IP packet, as an {@link EnipPacket} instance.
     *
     * @throws IOException if an IO error occurs while assembling the packet.
     */
    private static EnipPacket createEnipGetAttributeSingleRequestPacket(byte getAttrSingleClass, byte getAttrSingleInstance, byte getAttrSingleAttribute, int sessionHandle, long senderContext) throws IOException {
        // Construct a null send RR data item for the EtherNet/IP SEND_RR_DATA packet
        EnipPacketSendRrDataItemEntryNullAddress requestDataItemNullAddress = new EnipPacketSendRrDataItemEntryNullAddress();

        // Construct an Encapsulation/CIP data item with a request string for the EtherNet/IP SEND_RR_DATA packet
        EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest requestDataItemUnconnectedData = new EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest((byte) 14, getAttrSingleClass, getAttrSingleInstance, getAttrSingleAttribute);

        // Construct the EtherNet/IP SEND_RR_DATA packet, using the above send RR data items
        EnipPacketSendRrData getAttributeSingleRequestData = new EnipPacketSendRrData(0, (short) 0, new EnipPacketSendRrDataItemEntry[] {requestDataItemNullAddress, requestDataItemUnconnectedData});

        // Return the requested packet (now serialized) as an EnipPacket
        return new EnipPacket(EnipPacketCommand.SEND_RR_DATA, sessionHandle, EnipPacketStatus.SUCCESS, senderContext, EnipPacket.STANDARD_OPTIONS_VALUE, getAttributeSingleRequestData.getBytes());
    }

    /**
     * Parses an EtherNet/IP get attribute single CIP response packet.
     *
     * @param getAttributeSingleResponseBytes  the raw response packet bytes to parse.
     *
     * @return  the parsed {@link EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse}, or {@code null}
     *          if the response contains none.
     *
     * @throws IOException if an IO error occurs while parsing.
     */
    private static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse parseEnipGetAttributeSingleResponsePacketForData(byte[] getAttributeSingleResponseBytes) throws IOException {
        // Parse an EtherNet/IP SEND_RR_DATA packet from the raw response bytes
        EnipPacket getAttributeSingleResponse = new EnipPacket(getAttributeSingleResponseBytes);

        // Parse the command specific data from the EnipPacket SEND_RR_DATA command into an EnipPacketSendRrData object
        EnipPacketSendRrData getAttributeSingleResponseData = new EnipPacketSendRrData(getAttributeSingleResponse.getCommandSpecificData());

        // Locate and return the EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse object containing
        //   the response data for our request
        EnipPacketSendRrDataItemEntry[] getAttributeSingleResponseItems = getAttributeSingleResponseData.getItems();

        // Stays null if no item matches. This covers an empty item array, which callers receive as
        // a null return.
        EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse = null;
        // Items are checked in response order. The null address item and any other types are
        // skipped by the instanceof test.
        for (int x = 0; x < getAttributeSingleResponseItems.length; x++) {
            // Check if the item we are currently looking at is of the correct type
            if (getAttributeSingleResponseItems[x] instanceof EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse) {
                // Cast the item we're looking at to the correct type, then break the loop
                enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse = (EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse) getAttributeSingleResponseItems[x];
                // Only the first route response item is returned. Any later ones are ignored.
                break;
            }
        }
        // Null here means the device reply carried no CIP route response item.
        return enipPacketSendRrDataItemEntryEncapCipMessageRouteResponse;
    }

}
