package app.util;

/**
 * The switch for the app's logging: when true, it keeps the log lines of its callers quiet. It is
 * false, so the app logs.
 */
public final class DebugFlags {
    public static boolean loggingDisabled = false;

    private DebugFlags() {
    }
}
