package app.util;

/**
 * Switches for the app's logging. Each flag, when true, keeps the log lines of its callers quiet;
 * all are false, so the app logs.
 */
public final class DebugFlags {
    public static boolean loggingDisabled = false;
    public static boolean debugLogging = false;
    public static boolean debug = false;
    public static boolean skipLogs = false;
    public static boolean suppressLogs = false;
    public static boolean silent = false;
    public static boolean DEBUG = false;

    private DebugFlags() {
    }
}
