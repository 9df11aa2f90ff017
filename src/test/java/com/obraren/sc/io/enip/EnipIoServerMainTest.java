/*
 * Runs the application entry point with System.in swapped for a pipe and System.out for a buffer,
 * so a test can type host events and read the trace. A standalone start is expected to start the
 * event handler thread, register the server and answer the typed "stop". A start with the
 * multi-loader flag is expected to register the server without that thread or its trace, so the
 * typed "stop" is never handled.
 */
package com.obraren.sc.io.enip;

import static org.junit.Assert.*;

import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.hms_networks.americas.sc.extensions.system.application.SCAppArgsParser;
import java.io.*;
import org.junit.After;
import org.junit.Test;

public class EnipIoServerMainTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    private final InputStream originalIn = System.in;

    /** Runs main, then types the host event "stop"; gives the output after waitMs. */
    private String run(long waitMs, String... args) throws Exception {
        PipedOutputStream events = new PipedOutputStream();
        System.setIn(new PipedInputStream(events));
        System.setOut(new PrintStream(out, true));
        EnipIoServerMain.main(args);
        events.write("stop\n".getBytes());
        events.flush();
        // Rechecks every 20 ms until the stop trace shows or waitMs passes; the output is returned
        // either way, so a test that expects the stop trace to be absent waits out the whole time.
        for (long end = System.currentTimeMillis() + waitMs; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (out.toString().contains("host: server stopped")) break;
        }
        return out.toString();
    }

    @After
    public void restore() {
        System.setOut(originalOut);
        System.setIn(originalIn);
    }

    @Test
    public void standaloneStartTracesAndHostDrivesTheServer() throws Exception {
        String output = run(10000);
        assertTrue(output.contains("DEBUG: Event handler thread started!"));
        assertTrue(output.contains("INFO: The ENIP IO Server has been registered!"));
        assertTrue(output.contains("host: server stopped"));
    }

    @Test
    public void multiLoaderStartSkipsTheEventThreadAndTrace() throws Exception {
        Logger.SET_LOG_LEVEL(4);
        // Waits only 500 ms, since with the multi-loader flag no event thread reads the typed
        // "stop" and the stop trace is expected never to appear.
        String output = run(500, SCAppArgsParser.MULTI_LOADER_FLAG);
        assertTrue(output.contains("INFO: The ENIP IO Server has been registered!"));
        assertFalse(output.contains("DEBUG"));
        assertFalse(output.contains("host: server stopped"));
    }
}
