/*
 * Decodes assembly 100 data into the LiquiLine view (148 bytes) and the Proline view (40 bytes).
 * Each test writes known values at fixed offsets into a zeroed little-endian buffer, then reads
 * them back through the getters. Data one byte short must be refused.
 */
package com.obraren.sc.io.enip.packets.device;

import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

public class EnipPacketDeviceAssembly100ResponseTest {
    /**
     * Zero-filled and little-endian, matching the byte order the decoders are expected to read.
     */
    private static ByteBuffer bytes(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void liquilineFieldsAndDiagnostics() {
        // Layout under test: analog input n at 8n (float value, status byte at +4, unit short at
        // +6), so input 15 sits at 120. Digital input n has its value at 128+2n and status next to
        // it; the diagnose code is a short at 144, the status signal at 146 and the channel at
        // 147.
        ByteBuffer data = bytes(148).putFloat(0, 7.25f).put(4, (byte) 0x80).putShort(6, (short) 0xFFFE)
                .putFloat(120, -1.5f).put(124, (byte) 0x7F).putShort(126, (short) 1001)
                .put(130, (byte) 1).put(131, (byte) 0xC0)
                .putShort(144, (short) 61).put(146, (byte) 0x0D).put(147, (byte) 2);
        EnipPacketDeviceLiquilineAssembly100Response ll = new EnipPacketDeviceLiquilineAssembly100Response(data.array());
        assertEquals(7.25f, ll.getAiValue(0), 0);
        assertEquals(0x80, ll.getAiStatus(0));
        // The unit is read unsigned: stored 0xFFFE comes back as 65534, not -2.
        assertEquals(0xFFFE, ll.getAiUnit(0));
        assertEquals(-1.5f, ll.getAiValue(15), 0);
        assertEquals(0x7F, ll.getAiStatus(15));
        assertEquals(1001, ll.getAiUnit(15));
        assertEquals(1, ll.getDiValue(1));
        assertEquals(0xC0, ll.getDiStatus(1));
        assertEquals(61, ll.getDiagnoseCode());
        assertEquals(2, ll.getChannel());
        // F outranks S (0x08) and M (0x04)
        assertEquals(0x0D, ll.getStatusSignal());
        assertEquals("Failure (F)", ll.getStatusSignalString());
        // Code 61 is zero-padded to three digits after the letter of the highest signal set.
        assertEquals("F061", ll.getDiagnoseCodeString());
        // S outranks M; no bit set and no code are OK
        assertEquals("Out of specification (S)", new EnipPacketDeviceLiquilineAssembly100Response(
                data.put(146, (byte) 0x0C).array()).getStatusSignalString());
        // All zeros, so diagnose code 0 and no signal bit set.
        EnipPacketDeviceLiquilineAssembly100Response ok = new EnipPacketDeviceLiquilineAssembly100Response(bytes(148).array());
        assertEquals("OK", ok.getDiagnoseCodeString());
        assertEquals("OK", ok.getStatusSignalString());
    }

    @Test
    public void prolineRegistersAndDiagnostic() {
        // Register i is a float at 4+4i, from MassFlow at 4 to Totalizer3 at 36, so the last ends
        // at byte 40, the minimum length. Distinct values i+0.5 make a swapped offset fail.
        String[] registers = {"MassFlow", "VolumeFlow", "CorrectedVolumeFlow", "Temperature", "Density",
                "ReferenceDensity", "Totalizer1", "Totalizer2", "Totalizer3"};
        // The diagnostic number 882 is a short at 0; byte 2 holds 0x02, which the test expects to
        // read as the letter C.
        ByteBuffer data = bytes(40).putShort(0, (short) 882).put(2, (byte) 0x02);
        for (int i = 0; i < registers.length; i++) data.putFloat(4 + 4 * i, i + 0.5f);
        EnipPacketDeviceProlineAssembly100Response fm = new EnipPacketDeviceProlineAssembly100Response(data.array());
        for (int i = 0; i < registers.length; i++) assertEquals(registers[i], i + 0.5f, fm.getFieldForRegister(registers[i]), 0);
        assertEquals(882f, fm.getFieldForRegister("ActualDiagnostic"), 0);
        assertEquals("C882", fm.getActualDiagnosticsString());
        assertEquals("C882", fm.getFieldStringValueForRegister("ActualDiagnosticString"));
        // Numeric registers have no string value and give null.
        assertNull(fm.getFieldStringValueForRegister("MassFlow"));
        try {
            // An unknown register name throws IllegalArgumentException with the name in its
            // message.
            fm.getFieldForRegister("AI1");
            fail("unknown register read");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("AI1"));
        }
    }

    @Test
    public void shortDataIsRefused() {
        try {
            // One byte under each minimum: the LiquiLine channel byte is at 147, and the Proline
            // data needs 40 bytes.
            new EnipPacketDeviceLiquilineAssembly100Response(new byte[147]);
            fail("LiquiLine built from 147 bytes");
        } catch (IllegalArgumentException expected) {
        }
        try {
            new EnipPacketDeviceProlineAssembly100Response(new byte[39]);
            fail("Proline built from 39 bytes");
        } catch (IllegalArgumentException expected) {
        }
    }
}
