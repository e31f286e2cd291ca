// Stand-in for the book-recognition SDK's logger: writes to android.util.Log at the level it is built with.
package com.visiontalk.vtloginsdk.logger;

import android.util.Log;

public class VTLogger {
    private final boolean debuggable;
    private final int logLevel;
    private final String appID;

    private VTLogger(Builder builder) {
        this.debuggable = builder.debuggable;
        this.logLevel = builder.logLevel;
        this.appID = builder.appID;
    }

    /**
     * The element of whoever called the method that called this one (e.g. the caller of LogUtils.d).
     */
    public static StackTraceElement getCallerStackTraceElement() {
        // Found from this method's own frame: the frames above it differ between ART and the JVM.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (int i = 0; i + 2 < trace.length; i++) {
            if (trace[i].getMethodName().equals("getCallerStackTraceElement")) {
                return trace[i + 2];
            }
        }
        return null;
    }

    public void v(StackTraceElement caller, String tag, String msg) {
        log(Log.VERBOSE, caller, tag, msg);
    }

    public void d(StackTraceElement caller, String tag, String msg) {
        log(Log.DEBUG, caller, tag, msg);
    }

    public void i(StackTraceElement caller, String tag, String msg) {
        log(Log.INFO, caller, tag, msg);
    }

    public void w(StackTraceElement caller, String tag, String msg) {
        log(Log.WARN, caller, tag, msg);
    }

    public void e(StackTraceElement caller, String tag, String msg) {
        log(Log.ERROR, caller, tag, msg);
    }

    /**
     * A debuggable logger writes every level; otherwise only levels from logLevel up (Log.WARN = 5).
     */
    private void log(int priority, StackTraceElement caller, String tag, String msg) {
        if (!debuggable && priority < logLevel) {
            return;
        }
        String where = caller == null ? "" : "(" + caller.getFileName() + ":" + caller.getLineNumber() + ") ";
        Log.println(priority, tag, "[" + appID + "] " + where + msg);
    }

    public static class Builder {
        private boolean debuggable;
        private int logLevel = Log.VERBOSE;
        private String appID = "";

        public Builder setDebuggable(boolean debuggable) {
            this.debuggable = debuggable;
            return this;
        }

        public Builder setLogLevel(int logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setAppID(String appID) {
            this.appID = appID;
            return this;
        }

        public VTLogger build() {
            return new VTLogger(this);
        }
    }
}
