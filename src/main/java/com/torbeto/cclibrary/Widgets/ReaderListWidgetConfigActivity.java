/*
 * Configures the list widget by giving the shared config screen a minimum of 3 items, a maximum of
 * 50 and a default of 10, and a new list provider.
 */
package com.torbeto.cclibrary.Widgets;

public class ReaderListWidgetConfigActivity extends BaseWidgetConfigActivity {

    @Override
    protected int getMinimumCount() {
        return 3;
    }

    @Override
    protected int getMaximumCount() {
        return Math.min(50, 50);
    }

    @Override
    protected int getDefaultCount() {
        return 10;
    }

    @Override
    protected ReaderWidgetProvider getProvider() {
        return new ReaderListWidgetProvider();
    }


}
