package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

/**
 * Stand-in for the analytics exception parser: describes a throwable by its class, message and
 * the place it was thrown.
 */
public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] trace = t.getStackTrace();
        // Always the top frame; the real parser prefers a frame in the given packages.
        String where = trace.length > 0 ? " (@" + trace[0].getClassName() + ":" + trace[0].getMethodName() + ":" + trace[0].getLineNumber() + ")" : "";
        return t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : "") + where + " {" + threadName + "}";
    }
}
