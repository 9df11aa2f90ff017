package com.obraren.sc.io.enip;

import static org.junit.Assert.*;

import com.ewon.ewonitf.EventHandlerThread;
import com.hms_networks.americas.sc.extensions.logging.Logger;
import com.obraren.sc.io.enip.packets.device.EnipPacketDeviceLiquilineAssembly100Response;
import com.obraren.sc.io.enip.packets.device.EnipPacketDeviceProlineAssembly100Response;
import com.obraren.sc.io.enip.packets.services.EnipServiceGetAttributeSingle;
import com.obraren.sc.io.enip.stubs.EnipDeviceStandIn;
import com.obraren.sc.io.enip.utils.EnipSocketSession;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.concurrent.*;
import org.junit.*;

/** The server's jobs, driven through the host stand-in, against device stand-ins on 127.0.0.1 (LL) and 127.0.0.2 (FM). */
public class EnipIoServerTest {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream originalOut = System.out;
    private final InputStream originalIn = System.in;
    private final PipedOutputStream events = new PipedOutputStream();
    /**
     * Temp copies that tests edit or delete; stop() removes them.
     */
    private Path llData, fmData;
    private EnipDeviceStandIn liquiline, proline;
    private EventHandlerThread host;
    /**
     * Byte count of out at the last mark(); since() and await look only at output after it.
     */
    private int mark;

    @Before
    public void start() throws Exception {
        llData = Files.createTempFile("liquiline", ".hex");
        fmData = Files.createTempFile("proline", ".hex");
        // Each test starts from the files under stubs/, read relative to the working directory, so
        // edits made by one test never reach the next.
        Files.copy(Paths.get("stubs/liquiline.hex"), llData, StandardCopyOption.REPLACE_EXISTING);
        Files.copy(Paths.get("stubs/proline.hex"), fmData, StandardCopyOption.REPLACE_EXISTING);
        liquiline = new EnipDeviceStandIn("127.0.0.1", llData.toString(), 44818);
        proline = new EnipDeviceStandIn("127.0.0.2", fmData.toString(), 44818);
        System.setOut(new PrintStream(out, true));
        System.setIn(new PipedInputStream(events));
        Logger.SET_LOG_LEVEL(6);
        host = new EventHandlerThread(false);
        // The host runs its event manager on its own thread, so send can feed it lines while the
        // test thread waits on the output.
        host.runEventManagerInThread();
        new EnipIoServer().registerServer();
        // A 50 ms rate makes values arrive quickly; waiting for the second rate trace keeps tests
        // from advising before the config is applied.
        send("config liquilinePollRateMs=50 flowMeterPollRateMs=50");
        await("Flow Meter Poll Rate (MS): 50");
    }

    @After
    public void stop() throws Exception {
        // Stop is sent only while the host lives, since putUnadviseAndStop has already stopped it.
        if (host.isAlive()) send("stop");
        host.join(10000);
        System.setOut(originalOut);
        System.setIn(originalIn);
        liquiline.close();
        proline.close();
        Files.deleteIfExists(llData);
        Files.deleteIfExists(fmData);
    }

    private void send(String... lines) throws IOException {
        for (String line : lines) events.write((line + "\n").getBytes());
        events.flush();
    }

    private void mark() {
        mark = out.size();
    }

    private String since() {
        return out.toString().substring(mark);
    }

    /** Waits until the output since the mark holds the texts in this order. */
    private void await(String... texts) throws InterruptedException {
        // Rechecks every 20 ms; once 15 s pass, the assertion fails the test and names the missing
        // texts.
        for (long end = System.currentTimeMillis() + 15000; !inOrder(since(), texts); Thread.sleep(20)) {
            assertTrue("missing " + String.join(" then ", texts), System.currentTimeMillis() < end);
        }
    }

    private static boolean inOrder(String text, String... texts) {
        int at = 0;
        for (String t : texts) {
            // Each text is searched from the end of the previous match, so the texts must appear
            // in order without overlap: "a" then "b" matches "xaxb" but not "bxa".
            at = text.indexOf(t, at);
            if (at < 0) return false;
            at += t.length();
        }
        return true;
    }

