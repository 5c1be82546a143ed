/*
 * Backs a ListView of file-format rows, each with a checkbox, up and down buttons and a folder
 * label. The rows are FormatsListItem objects held in one list. Clicks edit that list in place, by
 * toggling enabled or moving a row past its neighbour, and then call notifyDataSetChanged so that
 * getView redraws from it. Row views are recycled, so each one carries its current position as a
 * tag, written by getView and read by the click handlers at click time. The folder label opens a
 * ChooseFolder dialog for that row's extension and stores the dialog on the activity.
 */
package com.torbeto.cclibrary;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.ChooseFolder;
import com.torbeto.cclibrary.LocalData.Preferences;

import java.util.ArrayList;

public class FormatsListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    /**
     * Replaced as a whole by setData. getData hands out this same list, so edits made by callers
     * and by the row handlers are visible here.
     */
    private ArrayList<FormatsListItem> extensions = new ArrayList<>();

    /**
     * Used for inflating, resources and the night-mode setting, and to hold the open folder
     * chooser.
     */
    private Preferences activity;

    FormatsListAdapter(Preferences context) {
        inflater = LayoutInflater.from(context);
        activity = context;
    }

    @Override
    public int getCount() {
        return extensions.size();
    }

    @Override
    public Object getItem(int position) {
        return extensions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(ArrayList<FormatsListItem> data) {
        extensions = data;
        notifyDataSetChanged();
    }

    public ArrayList<FormatsListItem> getData() {
        return extensions;
    }

    /**
     * Built once per inflated row view and stored in that view's holder tag, so recycled views
     * keep their listeners.
     */
    class Holder {
        public Holder(View containingView) {
            checkbox = containingView.findViewById(R.id.eslr_format);
            Data.setCheckboxTextColor(activity, checkbox);
            upButton = containingView.findViewById(R.id.eslr_upButton);
            downButton = containingView.findViewById(R.id.eslr_downButton);
            folderRouting = containingView.findViewById(R.id.eslr_folderRouting);
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Finds the row through the position tag at click time, because the view may
                    // since have been rebound to another row. The checkbox state is written
                    // straight into the item, and nothing is redrawn.
                    getData().get((int) containingView.getTag(R.id.position)).enabled = ((CheckBox) v)
                            .isChecked();
                }
            });
            upButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) containingView.getTag(R.id.position);
                    // Row 0 cannot move up. For example, in rows [A,B,C], moving C (pos 2) up
                    // removes it to give [A,B], then inserts it at 1 to give [A,C,B].
                    if (pos > 0) {
                        ArrayList<FormatsListItem> data = getData();
                        FormatsListItem thisrow = data.get(pos);
                        data.remove(pos);
                        pos -= 1;
                        data.add(pos, thisrow);
                        notifyDataSetChanged();
                    }
                }
            });
            downButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int) containingView.getTag(R.id.position);
                    ArrayList<FormatsListItem> data = getData();
                    // The last row cannot move down. Any other row is reinserted one slot later;
                    // for example, A at 0 in [A,B,C] gives [B,A,C].
                    if (pos < data.size() - 1) {
                        FormatsListItem thisRow = data.get(pos);
                        data.remove(pos);
                        pos += 1;
                        data.add(pos, thisRow);
                        notifyDataSetChanged();
                    }
                }
            });
            folderRouting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the position from the label's own tag, which getView sets along with
                    // the row tag.
                    FormatsListItem item = extensions.get((int) v.getTag(R.id.position));
                    String fileType = item.extension;
                    ChooseFolder cf = new ChooseFolder(activity, fileType);
                    activity.folderChooserDialog = cf;
                    cf.setRefreshInfo(FormatsListAdapter.this, item);
                    cf.show();
                }
            });
            containingView.setTag(R.id.holder, this);
        }

        CheckBox checkbox;
        View upButton;
        View downButton;
        TextView folderRouting;
    }

    @Override
    public View getView(int whichRow, View convertView, ViewGroup parent) {
        Holder holder;
        // A null convertView means a fresh row and holder must be built; otherwise the holder
        // saved in the tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.extensions_selection_list_row, null);
            holder = new Holder(convertView);
        } else {
            holder = (Holder) convertView.getTag(R.id.holder);
        }
        // Every field is rebound on each call because a recycled view still shows its previous
        // row.
        holder.checkbox.setChecked(extensions.get(whichRow).enabled);
        holder.checkbox.setText(extensions.get(whichRow).extension);
        holder.folderRouting.setText(extensions.get(whichRow).folderPath);
        holder.folderRouting.setTag(R.id.position, whichRow);
        // colour code the text (secondary colour if the default)
        if (holder.folderRouting.getText().equals(FormatsListItem.getDefaultFolderName(activity))) {
            ColorStateList theseColours = activity.getResources().getColorStateList(
                    R.color.storage_folder_colors_secondary);
            holder.folderRouting.setTextColor(theseColours);
        } else {
            if (AppSettings.getNightViewSelected(activity)) {
                ColorStateList theseColours = activity.getResources().getColorStateList(
                        R.color.storage_folder_colors_primary_night_mode);
                holder.folderRouting.setTextColor(theseColours);
            } else {
                ColorStateList theseColours = activity.getResources().getColorStateList(
                        R.color.storage_folder_colors_primary);
                holder.folderRouting.setTextColor(theseColours);
            }
        }
        // Written last; the click handlers depend on this tag being current.
        convertView.setTag(R.id.position, whichRow);
        return convertView;
    }
}
