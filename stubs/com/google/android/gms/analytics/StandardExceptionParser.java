// Stand-in for Google Analytics v4 (StandardExceptionParser), not the real library: describes an exception by class, place and thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser implements ExceptionParser {
    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {}

    public String getDescription(String threadName, Throwable t) {
        StackTraceElement[] st = t.getStackTrace();
        return t.getClass().getSimpleName() + (st.length > 0 ? " (@" + st[0].getClassName() + ":" + st[0].getMethodName() + ":" + st[0].getLineNumber() + ")" : "") + " {" + threadName + "}";
    }
}
