package com.obraren.sc.io.enip.utils;

import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.hms_networks.americas.sc.extensions.retry.AutomaticRetryCodeLinear;
import com.hms_networks.americas.sc.extensions.retry.AutomaticRetryResult;
import com.hms_networks.americas.sc.extensions.retry.AutomaticRetryState;
import com.obraren.sc.io.enip.packets.EnipPacket;
import com.obraren.sc.io.enip.packets.EnipPacketCommand;
import com.obraren.sc.io.enip.packets.EnipPacketRegistrationData;
import com.obraren.sc.io.enip.packets.EnipPacketStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

/**
 * {@link EnipSocketSession} represents an opened or closed Ethernet/IP session over a
 * socket connection to a device.
 *
 */
public class EnipSocketSession {

    /**
     * The default access port used by Ethernet/IP devices for connections.
     */
    private static final int DEFAULT_CONNECTION_PORT = 44818;

    /**
     * The number of times automatic retry of connection opening will occur when the
     * connection cannot be opened on the first try.
     */
    private static final int CONNECTION_OPEN_RETRY_COUNT = 8;

    /**
     * The linear slope of the backoff in milliseconds to use when retrying socket connection opening.
     */
    private static final int CONNECTION_OPEN_RETRY_LINEAR_SLOPE_MS = 500;

    /**
     * The maximum delay between connection opening attempts.
     */
    private static final int CONNECTION_OPEN_RETRY_MAX_DELAY_MS = 5000;

    /**
     * The default timeout to use for Ethernet/IP socket communication, in milliseconds.
     */
    public static final short TIMEOUT_DEFAULT = 30000;

    /**
     * The Ethernet/IP socket connection URL string.
     */
    private final String connectionUrl;

    /**
     * The Ethernet/IP session handle assigned by the Ethernet/IP device.
     */
    private int sessionHandle = 1;

    /**
     * The socket connection used for communication according to the Ethernet/IP protocol.
     */
    private SocketConnection socketConnection = null;

    /**
     * The socket connection {@link InputStream}.
     */
    private InputStream socketConnectionInputStream = null;

    /**
     * The socket connection {@link OutputStream}.
     */
    private OutputStream socketConnectionOutputStream = null;

    /**
     * Initializes the {@link EnipSocketSession} for a socket connection to an Ethernet/IP device,
     * using the default Ethernet/IP port of {@code 44818}.
     *
     * @param connectionIpAddress  the IP address or hostname of the device.
     */
    public EnipSocketSession(String connectionIpAddress) {
        // 44818 is the port used when only an address is given.
        this(connectionIpAddress, DEFAULT_CONNECTION_PORT);
    }

    /**
     * Initializes the {@link EnipSocketSession} for a socket connection to an Ethernet/IP device.
     *
     * @param connectionIpAddress  the IP address or hostname of the device.
     * @param connectionPort       the port number to use for connection.
     */
    public EnipSocketSession(String connectionIpAddress, int connectionPort) {
        // Set up connection URL
        connectionUrl = "socket://" + connectionIpAddress + ":" + connectionPort;
    }

