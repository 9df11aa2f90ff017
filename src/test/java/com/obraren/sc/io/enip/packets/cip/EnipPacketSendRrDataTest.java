/*
 * Checks the SEND_RR_DATA data on both sides: a Get_Attribute_Single request must encode to exact
 * wire bytes, and a reply decoded from bytes must build a caller-chosen class from its response
 * data. The reply helper wraps a CIP reply in a null-address item plus an unconnected data item,
 * checks the two items come back in that order, and hands the data item to the tests. The tests
 * then call its as method, which returns null on an error status and throws IOException when the
 * class cannot be built.
 */
package com.obraren.sc.io.enip.packets.cip;

import static org.junit.Assert.*;

import com.obraren.sc.io.enip.packets.EnipPacket;
import com.obraren.sc.io.enip.packets.EnipPacketCommand;
import com.obraren.sc.io.enip.packets.EnipPacketStatus;
import com.obraren.sc.io.enip.packets.device.EnipPacketDeviceProlineAssembly100Response;
import java.io.IOException;
import org.junit.Test;

public class EnipPacketSendRrDataTest {
    /** A device class that keeps the data it was built from. */
    public static class Raw {
        final byte[] data;
        public Raw(byte[] data) { this.data = data; }
    }

    /**
     * Reads two digits per byte after spaces are removed; an odd trailing digit is dropped by the
     * integer division, and any non-hex digit throws NumberFormatException.
     */
    static byte[] hex(String text) {
        String digits = text.replace(" ", "");
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse reply(String cip) {
        // Counts CIP bytes from hex digits: "8E 00 00 00 0A 0B 0C" has 14 digits, so 7, written
        // below as "0700". Only the low byte is formatted, so the helper suits replies under 256
        // bytes.
        int length = cip.replace(" ", "").length() / 2;
        // Prefix: zero interface handle (4 bytes), zero timeout (2), item count 2, null address
        // item (type 0, length 0), then item type 0xB2 with its little-endian length.
        EnipPacketSendRrDataItemEntry[] items = new EnipPacketSendRrData(
                hex("00000000 0000 0200 0000 0000 B200 " + String.format("%02X00 ", length) + cip)).getItems();
        assertEquals(2, items.length);
        assertTrue(items[0] instanceof EnipPacketSendRrDataItemEntryNullAddress);
        return (EnipPacketSendRrDataItemEntryEncapCipMessageRouteResponse) items[1];
    }

    @Test
    public void getAttributeSingleRequestMatchesTheWire() throws IOException {
        EnipPacketSendRrData data = new EnipPacketSendRrData(0, (short) 0, new EnipPacketSendRrDataItemEntry[] {
                new EnipPacketSendRrDataItemEntryNullAddress(),
                new EnipPacketSendRrDataItemEntryEncapCipMessageRouteRequest((byte) 14, (byte) 4, (byte) 0x64, (byte) 3)});
        byte[] packet = new EnipPacket(EnipPacketCommand.SEND_RR_DATA, 0x11223344, EnipPacketStatus.SUCCESS, 1, 0,
                data.getBytes()).getBytes();
        // Header is command 0x6F, length 0x18, session 0x11223344 little-endian and status 0; the
        // 1 lands first in the eight context bytes. Length 24 is 16 bytes of item framing plus 8
        // CIP bytes: service 0x0E, path of 3 words, class 4, instance 0x64, attribute 3.
        assertArrayEquals(hex("6F 00 18 00 44 33 22 11 00 00 00 00 01 00 00 00 00 00 00 00 00 00 00 00"
                + "00 00 00 00 00 00 02 00 00 00 00 00 B2 00 08 00 0E 03 20 04 24 64 30 03"), packet);
    }

    @Test
    public void successReplyBuildsTheDeviceClassFromTheResponseData() throws IOException {
        // Reply service 0x8E (0x0E with the reply bit), general status 0, no additional status,
        // then the three data bytes given to Raw(byte[]).
        Raw raw = (Raw) reply("8E 00 00 00 0A 0B 0C").as(Raw.class);
        assertArrayEquals(new byte[] {0x0A, 0x0B, 0x0C}, raw.data);
    }

    @Test
    public void errorStatusGivesNullAndUnbuildableClassesFail() throws IOException {
        // General status 0x05 with one additional status word (0x1234).
        assertNull(reply("8E 00 05 01 34 12").as(Raw.class));
        // Object has no byte[] constructor, and the Proline class refuses two bytes because it
        // needs 40 (see shortDataIsRefused). Either way, as must throw IOException.
        for (Class unbuildable : new Class[] {Object.class, EnipPacketDeviceProlineAssembly100Response.class}) {
            try {
                reply("8E 00 00 00 01 02").as(unbuildable);
                fail(unbuildable + " built");
            } catch (IOException expected) {
            }
        }
    }
}
