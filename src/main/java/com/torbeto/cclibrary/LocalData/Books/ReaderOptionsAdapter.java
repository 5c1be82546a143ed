/*
 * Backs a dialog's list of reader options: each row shows one option's icon and name, and tapping
 * a row opens the book with that option through FileManager.openBook. One click listener serves
 * every row and finds the tapped option from a position tag that getView refreshes on each bind.
 * When the dialog's checkbox is ticked, the option's package is saved as default reader for the
 * extension stored in the checkbox's tag, then the dialog is dismissed.
 */
package com.torbeto.cclibrary.LocalData.Books;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

public class ReaderOptionsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ReaderOption [] data;
    private Dialog dialog;
    private Context context;
    private String source;

    private class Holder
    {
        ImageView image;
        TextView text;

        /**
         * Caches the row's child views under the holder tag so recycled rows skip the lookups.
         */
        Holder(View row)
        {
            image = (ImageView) row.findViewById(R.id.image);
            text = (TextView) row.findViewById(R.id.text);
            row.setTag(R.id.holder, this);
        }
    }

    ReaderOptionsAdapter(Dialog dialog, ReaderOption [] data, String source)
    {
        this.dialog = dialog;
        // Context and inflater come from the dialog, so rows are inflated with the dialog's
        // context.
        this.context = dialog.getContext();
        inflater = LayoutInflater.from(context);
        this.data = data;
        this.source = source;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int i) {
        return data[i];
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Shared by all rows; the tapped row is identified by its position tag, not by captured state.
     */
    private View.OnClickListener rowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = (int) view.getTag(R.id.position);
            FileManager.openBook(context, data[pos], source);
            // Now, (maybe) remember this reader as the default for this extension.
            CheckBox cb = (CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox);
            Data.setCheckboxTextColor(context,cb);
            if (cb.isChecked()) {
                String extension = (String) cb.getTag(R.id.extension);
                AppSettings.setDefaultReader(view.getContext(), extension, data[pos].getPackageName());
            }
            dialog.dismiss();
        }
    };

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Holder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.reader_options_row, null);
            view.setOnClickListener(rowClick);
            holder = new Holder(view);
        } else {
            holder = (Holder) view.getTag(R.id.holder);
        }
        // Reset on every bind, since a recycled row may have shown another position before.
        view.setTag(R.id.position,i);
        holder.image.setImageDrawable(data[i].drawable);
        holder.text.setText(data[i].name);
        return view;
    }

    public static class ReaderOption
    {
        private String name;
        private Drawable drawable;
        private Intent intent;
        private String lpath;

        public ReaderOption(String name, Drawable drawable, Intent intent, String lpath)
        {
            this.name=name;
            this.drawable=drawable;
            this.intent=intent;
            this.lpath=lpath;
        }

        /**
         * An explicit component's package comes first; otherwise the intent's own package is
         * returned, which may be null.
         */
        public String getPackageName() {
            if (intent.getComponent() != null)
                return intent.getComponent().getPackageName();
            return intent.getPackage();
        }

        public Intent getIntent() {
            return intent;
        }

        public String getLpath() {
            return lpath;
        }
    }
}