    private static void replace(Path file, String from, String to) throws IOException {
        String text = new String(Files.readAllBytes(file));
        // Asserts the pattern exists so a test cannot pass against an unchanged file; replaceFirst
        // reads from as a regex, and the hex patterns used here hold only hex digits and spaces,
        // so they match literally.
        assertTrue(text.contains(from));
        Files.write(file, text.replaceFirst(from, to).getBytes());
    }

    @Test
    public void liquilinePollPostsValuesAndQualities() throws Exception {
        for (String register : new String[] {"AI1", "AI3", "AI1Unit", "AI3Status", "DI1", "DI1Status", "DiagnoseCode",
                "DiagnoseCodeString", "StatusSignalString", "Channel", "AI17"}) {
            send("advise LL 127.0.0.1," + register);
        }
        // AI17 lies past the sixteen analog inputs, so it is expected to post 0.0 with quality 0
        // and the unsupported register trace.
        await("LL 127.0.0.1,AI17 value=0.0", "LL 127.0.0.1,AI17 quality=0", "does not support tag register: AI17");
        await("LL 127.0.0.1,AI1 value=7.25", "LL 127.0.0.1,AI1 quality=1");
        // AI3 is expected with quality 0 because its status, 64 below, is under the 0x80 good
        // threshold, while DI1Status at 128 is good.
        await("LL 127.0.0.1,AI3 value=3.0", "LL 127.0.0.1,AI3 quality=0");
        await("LL 127.0.0.1,DI1 value=1.0", "LL 127.0.0.1,DI1 quality=1");
        // DiagnoseCode 61 with the Failure bit set becomes F061 through getDiagnosticString's
        // three-digit padding.
        await("LL 127.0.0.1,AI1Unit value=1422.0", "LL 127.0.0.1,AI3Status value=64.0",
                "LL 127.0.0.1,DI1Status value=128.0", "LL 127.0.0.1,DiagnoseCode value=61.0",
                "LL 127.0.0.1,DiagnoseCodeString value=F061", "LL 127.0.0.1,StatusSignalString value=Failure (F)",
                "LL 127.0.0.1,Channel value=1.0");
        // Splitting with limit -1 keeps trailing empty parts, so the part count minus one counts
        // the posts; exactly one means a value that does not change is posted once, not on every
        // poll.
        assertEquals(1, since().split("LL 127.0.0.1,AI1 value=7.25", -1).length - 1);
        mark();
        // Changes the bytes that AI1's value is read from; only output after the mark counts, so
        // 8.5 must come from a later poll.
        replace(llData, "00 00 E8 40", "00 00 08 41");
        await("LL 127.0.0.1,AI1 value=8.5");
        assertFalse(since().contains("AI17 value"));
    }

    @Test
    public void prolinePollPostsFieldsAndMarksUnknownRegisterBad() throws Exception {
        send("advise FM 127.0.0.2,MassFlow", "advise FM 127.0.0.2,Temperature",
                "advise FM 127.0.0.2,ActualDiagnosticString", "advise FM 127.0.0.2,AI1");
        await("FM 127.0.0.2,MassFlow value=12.5", "FM 127.0.0.2,MassFlow quality=1");
        await("FM 127.0.0.2,Temperature value=21.3", "FM 127.0.0.2,ActualDiagnosticString value=F882");
        mark();
        replace(fmData, "00 00 48 41", "00 00 50 41");
        // AI1 is not one of the flow meter registers, so getFieldForRegister throws and the tag is
        // expected at quality 0, never 1.
        await("FM 127.0.0.2,MassFlow value=13.0", "FM 127.0.0.2,AI1 quality=0");
        assertFalse(since().contains("AI1 quality=1"));
    }

    @Test
    public void configIsCheckedBeforeItIsApplied() throws Exception {
        mark();
        // Each line is rejected on its own: the zero rate fails the range check and "fast" fails
        // number parsing, and neither may be applied.
        send("config liquilinePollRateMs=0", "config flowMeterPollRateMs=fast");
        await("config rejected: liquilinePollRateMs must be greater than zero (0).", "config rejected: For input string");
        assertFalse(since().contains("applied"));
        send("config liquilinePollRateMs=100 flowMeterPollRateMs=200");
        await("LiquiLine Poll Rate (MS): 100", "Flow Meter Poll Rate (MS): 200");
    }

