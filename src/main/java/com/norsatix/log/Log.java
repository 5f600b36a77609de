/*
 * Static logging front end that sends every message to one SLF4J logger and to Firebase
 * Crashlytics. Each level method turns the tag into an SLF4J Marker, logs through the shared
 * logger, then passes the same message text to logToCrashlytics. A Crashlytics failure is logged
 * at debug level and swallowed, so logging calls do not throw because of it. isLoggable simply
 * asks Android's own Log.
 */
package com.norsatix.log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class Log {
    public static final String DIR_NAME = "logs";

    /**
     * One logger serves all tags, and the tag travels only as a Marker, so per-tag filtering must
     * match on markers rather than logger names.
     */
    private static Logger logger = LoggerFactory.getLogger(Log.class);

    public static boolean isLoggable(String tag, int level) {
        return android.util.Log.isLoggable(tag, level);
    }

    private static Marker getMarker(String tag) {
        return MarkerFactory.getMarker(tag);
    }

    public static void d(String tag, String msg) {
        logger.debug(getMarker(tag), msg);
        logToCrashlytics(tag, msg);
    }

    /**
     * Only the message text reaches Crashlytics; the tag and any throwable are dropped. Catching
     * Exception keeps logging working when Crashlytics cannot be obtained, for example with no
     * Firebase setup.
     */
    private static void logToCrashlytics(String tag, String msg) {
        try {
            FirebaseCrashlytics.getInstance().log(msg);
        } catch (Exception e) {
            logger.debug(getMarker(tag), "Failed to send log to FirebaseCrashlytics(Maybe no Firebase config.)", e);
        }
    }

    public static void d(String tag, String msg, Throwable tr) {
        logger.debug(getMarker(tag), msg, tr);
        logToCrashlytics(tag, msg);
    }

    public static void i(String tag, String msg) {
        logger.info(getMarker(tag), msg);
        logToCrashlytics(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        logger.info(getMarker(tag), msg, tr);
        logToCrashlytics(tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.warn(getMarker(tag), msg);
        logToCrashlytics(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        logger.warn(getMarker(tag), msg, tr);
        logToCrashlytics(tag, msg);
    }

    /**
     * The throwable's own message is used as the text for both the logger and Crashlytics.
     */
    public static void w(String tag, Throwable tr) {
        logger.warn(getMarker(tag), tr.getMessage(), tr);
        logToCrashlytics(tag, tr.getMessage());
    }

    public static void e(String tag, String msg) {
        logger.error(getMarker(tag), msg);
        logToCrashlytics(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        logger.error(getMarker(tag), msg, tr);
        logToCrashlytics(tag, msg);
    }
}
