/*
 * Opens an item-selector dialog where the user picks which sorter columns appear as extra booklist
 * info for one stored preference slot. An anonymous helper fills the dialog's lists from the
 * Sorter and the current setting. When the dialog saves, the helper writes the user's ordered
 * choice back through AppSettings.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Sorter;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class BooklistExtendedInfoDialogs {

    /**
     * prefId picks the stored setting, and the same id is used for both the load and the save, so
     * each slot keeps its own column list.
     */
    public static void specifyItemsForBox(final Context context, final int prefId) {
        new ItemSelectorDialogListManager().showLineItemsSelectionDialog(context,
                new ItemSelectorDialogListManager.ItemSelectorDialogHelpers() {
                    @Override
                    public void loadItemSelectorDialogArrays(ArrayList<String> chosen, ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {
                        Sorter sorter = Sorter.getInstance();
                        for (String key : sorter.getBooklistDisplayableKeys()) {
                            // Keys that count as a none-sort are neither offered nor given a
                            // display name.
                            if (sorter.isNoneSort(key))
                                continue;
                            mapping.put(key, sorter.getColumnName(key));
                            chooseFrom.add(key);
                        }
                        // A null setting means nothing has been chosen yet, so chosen stays empty;
                        // otherwise its keys are added in the map's insertion order.
                        LinkedHashMap<String, String> current = AppSettings.getDisplayOnBooklistInfo(context, prefId);
                        if (current != null)
                            chosen.addAll(current.keySet());
                    }

                    @Override
                    public void saveItemSelectorDialogArrays(ArrayList<String> keys, ArrayList<String> names, ArrayList<String> all) {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        // keys and names are parallel lists paired by index, so names must hold at
                        // least as many items as keys. The LinkedHashMap keeps the user's order
                        // for display.
                        for (int i = 0; i < keys.size(); i++)
                            map.put(keys.get(i), names.get(i));
                        AppSettings.setDisplayOnBooklistInfo(context, map, prefId);
                    }
                },
                true, false, true, false, R.string.displayOnBooklistTitle,
                R.string.displayOnBooklistTitle, R.string.displayOnBooklistHelp);
    }
}
