/*
 * Static logging facade that forwards each level to one shared logger, built when the class loads
 * with debugging off and log level 5. Each call hands the logger a caller stack element from the
 * logger's own helper together with the tag and message.
 */
package com.ni.lovebook.utils;

import com.visiontalk.vtloginsdk.logger.VTLogger;

public class LogUtils {
    private static VTLogger logger = new VTLogger.Builder()
            .setDebuggable(false)
            .setLogLevel(5)
            .setAppID("com.ni.lovebook")
            .build();

    public static void i(String tag, String msg) {
        logger.i(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void v(String tag, String msg) {
        logger.v(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void d(String tag, String msg) {
        logger.d(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void w(String tag, String msg) {
        logger.w(VTLogger.getCallerStackTraceElement(), tag, msg);
    }

    public static void e(String tag, String msg) {
        logger.e(VTLogger.getCallerStackTraceElement(), tag, msg);
    }
}
