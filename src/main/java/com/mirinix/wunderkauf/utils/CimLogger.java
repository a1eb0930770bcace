package com.mirinix.wunderkauf.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public abstract class CimLogger {
    private static String LOG_TAG = "Wunderkauf";
    /**
     * The default of 8 is above Log.ASSERT (7), so nothing is logged until setLogLevel lowers the
     * level.
     */
    private static int LOG_LEVEL = 8;
    /*
		 * Release log level, above every android log priority
		 * */
    public static final int PROD = 8;
    /*
    * Log length of base package name; used when log originates in an actual class to replace package name with LOG_TAG
    * */
    private static final int BASE_PACKAGE_LENGTH = "com.mirinix.wunderkauf".length();

    private static void log(@NonNull String message, int logLevel) {
        if (logLevel < LOG_LEVEL) {
            return;
        }

        // Index 5 skips the two runtime stack-trace frames, getCallingTrace, log and the v/d/i/w/e
        // wrapper, and lands on the caller. Calling log by any other path shifts the index.
        int FIRST_CALLING_TRACE = 5;
        StackTraceElement trace = getCallingTrace(FIRST_CALLING_TRACE);

        String prettyPrefix = LOG_TAG;
        if (trace != null) {
            // Cuts off the base package: "com.mirinix.wunderkauf.utils.Badger" becomes
            // ".utils.Badger". This assumes the caller lives under that package.
            prettyPrefix = trace.getClassName().substring(BASE_PACKAGE_LENGTH);
        }

        Log.println(logLevel, prettyPrefix, wrapMessage(message, trace));
    }

    public static void setLogLevel(int logLevel) {
        CimLogger.LOG_LEVEL = logLevel;
    }

    public static void setTag(String tag) {
        CimLogger.LOG_TAG = tag;
    }

    public static void v(@NonNull String message) {
        log(message, Log.VERBOSE);
    }

    public static void d(@NonNull String message) {
        log(message, Log.DEBUG);
    }

    public static void i(@NonNull String message) {
        log(message, Log.INFO);
    }

    public static void w(@NonNull String message) {
        log(message, Log.WARN);
    }

    public static void e(@NonNull String message) {
        log(message, Log.ERROR);
    }

    /**
     * Formats the supplied message prepending line number and method name of the originating code.
     * If no trace is specified the original message is returned.
     * @param message message to log
     * @param trace originating stack element, may be null
     * @return the formatted message
     */
    private static String wrapMessage(@NonNull String message, @Nullable StackTraceElement trace) {
        String messageOut = message;
        if (trace != null) {
            int line = trace.getLineNumber();
            String methodName = trace.getMethodName();
            // Produces, for example, "onClick:114 - message".
            messageOut =  methodName + ":" + line + " - " + message;
        }
        return messageOut;
    }

    @Nullable
    private static StackTraceElement getCallingTrace(int level) {
        StackTraceElement [] traces = Thread.currentThread().getStackTrace();
        StackTraceElement trace = null;
        if (traces.length > level) {
            trace = traces[level];
        }
        return trace;
    }
}