    @Test
    public void tagsOfTheOtherTopicOrAnUnknownTopicAreRefused() throws Exception {
        send("advise LL 127.0.0.1,AI1", "advise FM 127.0.0.2,MassFlow");
        await("Started a new Flow Meter polling thread for IP: 127.0.0.2");
        mark();
        // Each IP stays bound to the topic it was first advised under; the third line uses a topic
        // that does not exist.
        send("advise FM 127.0.0.1,MassFlow", "advise LL 127.0.0.2,AI1", "advise XX 127.0.0.3,AI1");
        await("already registered as a LiquiLine.", "already registered as a Flow Meter.",
                "missing a topic or the topic specified is invalid.");
        assertFalse(since().contains("Started a new"));
        assertFalse(since().contains("FM 127.0.0.1,MassFlow value"));
        assertFalse(since().contains("LL 127.0.0.2,AI1 value"));
    }

    @Test
    public void deviceErrorsSetTagsBadUntilTheDeviceAnswersAgain() throws Exception {
        send("advise LL 127.0.0.1,AI1", "advise LL 127.0.0.1,DiagnoseCodeString");
        await("LL 127.0.0.1,AI1 value=7.25", "LL 127.0.0.1,AI1 quality=1");
        await("LL 127.0.0.1,DiagnoseCodeString quality=1");
        Files.delete(llData);
        mark();
        await("Got error data in response to get attribute single request!", "LL 127.0.0.1,AI1 quality=0",
                "Got error data in response to get attribute single request!");
        assertFalse(since().contains("AI1 value"));
        Files.copy(Paths.get("stubs/liquiline.hex"), llData);
        mark();
        await("LL 127.0.0.1,AI1 quality=1");
        await("LL 127.0.0.1,DiagnoseCodeString quality=1");
        // A file holding just "00" is expected to give the error-while-checking trace instead of
        // the error-data one, and again turn AI1 bad.
        Files.write(llData, "00".getBytes());
        mark();
        await("has encountered an error while checking for data (127.0.0.1)!", "LL 127.0.0.1,AI1 quality=0");
    }

    @Test
    public void readvisingWithinAPollPeriodLeavesOnePollingThread() throws Exception {
        send("config liquilinePollRateMs=1000", "advise LL 127.0.0.1,AI1");
        await("LL 127.0.0.1,AI1 quality=1");
        mark();
        // With a 1000 ms period, the unadvise and the new advise land within one poll period; the
        // expected order, a new thread started, the old one stopped, then another poll, leaves one
        // thread polling.
        send("unadvise LL 127.0.0.1,AI1", "advise LL 127.0.0.1,AI1");
        await("Started a new LiquiLine polling thread", "The LiquiLine data polling thread for 127.0.0.1 has stopped!",
                "checked for data (127.0.0.1)");
    }

    @Test
    public void putUnadviseAndStop() throws Exception {
        send("advise LL 127.0.0.1,AI1", "advise FM 127.0.0.2,MassFlow");
        await("LL 127.0.0.1,AI1 quality=1");
        send("put LL 127.0.0.1,AI1 5");
        // The server does not write to devices, so a put is only answered with a not-applied
        // trace.
        await("LL 127.0.0.1,AI1 write of 5 not applied");
        send("unadvise LL 127.0.0.1,AI1");
        await("The LiquiLine data polling thread for 127.0.0.1 has stopped!");
        send("stop");
        // Stop must end the host thread within 10 s and stop the remaining flow meter thread
        // before the server reports itself stopped.
        host.join(10000);
        assertFalse(host.isAlive());
        await("The Flow Meter data polling thread for 127.0.0.2 has stopped!", "host: server stopped");
    }