    /**
     * Opens the connection to the Ethernet/IP device, and performs registration with
     * the device.
     *
     * @throws IOException if an IO error occurs while communicating.
     */
    public void open() throws IOException {
        // Check connection state
        if (socketConnection != null) {
            // Session connection is already opened
            throw new IOException("Socket connection already open");
        }

        // Create an automatic retry code for open connection
        AutomaticRetryCodeLinear retryCode = new AutomaticRetryCodeLinear() {
            // The retry helper makes at most 8 attempts before open() gives up with IOException.
            protected int getMaxRetries() {
                return CONNECTION_OPEN_RETRY_COUNT;
            }

            protected void codeToRetry() {
                try {
                    // Create connection and input/output streams
                    Logger.LOG_DEBUG("Opening connection to " + connectionUrl + "...");
                    // The fields are assigned here. A non-null socketConnection is what open() and
                    // close() treat as the open state.
                    socketConnection = (SocketConnection) Connector.open(connectionUrl);
                    Logger.LOG_DEBUG("Connection opened! Creating input and output streams...");
                    socketConnectionInputStream = socketConnection.openInputStream();
                    socketConnectionOutputStream = socketConnection.openOutputStream();
                    Logger.LOG_DEBUG("Input and output streams created!");

                    // FINISHED stops further attempts once the connection and both streams exist.
                    setState(AutomaticRetryState.FINISHED);
                } catch (IOException e) {
                    // Close a connection whose streams could not be opened, so that neither the next
                    // attempt nor a later open() finds it left in place
                    if (socketConnection != null) {
                        try {
                            socketConnection.close();
                        } catch (IOException closeException) {
                            // The connection is dropped either way
                        }
                        socketConnection = null;
                    }
                    // Adds one so the log counts attempts from 1 rather than from 0.
                    int currentTryNumberFrom1 = getCurrentTryNumber() + 1;
                    Logger.LOG_SERIOUS("Error opening connection to " + connectionUrl + "! Attempt #" + currentTryNumberFrom1 + " of " + getMaxRetries() + ".");
                    // ERROR_RETRY asks the helper for another attempt after its backoff delay.
                    setState(AutomaticRetryState.ERROR_RETRY);
                }
            }

            // The linear backoff slope is 500 ms.
            protected long getLinearSlopeMillis() {
                return CONNECTION_OPEN_RETRY_LINEAR_SLOPE_MS;
            }

            // Upper bound of 5000 ms on the delay between attempts, however many have failed.
            protected long getMaxDelayMillisBeforeRetry() {
                return CONNECTION_OPEN_RETRY_MAX_DELAY_MS;
            }
        };
        // Registration below is sent only after the retry loop reports SUCCESS.
        try {
            // Run retry work
            AutomaticRetryResult result = retryCode.run();

            // Process result of operation
            if (result != AutomaticRetryResult.SUCCESS) {
                // Every non-SUCCESS result is reported the same way. The individual attempt errors
                // appear only in the log.
                throw new IOException("Failed to open connection to " + connectionUrl + "! The operation was not successful.");
            }
        } catch (InterruptedException e) {
            // Interruption is turned into IOException, so callers handle a single exception type.
            throw new IOException("Interrupted while opening connection to " + connectionUrl + "!");
        }

        // Construct the sender context for the session registration request (not used currently; can be anything)
        long senderContext = 0;

        // Construct the register session command specific data
        byte[] commandSpecificData = (new EnipPacketRegistrationData((short) 1, (short) 0)).getBytes();

        // Construct the EtherNet/IP register session packet
        EnipPacket registerSessionRequest = new EnipPacket(EnipPacketCommand.REGISTER_SESSION, sessionHandle, EnipPacketStatus.SUCCESS, senderContext, EnipPacket.STANDARD_OPTIONS_VALUE, commandSpecificData);

        // Send register session packet
        byte[] registerSessionResponseBytes = sendPacketAndGetResponse(registerSessionRequest, TIMEOUT_DEFAULT);

        // Parse data for assigned session handle
        EnipPacket registerSessionResponse = new EnipPacket(registerSessionResponseBytes);
        // The handle assigned by the device replaces the field. The register request itself
        // carried whatever value the field held before (1 on a fresh instance).
        sessionHandle = registerSessionResponse.getSessionHandle();
    }

    /**
     * Closes the connection to the Ethernet/IP device, and performs unregistration with
     * the device.
     *
     * @throws IOException if an IO error occurs while communicating.
     */
    public void close() throws IOException {
        // Check connection state
        if (socketConnection == null) {
            // Session connection not open
            throw new IOException("Socket connection not open");
        }

        // Construct the sender context for the session unregistration request (not used currently; can be anything)
        long senderContext = 0;

        // Construct the unregister session command specific data
        byte[] commandSpecificData = (new EnipPacketRegistrationData((short) 1, (short) 0)).getBytes();

        // Construct the EtherNet/IP unregister session packet
        EnipPacket unregisterSessionRequest = new EnipPacket(EnipPacketCommand.UNREGISTER_SESSION, sessionHandle, EnipPacketStatus.SUCCESS, senderContext, EnipPacket.STANDARD_OPTIONS_VALUE, commandSpecificData);

        // Send unregister session packet
        try {
            socketConnectionOutputStream.write(unregisterSessionRequest.getBytes());
        } finally {
            // Close the connection, also when the peer has already dropped it and the write threw
            socketConnectionInputStream.close();
            // Both streams are closed before the connection that created them.
            socketConnectionOutputStream.close();
            // The unregister packet is written but no reply is read before the socket closes.
            socketConnection.close();

            // Set the input and output streams to null, and the connection to null
            socketConnectionInputStream = null;
            // Nulling the streams makes the getters, getSessionHandle and sendPacketAndGetResponse
            // throw until the session is reopened.
            socketConnectionOutputStream = null;
            // Clearing socketConnection lets open() succeed again on this instance. A second close()
            // throws.
            socketConnection = null;
        }
    }

