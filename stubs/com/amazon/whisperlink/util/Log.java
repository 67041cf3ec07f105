// Stand-in for the platform's logger: writes through android.util.Log.
package com.amazon.whisperlink.util;

public final class Log {

    /**
     * The kinds of metric and performance marks the platform's log handlers take.
     */
    public interface LogHandler {
        enum Metrics {
            COUNTER, RECORD
        }

        enum PerfIndicator {
            START, END
        }
    }

    private Log() {
    }

    public static void debug(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void debug(String tag, String message, Throwable t) {
        android.util.Log.d(tag, message, t);
    }

    public static void info(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void warning(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        android.util.Log.e(tag, message, t);
    }

    public static void metric(String component, String name, LogHandler.Metrics type, double value) {
        android.util.Log.i("Metric", component + ":" + name + ":" + type + "=" + value);
    }

    public static void perf(String tag, String name, String message, LogHandler.PerfIndicator mark) {
        android.util.Log.v(tag, "perf " + name + " " + mark + ": " + message);
    }
}
