package com.obraren.sc.io.enip.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for an EtherNet/IP device (a LiquiLine analyser or a Proline flow meter), not the device
 * itself: it registers sessions and answers Get_Attribute_Single on class 4, instance 0x64,
 * attribute 3 with the bytes of a hex data file, read afresh at every request. Any other service or
 * path, or a missing or unreadable file, gets general status 0x05 (path destination unknown).
 * Usage: ADDRESS DATAFILE [PORT].
 */
public class EnipDeviceStandIn implements Closeable {
    private static final int REGISTER_SESSION = 0x65, UNREGISTER_SESSION = 0x66, SEND_RR_DATA = 0x6F;
    private static final byte[] ASSEMBLY_100_REQUEST = {0x0E, 3, 0x20, 0x04, 0x24, 0x64, 0x30, 0x03};
    private final ServerSocket serverSocket = new ServerSocket();
    private final String dataFile;
    private final AtomicInteger lastSessionHandle = new AtomicInteger();
    private final Thread acceptThread;

    public static void main(String[] args) throws IOException {
        new EnipDeviceStandIn(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 44818);
        System.out.println("device stand-in on " + args[0] + " serving " + args[1]);
    }

    public EnipDeviceStandIn(String address, String dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, port));
        acceptThread = new Thread(this::accept, "device " + address);
        acceptThread.start();
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket));
                connection.setDaemon(true);
                connection.start();
            }
        } catch (IOException closed) {
            // the stand-in was closed
        }
    }

    /** Answers one encapsulation packet after another until the peer unregisters or closes. */
    private void serve(Socket socket) {
        try (Socket s = socket; DataInputStream in = new DataInputStream(s.getInputStream())) {
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] header = new byte[24];
                in.readFully(header);
                ByteBuffer request = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                int command = request.getShort(0) & 0xFFFF;
                byte[] data = new byte[request.getShort(2) & 0xFFFF];
                in.readFully(data);
                if (command == UNREGISTER_SESSION) return;
                int status = 0;
                if (command == REGISTER_SESSION) {
                    request.putInt(4, lastSessionHandle.incrementAndGet());
                } else if (command == SEND_RR_DATA) {
                    data = answer(data);
                } else {
                    status = 1;
                    data = new byte[0];
                }
                // One write a reply: header with the new length and status, then the data
                request.putShort(2, (short) data.length).putInt(8, status);
                ByteBuffer reply = ByteBuffer.allocate(24 + data.length).put(header).put(data);
                out.write(reply.array());
                out.flush();
            }
        } catch (IOException ended) {
            // the peer closed the connection
        }
    }

    /** Builds the SEND_RR_DATA reply data for the CIP request in the unconnected data item. */
    private byte[] answer(byte[] requestData) {
        ByteBuffer items = ByteBuffer.wrap(requestData).order(ByteOrder.LITTLE_ENDIAN);
        byte[] cip = new byte[0];
        int count = items.getShort(6), offset = 8;
        for (int i = 0; i < count; i++) {
            int type = items.getShort(offset) & 0xFFFF, length = items.getShort(offset + 2) & 0xFFFF;
            if (type == 0xB2) cip = Arrays.copyOfRange(requestData, offset + 4, offset + 4 + length);
            offset += 4 + length;
        }
        byte generalStatus = 0x05;
        byte[] replyData = new byte[0];
        if (Arrays.equals(cip, ASSEMBLY_100_REQUEST)) {
            try {
                replyData = readDataFile();
                generalStatus = 0;
            } catch (IOException | IllegalArgumentException unreadable) {
                System.out.println("device stand-in: cannot read " + dataFile + ": " + unreadable);
            }
        }
        byte service = (byte) ((cip.length > 0 ? cip[0] : 0) | 0x80);
        return ByteBuffer.allocate(20 + replyData.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(0).putShort((short) 0).putShort((short) 2)
                .putShort((short) 0).putShort((short) 0)
                .putShort((short) 0xB2).putShort((short) (4 + replyData.length))
                .put(service).put((byte) 0).put(generalStatus).put((byte) 0).put(replyData).array();
    }

    private byte[] readDataFile() throws IOException {
        String hex = new String(Files.readAllBytes(Paths.get(dataFile)), "US-ASCII").replaceAll("\\s", "");
        if (hex.length() % 2 != 0) throw new IllegalArgumentException("odd number of hex digits");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    /** Stops listening; returns once the address is free again. */
    public void close() throws IOException {
        serverSocket.close();
        try {
            acceptThread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
