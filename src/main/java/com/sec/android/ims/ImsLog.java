/*
 * Static helpers that write messages to the Android log under one shared tag. Output is gated by a
 * level read once from a system property. m logs at mandatory level or above, d at debug or above,
 * v only at verbose, and e always. Each family takes either an object, whose simple class name
 * prefixes the message, or a caller-supplied name.
 */
package com.sec.android.ims;

import android.os.SystemProperties;
import android.util.Log;

public class ImsLog {
    static final boolean DEBUG_ENABLE = true;
    public static int NO_LOG = 0;
    public static int MANDATORY = 1;
    public static int DEBUG = 2;
    public static int VERBOSE = 3;
    public static int LEVEL = NO_LOG;

    /**
     * Read once at class load and defaults to MANDATORY when the property is unset. Any value
     * outside 1 to 3, such as NO_LOG, silences m, d and v.
     */
    private static int logLevel = SystemProperties.getInt("persist.radio.imsfwloglevel", MANDATORY);

    public static void m(Object classObject, String aMessage) {
        // The class name is fetched before the level check, so a null classObject throws even when
        // nothing would be logged.
        String className = classObject.getClass().getName();
        if(logLevel == MANDATORY || logLevel == DEBUG || logLevel == VERBOSE) {
            // Drops the package, so "com.a.Foo" gives "Foo". With no dot, lastIndexOf returns -1
            // and the whole name is kept.
            String simpleClassName = className.substring(className.lastIndexOf('.')+1);
            Log.d (
                    "IMSFW",
                    simpleClassName + ": " + aMessage);
        }
    }

    public static void m(String funcName, String aMessage) {
        if(logLevel == MANDATORY || logLevel == DEBUG || logLevel == VERBOSE) {
            Log.d (
                    "IMSFW",
                    funcName + ": " + aMessage);
        }
    }

    public static void d(Object classObject, String aMessage) {
        String className = classObject.getClass().getName();
        // Passes at DEBUG or VERBOSE, so the levels act as rising thresholds.
        if(logLevel == DEBUG || logLevel == VERBOSE) {
            String simpleClassName = className.substring(className.lastIndexOf('.')+1);
            Log.d (
                    "IMSFW",
                    simpleClassName + ": " + aMessage);
        }
    }

    public static void d(String funcName, String aMessage) {
        if(logLevel == DEBUG || logLevel == VERBOSE) {
            Log.d (
                    "IMSFW",
                    funcName + ": " + aMessage);
        }
    }

    public static void v(Object classObject, String aMessage) {
        String className = classObject.getClass().getName();
        // Passes only at VERBOSE and writes at Android's verbose priority.
        if(logLevel == VERBOSE) {
            String simpleClassName = className.substring(className.lastIndexOf('.')+1);
            Log.v (
                    "IMSFW",
                    simpleClassName + ": " + aMessage);
        }
    }

    public static void v(String funcName, String aMessage) {
        if(logLevel == VERBOSE) {
            Log.v (
                    "IMSFW",
                   funcName + ": " + aMessage);
        }
    }

    public static void e(Object classObject, String aMessage) {
        String className = classObject.getClass().getName();
        // Has no level check, so errors appear even at NO_LOG.
        String simpleClassName = className.substring(className.lastIndexOf('.')+1);
        Log.e (
                "IMSFW",
                simpleClassName + ": " + aMessage);
    }

    public static void e(String funcName, String aMessage) {
        Log.e (
                "IMSFW",
                funcName + ": " + aMessage);
    }
}
