/*
 * Configures the stack widget with a minimum of 3 items, a maximum of 20 and a default of 6, and
 * adds a loop checkbox. The checkbox choice is saved per widget id and later read by
 * ReaderStackWidgetProvider to pick its layout.
 */
package com.torbeto.cclibrary.Widgets;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.LinkedHashMap;

public class ReaderStackWidgetConfigActivity extends BaseWidgetConfigActivity {

    @Override
    protected int getMinimumCount() {
        return 3;
    }

    @Override
    protected int getMaximumCount() {
        // The smaller of 20 and 50, so the cap is 20.
        return Math.min(20, 50);
    }

    @Override
    protected int getDefaultCount() {
        return 6;
    }

    @Override
    protected void setupOtherWidgets(int widget_id) {
        // The list config screen does not override this hook, so only the stack screen shows the
        // loop option.
        LinearLayout loop_layout = findViewById(R.id.readerStackViewLoopLayout);
        loop_layout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void finishOtherWidgets(int widget_id) {
        CheckBox loop_box = findViewById(R.id.readerStackWidgetLoopBox);
        // The whole map is read, this widget's entry is set or overwritten, and the map is written
        // back, so saved choices for other widgets are kept.
        LinkedHashMap<Integer, Boolean> loop_info = AppSettings.getStackWidgetWrap(this);
        loop_info.put(widget_id, loop_box.isChecked());
        AppSettings.setStackWidgetWrap(this, loop_info);
    }

    @Override
    protected ReaderWidgetProvider getProvider() {
        return new ReaderStackWidgetProvider();
    }

}
