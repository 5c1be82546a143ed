/*
 * Lets the user set how many books an app widget lists and its colour, then saves both and redraws
 * the widget. Subclasses give the count range, the default count and the provider, and can add
 * their own controls through setupOtherWidgets and store them through finishOtherWidgets. Saved
 * values live in two AppSettings maps keyed by widget id: onCreate reads them to preset the
 * controls, and the OK button writes them back before the provider's onUpdate runs and the
 * activity finishes with RESULT_OK. Leaving any other way keeps RESULT_CANCELED.
 */
package com.torbeto.cclibrary.Widgets;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;

import java.util.LinkedHashMap;

import yuku.ambilwarna.AmbilWarnaDialog;

public abstract class BaseWidgetConfigActivity extends AppCompatActivity {
    /**
     * Read from the launching intent, or INVALID_APPWIDGET_ID when the extra is absent; it is the
     * key for both settings maps and for the update.
     */
    private int widgetId;
    /**
     * Holds the latest colour picked in the dialog; it is 0 (Color.TRANSPARENT) when this widget
     * has no saved colour yet.
     */
    private int color;

    protected abstract int getMinimumCount();

    protected abstract int getMaximumCount();

    protected abstract int getDefaultCount();

    protected abstract ReaderWidgetProvider getProvider();

    protected void setupOtherWidgets(int widget_id) {
    }

    protected void finishOtherWidgets(int widget_id) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that leaving with Back, or a crash, reports a cancel, and
        // the host then drops a widget that was never configured.
        setResult(RESULT_CANCELED);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        setContentView(R.layout.reader_widget_config);
        final NumberPicker countPicker = findViewById(R.id.readerWidgetCount);
        countPicker.setMinValue(getMinimumCount());
        countPicker.setMaxValue(getMaximumCount());
        Integer count = AppSettings.getWidgetCountInfo(this).get(widgetId);
        // A saved count wins over getDefaultCount; the saved value is not clamped here, so it
        // should lie between the picker's minimum and maximum.
        countPicker.setValue(count != null ? count : getDefaultCount());
        Integer oldColor = AppSettings.getWidgetColorInfo(this).get(widgetId);
        color = oldColor != null ? oldColor : 0;
        final Button colorButton = findViewById(R.id.readerWidgetColor);
        colorButton.setBackgroundColor(color);
        // onOk stores the new colour in the field, which the OK handler reads later, and repaints
        // the button; onCancel keeps the previous colour.
        colorButton.setOnClickListener(v -> MainActivityDialogs.showColorPicker(this, color, new AmbilWarnaDialog.OnAmbilWarnaListener() {
            public void onOk(AmbilWarnaDialog dialog, int newColor) {
                color = newColor;
                colorButton.setBackgroundColor(color);
            }

            public void onCancel(AmbilWarnaDialog dialog) {
            }
        }));
        // Runs after the base controls are set up and before OK can be pressed, so subclass
        // controls are ready when finishOtherWidgets is called.
        setupOtherWidgets(widgetId);
        findViewById(R.id.readerWidgetOk).setOnClickListener(v -> {
            // Each map is read in full, changed for this id only and written back, so other
            // widgets keep their entries; put replaces any earlier value for the same id.
            LinkedHashMap<Integer, Integer> counts = AppSettings.getWidgetCountInfo(this);
            counts.put(widgetId, countPicker.getValue());
            AppSettings.setWidgetCountInfo(this, counts);
            LinkedHashMap<Integer, Integer> colors = AppSettings.getWidgetColorInfo(this);
            colors.put(widgetId, color);
            AppSettings.setWidgetColorInfo(this, colors);
            finishOtherWidgets(widgetId);
            // Redraws the widget straight away through the provider, so it shows the new count and
            // colour.
            getProvider().onUpdate(this, AppWidgetManager.getInstance(this), new int[]{widgetId});
            // The host expects the widget id in the result intent to confirm the placement.
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });
    }
}
