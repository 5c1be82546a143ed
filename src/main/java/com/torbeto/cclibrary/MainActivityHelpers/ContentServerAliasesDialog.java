/*
 * Lets the user edit display aliases for the content-server names stored in AppSettings: one
 * labelled text box per map entry, saved back on OK. Boxes are created in the map's key order and
 * read back by position in that same order, so the map must keep its keys unchanged while the
 * dialog is open.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ContentServerAliasesDialog {

    public void show(final Context context) {
        LinkedHashMap<String, String> aliases = AppSettings.getCSAliases(context);
        // With no stored map, an empty one is used, and the dialog then shows only the message
        // below.
        final LinkedHashMap<String, String> map = aliases == null ? new LinkedHashMap<>() : aliases;
        final ArrayList<EditText> boxes = new ArrayList<>();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (String name : map.keySet()) {
            TextView label = new TextView(context);
            label.setText(name);
            layout.addView(label);
            EditText box = new EditText(context);
            box.setSingleLine();
            box.setText(map.get(name));
            layout.addView(box);
            boxes.add(box);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(layout);
        AlertDialog.Builder builder = Data.getBuilder(context);
        builder.setTitle(R.string.csAliasesTitle).setView(scroll);
        if (map.isEmpty())
            builder.setMessage(R.string.csAliasesNone);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int i = 0;
                for (String name : map.keySet()) {
                    String alias = boxes.get(i++).getText().toString().trim();
                    // A blank alias resets to the name itself; clearing the box for "Home" stores
                    // "Home" → "Home". Replacing the value for an existing key while iterating
                    // keySet is not a structural change, so the loop is allowed.
                    map.put(name, alias.length() > 0 ? alias : name);
                }
                AppSettings.setCSAliases(context, map);
            }
        });
        builder.show();
    }
}
