/*
 * Preference dialog for a whole-number setting, stored with SharedPreferences putInt instead of as
 * a string. It uses its own layout's R.id.editText and hides the edit box it inherits. It fills
 * that box from the stored int when the dialog opens and writes the parsed value on OK; values not
 * yet stored, or that fail to parse, fall back to a default chosen from the key.
 */
package com.torbeto.cclibrary.LocalData;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.torbeto.calibreandroid.R;

/** Custom preference dialog box. Takes care of getting and persisting a numeric value. */

public class NumericPreference extends EditTextPreference
{
    /**
     * The field from the custom layout, found in onCreateDialogView, which runs before
     * onBindDialogView and onDialogClosed use it.
     */
    private EditText editText;
    
    public NumericPreference(Context context)
    {
        super(context);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }
    
    public NumericPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }
    
    public NumericPreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setDialogLayoutResource(R.layout.dialog_preference_numeric);
    }
    
    /**
     * Left empty on purpose, because the value is read from SharedPreferences as an int when the
     * dialog opens, not through the string-based default handling.
     */
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue)
    {
    }
    
    @Override
    protected View onCreateDialogView()
    {
        View view = super.onCreateDialogView();
        editText = (EditText) view.findViewById(R.id.editText);
        return view;
    }
    
    /**
     * The inherited edit box is still added to the view but hidden, so only the layout's own box
     * is visible.
     */
    @Override
    protected void onAddEditTextToDialogView(View dialogView, EditText editText)
    {
        editText.setVisibility(View.GONE);
        ((ViewGroup) dialogView).addView(editText);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        
        // If the key has no stored value yet, the default for that key from getDefaultValue is
        // used.
        int currentValue = getSharedPreferences().getInt(getKey(), getDefaultValue());
        editText.setText(Integer.toString(currentValue));
        editText.selectAll();
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        if (positiveResult)
        {
            String val = editText.getText().toString();
            // An empty box is saved as 0.
            if (val.length() == 0)
                val = "0";
            int newValue;
            try
            {
                newValue = Integer.parseInt(val);
            }
            catch (NumberFormatException e)
            {
                // Text that cannot be parsed, such as "12a" or a number too large for an int,
                // falls back to the key's default.
                newValue = getDefaultValue();
            }
            
            // commit() writes synchronously before the dialog finishes closing.
            getSharedPreferences().edit().putInt(getKey(), newValue).commit();
        }
    }
    
    /** Get the default value for our numeric preference, based on its key. */
    private int getDefaultValue()
    {
        // Matches the key against the known numeric setting keys and takes each default from
        // AppSettings; any other key gets 0.
        String key = getKey();
        Context context = getContext();
        
        if (key.equals(context.getString(R.string.pref_sizeBoldLine)))
            return AppSettings.getFontSize(getContext(), 0);
        if (key.equals(context.getString(R.string.pref_sizeNormalLine)))
            return AppSettings.getFontSize(getContext(), 1);
        if (key.equals(context.getString(R.string.pref_sizeBookDetails)))
            return AppSettings.getFontSize(getContext(), 2);
        if (key.equals(context.getString(R.string.pref_deleteNewsOlderThanDays)))
            return AppSettings.getDeleteNewsOlderThanDays(getContext());
        if (key.equals(context.getString(R.string.pref_cloudShowFirstLettersCount)))
            return AppSettings.getCloudShowFirstLettersCount(getContext());
        return 0;
    }
}
