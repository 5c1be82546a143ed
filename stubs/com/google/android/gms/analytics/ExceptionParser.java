// Stand-in for Google Analytics v4 (ExceptionParser), not the real library.
package com.google.android.gms.analytics;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
