/*
 * Builds a small file browser inside an alert dialog: a path label, the current directory's
 * entries, a name box in mode 1, and up to three check boxes. chooseFile_or_Dir must run once to
 * create the views and the dialog before any click can reach onItemClick or choose. After that,
 * fillList rebuilds the shared names list whenever dir changes. Picking a file, or confirming a
 * typed name in mode 1, dismisses the dialog and reports the current directory, the full path and
 * all three check box states to the listener.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class ChooseFileDialog {

    public interface ChooseFileDialogListener {
        /**
         * dir is the directory being browsed and fullPath is the chosen file. The three flags are
         * the check boxes in order, including any box that was never shown.
         */
        void onChosenDir(String dir, String fullPath, boolean option1, boolean option2, boolean option3);
        /**
         * Decides which non-directory entries are listed; directories are always listed.
         */
        boolean isValidExtension(String fileName);
        void onCancelled();
    }

    private final Context context;
    /**
     * Mode 1 adds the name box and an OK button, and makes tapping a file copy its name into the
     * box instead of choosing it. Any other value chooses the file on tap.
     */
    private final int mode;
    private final String initialFileName;
    private final String title;
    private final boolean showBackupOptions;
    private final ChooseFileDialogListener listener;
    /**
     * The current directory. It changes as the user navigates and is the parent for typed names.
     */
    private File dir;
    /**
     * Backing list shared with the adapter. fillList mutates it in place and then notifies the
     * adapter, so the adapter must keep this same instance.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;
    private EditText nameBox;
    private final CheckBox[] options = new CheckBox[3];
    private AlertDialog dialog;

    public ChooseFileDialog(Context context, int mode, String initialFileName, String title, String startDir,
                            boolean showBackupOptions, ChooseFileDialogListener listener) {
        this.context = context;
        this.mode = mode;
        this.initialFileName = initialFileName;
        this.title = title;
        this.showBackupOptions = showBackupOptions;
        this.listener = listener;
        // A null, missing or non-directory start path falls back to the filesystem root "/".
        dir = startDir == null ? null : new File(startDir);
        if (dir == null || !dir.isDirectory())
            dir = new File("/");
    }

    public void chooseFile_or_Dir() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(context);
        layout.addView(pathView);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(names.get(position)));
        // Zero height with weight 1 lets the list take the leftover space, so the name box and
        // check boxes below it stay visible.
        layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        nameBox = new EditText(context);
        nameBox.setSingleLine();
        nameBox.setText(initialFileName);
        if (mode == 1)
            layout.addView(nameBox);
        // Without backup options the first label is 0, so the first check box is created but never
        // added. It still exists so that choose() can read it, and it reports false. Backup boxes
        // start checked; the others start unchecked.
        int[] labels = showBackupOptions ? new int[]{R.string.backupOptionSettings, R.string.backupOptionFolders, R.string.backupOptionDatabase}
                : new int[]{0, R.string.rotateCoverLeft, R.string.rotateCoverRight};
        for (int i = 0; i < 3; i++) {
            options[i] = new CheckBox(context);
            options[i].setChecked(showBackupOptions);
            if (labels[i] != 0) {
                options[i].setText(labels[i]);
                layout.addView(options[i]);
            }
        }
        AlertDialog.Builder builder = Data.getBuilder(context);
        builder.setTitle(title).setView(layout).setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int which) {
                listener.onCancelled();
            }
        });
        // OK is added with no listener and overridden after show(), so that pressing it with an
        // empty name leaves the dialog open.
        if (mode == 1)
            builder.setPositiveButton(android.R.string.ok, null);
        dialog = builder.show();
        if (mode == 1)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                // Blank or whitespace-only input is ignored. A typed name is resolved relative to
                // the current directory, for example "out.zip" in /sdcard becomes /sdcard/out.zip.
                String name = nameBox.getText().toString().trim();
                if (name.length() > 0)
                    choose(new File(dir, name));
            });
        fillList();
    }

    private void onItemClick(String name) {
        // ".." moves to the parent, and null from getParentFile at the root is ignored. Directory
        // entries carry a trailing "/", which File's path normalisation drops, so isDirectory
        // still sees the directory.
        File f = name.equals("..") ? dir.getParentFile() : new File(dir, name);
        if (f == null)
            return;
        if (f.isDirectory()) {
            dir = f;
            fillList();
        } else if (mode == 1) {
            nameBox.setText(f.getName());
        } else {
            choose(f);
        }
    }

    private void choose(File f) {
        // The dialog is dismissed before the listener runs, so the callback can open other UI
        // freely.
        dialog.dismiss();
        listener.onChosenDir(dir.getAbsolutePath(), f.getAbsolutePath(), options[0].isChecked(),
                options[1].isChecked(), options[2].isChecked());
    }

    /**
     * Directories come first, then files the listener accepts, each group sorted by String order
     * (case-sensitive), with ".." on top when a parent exists. For example, /a holding sub b,
     * z.epub and an unaccepted c.txt gives "..", "b/", "z.epub". An unreadable directory, where
     * listFiles returns null, lists only "..".
     */
    private void fillList() {
        names.clear();
        ArrayList<String> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null)
            for (File f : all) {
                if (f.isDirectory())
                    names.add(f.getName() + "/");
                else if (listener.isValidExtension(f.getName()))
                    files.add(f.getName());
            }
        Collections.sort(names);
        Collections.sort(files);
        names.addAll(files);
        if (dir.getParentFile() != null)
            names.add(0, "..");
        pathView.setText(dir.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }
}
