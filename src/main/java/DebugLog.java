/**
 * Collects messages in one static string, each followed by an ampersand.
 */
public final class DebugLog {
    private static String log = "";

    public static void appendLog(final String message) {
        DebugLog.log = DebugLog.log + message + "&";
    }
}