    /**
     * Returns the Ethernet/IP socket connection {@link InputStream}.
     *
     * @return  the Ethernet/IP socket connection {@link InputStream}.
     *
     * @throws IOException if the connection is not open.
     */
    public InputStream getInputStream() throws IOException {
        // Check connection state
        if (socketConnectionInputStream == null) {
            // Session connection not open
            throw new IOException("Socket connection not open");
        }

        // Return the input stream
        return socketConnectionInputStream;
    }

    /**
     * Returns the Ethernet/IP socket connection {@link OutputStream}.
     *
     * @return  the Ethernet/IP socket connection {@link OutputStream}.
     *
     * @throws IOException if the connection is not open.
     */
    public OutputStream getOutputStream() throws IOException {
        // Check connection state
        if (socketConnectionOutputStream == null) {
            // Session connection not open
            throw new IOException("Socket connection not open");
        }

        // Return the output stream
        return socketConnectionOutputStream;
    }

    /**
     * Returns the Ethernet/IP session handle assigned by the Ethernet/IP device.
     *
     * @return  the Ethernet/IP session handle assigned by the Ethernet/IP device.
     *
     * @throws IOException if the connection is not open.
     */
    public int getSessionHandle() throws IOException {
        // Check connection state
        if (socketConnectionOutputStream == null) {
            // Session connection not open
            throw new IOException("Socket connection not open");
        }

        // Return the session handle
        return sessionHandle;
    }

    /**
     * Sends a packet to the Ethernet/IP device, and waits for response data.
     * The method exits when one of the following occurs:
     *
     * <ul>
     *   <li>Data has been received from the endpoint, and no further data is currently available.</li>
     *   <li>{@code timeoutMillis} milliseconds have elapsed without any data.</li>
     * </ul>
     *
     * All data received in that time is then returned. If no data has been read, returns
     * a byte array of length {@code 0}.
     *
     * @param packet         the {@link EnipPacket} to send.
     * @param timeoutMillis  the timeout period in milliseconds to wait for a response.
     *
     * @return  the bytes read from the connection (maybe partial):
     * <ul>
     *   <li>Bytes are returned once data has been read and no more is available.</li>
     *   <li>If no data is available before the timeout elapses, returns a byte array of size 0.</li>
     * </ul>
     *
     * @throws IOException if an IO error occurs sending or reading data, or if the connection is not open.
     */
    public byte[] sendPacketAndGetResponse(EnipPacket packet, long timeoutMillis) throws IOException {
        // Convert the packet to bytes
        byte[] packetBytes = packet.getBytes();

        // Send the packet
        getOutputStream().write(packetBytes);

        // Continually read the response
        ByteArrayOutputStream outputBuffer = new ByteArrayOutputStream();
        // getInputStream throws IOException if the session is not open.
        InputStream inputStream = getInputStream();
        // The timeout is measured from the last received data, not from when the packet was sent.
        // Each chunk of data restarts the wait.
        long lastDataTime = System.currentTimeMillis();
        // Starting at -1 makes the loop run at least once, even when timeoutMillis is 0 or
        // negative.
        long timeSinceLastData = -1;
        // The loop polls available() continuously, with no sleep between checks.
        while (timeSinceLastData < timeoutMillis) {
            // Determine if timeout period has now been exceeded
            timeSinceLastData = System.currentTimeMillis() - lastDataTime;

            // Determine if read is needed
            if (inputStream.available() > 0) {
                // Allocate an output buffer for available bytes
                byte[] bytes = new byte[inputStream.available()];

                // Read available bytes into the output buffer
                inputStream.read(bytes);

                // Write output buffer to the response data buffer
                outputBuffer.write(bytes);

                // Update time based on new data
                lastDataTime = System.currentTimeMillis();
            } else {
                // Stops at the first moment no bytes are available after some have arrived. A
                // reply still in transit can therefore be returned partially.
                if (outputBuffer.size() > 0) {
                    // Break out of the loop because there was no additional data,
                    // and there was data read already
                    break;
                }
            }
        }

        // Returns an empty array if nothing arrived before the timeout.
        return outputBuffer.toByteArray();
    }

}
