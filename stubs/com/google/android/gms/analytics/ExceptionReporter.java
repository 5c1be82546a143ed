// Stand-in for Google Analytics v4 (ExceptionReporter), not the real library: records an exception hit, then hands the crash to the wrapped handler.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler original;
    private ExceptionParser parser;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler original, Context context) {
        this.tracker = tracker;
        this.original = original;
        parser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(ExceptionParser parser) { this.parser = parser; }

    public void uncaughtException(Thread thread, Throwable e) {
        try {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "exception");
            hit.put("&exd", parser.getDescription(thread.getName(), e));
            hit.put("&exf", "1");
            // In this stub the hit only goes into the Tracker's in-memory list; the public library
            // queues hits for sending to Google Analytics.
            tracker.send(hit);
        } catch (Throwable ignored) {
        }
        if (original != null) original.uncaughtException(thread, e);
    }
}
