/*
 * Reads host events from standard input one line at a time and drives the server once it has
 * registered. A config event checks the new parameters, restores the old map if the check throws,
 * then applies them. Advise, unadvise and put track tags by topic and IO name, and stop ends the
 * loop.
 */
package com.ewon.ewonitf;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Ewon Java runtime's event manager: plays the host's part by reading host events
 * typed on standard input, one a line, and driving the registered {@link IOServer}.
 */
public class EventHandlerThread extends Thread {
    private static final String USAGE = "host: events are config KEY=VALUE..., advise TOPIC IONAME,"
            + " unadvise TOPIC IONAME, put TOPIC IONAME VALUE, stop";
    private final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    private final Map<String, IOTag> tags = new HashMap<>();

    /** The stand-in reads events as soon as it runs, whatever autorun says. */
    public EventHandlerThread(boolean autorun) { super("event-handler"); }

    public void runEventManagerInThread() { start(); }

    public void run() {
        try {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words[0].isEmpty()) continue;
                IOServer server = IOServer.awaitRegistered();
                try {
                    if (handle(server, words)) return;
                } catch (Exception e) {
                    System.out.println("host: " + words[0] + " failed: " + e);
                }
            }
        } catch (Exception e) {
            System.out.println("host: event thread ended: " + e);
        }
    }

    /** Handles one event; true when the host is to stop. */
    private boolean handle(IOServer server, String[] words) throws Exception {
        String key = words.length > 2 ? words[1] + " " + words[2] : "";
        if (words[0].equals("config")) {
            Map<String, String> old = server.config;
            server.config = new HashMap<>(old);
            for (int i = 1; i < words.length; i++) {
                String[] pair = words[i].split("=", 2);
                server.config.put(pair[0], pair.length > 1 ? pair[1] : "");
            }
            try {
                server.onPassConfig(false, true);
            } catch (Exception e) {
                server.config = old;
                System.out.println("config rejected: " + e.getMessage());
                return false;
            }
            server.onPassConfig(true, false);
        } else if (words[0].equals("advise") && words.length == 3) {
            IOTag tag = server.onGetIoInfo(words[1], words[2]);
            tags.put(key, tag);
            server.onAdviseIo(tag);
        } else if ((words[0].equals("unadvise") && words.length == 3) || (words[0].equals("put") && words.length == 4)) {
            IOTag tag = words[0].equals("put") ? tags.get(key) : tags.remove(key);
            if (tag == null) System.out.println("host: " + key + " is not advised");
            else if (words[0].equals("put")) server.onPutIo(tag, new IOValue(words[3]));
            else server.onUnadviseIo(tag);
        } else if (words[0].equals("stop")) {
            server.onStop();
            System.out.println("host: server stopped");
            return true;
        } else {
            System.out.println(USAGE);
        }
        return false;
    }
}
