/*
 * Static logging facade that writes to Android's log and can also forward messages to the client's
 * message listener. The four-argument overloads send the message to the message client when a
 * client instance exists and is initialized. They then always fall through to the three-argument
 * overload, which prints only if logLevel reaches that method's threshold.
 */
package com.quasatec.android.client.utils;

import com.quasatec.android.client.CcsClient;

public class Log {


    /**
     * Higher values print more: verbose needs at least 5, debug 4, info 3, warn 2 and error 1. The
     * default, android.util.Log.ERROR, equals 6, so every level prints until setLogLevel lowers
     * it, and 0 prints nothing.
     */
    private static int logLevel = android.util.Log.ERROR;

    /**
     * Category values. The checks below never filter on them.
     */
    public final static int SDK = 10;
    public final static int CLIENT = 11;

    private Log() {

    }

    public static int getLogLevel() {

        return logLevel;
    }

    public static void setLogLevel(int level) {

        logLevel = level;
    }

    public static void v(String tag, String msg, int category, int severity) {

        // Both checks must pass before a message is forwarded, so messages are forwarded only
        // while a client is initialized. The Android priority constant and the caller's severity
        // travel separately.
        if (CcsClient.getInstance() != null && CcsClient.isInitialized()) {

            CcsClient.getInstance().getMessageClient().onLog(android.util.Log.VERBOSE, severity, msg);
        }

        // Forwarding never replaces local printing; the logLevel gate below still decides on its
        // own whether the message reaches the Android log.
        v(tag, msg, category);
    }

    public static void v(String tag, String msg, int category) {

        if (logLevel >= 5) {

            android.util.Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg, int category, int severity) {

        if (CcsClient.getInstance() != null && CcsClient.isInitialized()) {

            CcsClient.getInstance().getMessageClient().onLog(android.util.Log.DEBUG, severity, msg);
        }

        d(tag, msg, category);
    }

    public static void d(String tag, String msg, int category) {

        if (logLevel >= 4) {

            android.util.Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg, int category, int severity) {

        if (CcsClient.getInstance() != null && CcsClient.isInitialized()) {

            CcsClient.getInstance().getMessageClient().onLog(android.util.Log.INFO, severity, msg);
        }

        i(tag, msg, category);
    }

    public static void i(String tag, String msg, int category) {
        if (logLevel >= 3) {

            android.util.Log.i(tag, msg);
        }
    }

    public static void w(String tag, String msg, int category, int severity) {

        if (CcsClient.getInstance() != null && CcsClient.isInitialized()) {

            CcsClient.getInstance().getMessageClient().onLog(android.util.Log.WARN, severity, msg);
        }

        w(tag, msg, category);
    }

    public static void w(String tag, String msg, int category) {

        if (logLevel >= 2) {

            android.util.Log.w(tag, msg);
        }
    }

    public static void e(String tag, String msg, int category, int severity) {

        if (CcsClient.getInstance() != null && CcsClient.isInitialized()) {

            CcsClient.getInstance().getMessageClient().onLog(android.util.Log.ERROR, severity, msg);
        }

        e(tag, msg, category);
    }

    public static void e(String tag, String msg, int category) {

        if (logLevel >= 1) {

            android.util.Log.e(tag, msg);
        }
    }
}
