/*
 * A static debug logger. Every entry point checks the enabled flag, then prefixes the message with
 * the calling class and method, found by scanning a fresh stack trace for the first frame outside
 * Logger. Debug text goes to Log.d and failures with their throwable go to Log.e, all under one
 * tag. The hex helpers format byte arrays for logging printer commands.
 */
package log;

import android.net.Uri;
import android.util.Log;

/**
 * The app's one logger: writes to android.util.Log under the calling class's name while enabled.
 */
public class Logger {

    private static final String TAG = "EscPosUsb";

    /**
     * Declared volatile so that a change made on one thread is seen by logging calls on other
     * threads; logging starts enabled.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String message) {
        if (enabled) {
            Log.d(TAG, caller() + " : " + message);
        }
    }

    /** Logs the name of the calling method. */
    public static void trace() {
        if (enabled) {
            Log.d(TAG, caller());
        }
    }

    public static void logUri(Uri uri) {
        // Goes through log, yet the reported caller is still the method that called logUri,
        // because caller skips every Logger frame.
        log("URI : " + uri);
    }

    public static void logException(Throwable throwable) {
        if (enabled) {
            Log.e(TAG, caller(), throwable);
        }
    }

    public static void error(String message, Throwable throwable) {
        if (enabled) {
            Log.e(TAG, caller() + " : " + message, throwable);
        }
    }

    /** Two hex digits, e.g. 0x1B gives "1B". */
    public static String formatByte(byte value) {
        // Masking with 0xFF stops negative bytes from printing as eight digits: (byte) 0x9B gives
        // "9B".
        return String.format("%02X", value & 0xFF);
    }

    /** The bytes as hex pairs separated by spaces. */
    public static String bytesToString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte value : bytes) {
            // A space goes only between pairs, so {0x1B, 0x40} gives "1B 40" and an empty array
            // gives an empty string.
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(formatByte(value));
        }
        return text.toString();
    }

    // The first stack frame outside this logger, as Class.method.
    private static String caller() {
        // The first frames belong to Logger itself, so they are skipped by class name rather than
        // by a fixed depth. Nested classes keep their $ part, as in Outer$Inner.run.
        for (StackTraceElement frame : new Throwable().getStackTrace()) {
            if (!frame.getClassName().equals(Logger.class.getName())) {
                String name = frame.getClassName();
                return name.substring(name.lastIndexOf('.') + 1) + "." + frame.getMethodName();
            }
        }
        // Reached only if every frame on the stack belongs to Logger.
        return TAG;
    }
}