    @Test
    public void getAttributeSingleAsACall() throws Exception {
        EnipSocketSession session = new EnipSocketSession("127.0.0.1");
        session.open();
        EnipPacketDeviceLiquilineAssembly100Response ll = (EnipPacketDeviceLiquilineAssembly100Response)
                EnipServiceGetAttributeSingle.sendRequest((byte) 4, (byte) 0x64, (byte) 3, session,
                        EnipPacketDeviceLiquilineAssembly100Response.class);
        assertEquals(7.25f, ll.getAiValue(0), 0);
        // Attribute 2 is expected to give null, which as() returns whenever the general status is
        // not success, so Object.class is never built.
        assertNull(EnipServiceGetAttributeSingle.sendRequest((byte) 4, (byte) 0x64, (byte) 2, session, Object.class));
        session.close();
        // This overload takes an IP and opens its own session in place of an open one.
        EnipPacketDeviceProlineAssembly100Response fm = (EnipPacketDeviceProlineAssembly100Response)
                EnipServiceGetAttributeSingle.sendRequest((byte) 4, (byte) 0x64, (byte) 3, "127.0.0.2",
                        EnipPacketDeviceProlineAssembly100Response.class);
        assertEquals(12.5f, fm.getFieldForRegister("MassFlow"), 0);
    }

    @Test
    public void aRequestThatFailsStillUnregistersAndClosesItsSession() throws Exception {
        try (ServerSocket listener = new ServerSocket(44818, 1, InetAddress.getByName("127.0.0.3"))) {
            Future<Integer> unregisterThenEnd = Executors.newSingleThreadExecutor().submit(() -> {
                Socket socket = acceptAndRegister(listener);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[24];
                in.readFully(header);
                // Reads one request, whose body length is in header bytes 2 and 3, low byte first,
                // and answers with just three bytes.
                in.readFully(new byte[(header[2] & 0xFF) | (header[3] & 0xFF) << 8]);
                socket.getOutputStream().write(new byte[3]);
                // The client must then send a 28-byte unregister and close the socket; the future
                // gives the unregister's first byte only if end of stream follows, else -1.
                byte[] unregister = new byte[28];
                in.readFully(unregister);
                return in.read() == -1 ? (int) unregister[0] : -1;
            });
            // The three-byte reply makes sendRequest throw IllegalArgumentException, yet the
            // session must still be unregistered and closed.
            assertThrows(IllegalArgumentException.class,
                    () -> EnipServiceGetAttributeSingle.sendRequest((byte) 4, (byte) 0x64, (byte) 3, "127.0.0.3"));
            assertEquals(0x66, (int) unregisterThenEnd.get());
        }
    }

    @Test
    public void aSessionWhosePeerDroppedItClosesAndReopens() throws Exception {
        ExecutorService device = Executors.newSingleThreadExecutor();
        try (ServerSocket listener = new ServerSocket(44818, 2, InetAddress.getByName("127.0.0.3"))) {
            Future<Socket> first = device.submit(() -> acceptAndRegister(listener));
            EnipSocketSession session = new EnipSocketSession("127.0.0.3");
            session.open();
            // A linger of 0 makes close reset the connection, so the client's later close fails
            // with IOException.
            first.get().setSoLinger(true, 0);
            first.get().close();
            // Gives the reset time to reach the client before the session is closed.
            Thread.sleep(200);
            assertThrows(IOException.class, session::close);
            Future<Socket> second = device.submit(() -> acceptAndRegister(listener));
            // After the failed close, open must connect and register again on a new connection.
            session.open();
            session.close();
            second.get().close();
        }
    }

    /** Plays a device for one connection: answers its session registration with the request itself. */
    private static Socket acceptAndRegister(ServerSocket listener) throws IOException {
        Socket socket = listener.accept();
        // A 5 s read timeout keeps a client that never sends its registration from blocking the
        // device thread forever.
        socket.setSoTimeout(5000);
        byte[] register = new byte[28];
        // The registration request is read as exactly 28 bytes; readFully throws EOFException if
        // the client closes earlier.
        new DataInputStream(socket.getInputStream()).readFully(register);
        socket.getOutputStream().write(register);
        return socket;
    }
}
