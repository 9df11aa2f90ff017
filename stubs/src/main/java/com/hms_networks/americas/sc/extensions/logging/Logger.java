package com.hms_networks.americas.sc.extensions.logging;

/**
 * Stand-in for the SC extensions library's logger, written from the project's calls: prints each
 * message at or above the set level to standard output with its level name.
 */
public class Logger {
    private static final String[] NAMES = {"", "CRITICAL", "SERIOUS", "WARN", "INFO", "DEBUG", "TRACE"};
    private static int level = 4;

    /** Sets the level: 1 critical to 6 trace; INFO (4) until set. */
    public static synchronized void SET_LOG_LEVEL(int newLevel) { level = newLevel; }

    private static synchronized void log(int messageLevel, String message) {
        if (messageLevel <= level) System.out.println(NAMES[messageLevel] + ": " + message);
    }

    public static void LOG_CRITICAL(String message) { log(1, message); }
    public static void LOG_SERIOUS(String message) { log(2, message); }
    public static void LOG_WARN(String message) { log(3, message); }
    public static void LOG_INFO(String message) { log(4, message); }
    public static void LOG_DEBUG(String message) { log(5, message); }
    public static void LOG_EXCEPTION(Exception e) { log(2, String.valueOf(e)); }
}
