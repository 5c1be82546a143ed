/*
 * Shows a checklist dialog of items with a reset row beneath the list. The caller's
 * ItemSelectorDialogHelpers fills three collections: the checked keys, every key seen before, and
 * a key-to-name map. addLineItems turns these into rows for the adapter. OK reads the adapter's
 * rows back and returns the checked keys, their names and every key through the helper's save
 * method. The collections and the two mode flags live in fields, because the reset listener calls
 * addLineItems again long after the show method has returned.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.LocalData.AppSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class ItemSelectorDialogListManager {

    /**
     * Rows handed to the adapter; the reset button replaces this list with a freshly built one.
     */
    ArrayList<ItemSelectorDialogListItem> allItems;
    /**
     * Keys the helper reports as checked, in their saved order; in move mode that order becomes
     * the top of the list.
     */
    ArrayList<String> selectedItems;
    /**
     * Keys the helper has seen before; in move mode a displayable key missing from here is treated
     * as new and shown checked.
     */
    ArrayList<String> allKnownItems;
    /**
     * Key to display name in insertion order; a key is only ever shown if it is present here.
     */
    LinkedHashMap<String, String> allDisplayableItems;
    /**
     * Both flags are copied from the show call so that addLineItems sees the same settings when
     * the reset button calls it later.
     */
    private boolean showUpDownButtons;
    private boolean resetSetsSelected;

    public void showLineItemsSelectionDialog(final Context context, final ItemSelectorDialogHelpers helper, boolean showMoveButtons, boolean sortItems, final boolean allowEmptyList, boolean resetToChecked, int titleResource, final int helpTitle, final int helpText) {
        showUpDownButtons = showMoveButtons;
        resetSetsSelected = resetToChecked;
        final AlertDialog.Builder alert = Data.getBuilder(context);
        final ListView linesList = (ListView) LayoutInflater.from(context).inflate(R.layout.item_selector_dialog_list, null);
        LinearLayout newButtonRow = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.item_selector_dialog_list_row_footer, null);
        final Button resetButton = (Button) newButtonRow.findViewById(R.id.bds_resetButton);
        if (AppSettings.getNightViewSelected(context)) {
            resetButton.setBackgroundDrawable(new ColorDrawable(0xFF707070));
        }
        // The footer is added as non-selectable, so tapping the reset row is not treated as a list
        // item click.
        linesList.addFooterView(newButtonRow, null, false);
        alert.setView(linesList);
        alert.setTitle(titleResource);
        allItems = new ArrayList<>();
        selectedItems = new ArrayList<>();
        allKnownItems = new ArrayList<>();
        allDisplayableItems = new LinkedHashMap<>();
        // The helper fills these empty collections in place; they must be populated before
        // addLineItems reads them.
        helper.loadItemSelectorDialogArrays(selectedItems, allKnownItems, allDisplayableItems);
        addLineItems(allItems, false);
        final ItemSelectorDialogListAdapter myAdapter = new ItemSelectorDialogListAdapter(context, showMoveButtons, sortItems);
        myAdapter.setData(allItems);
        linesList.setAdapter(myAdapter);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the checked and known lists are cleared and the display map is kept. Every
                // displayable key is then treated as new or unchecked, and its flag comes from
                // resetSetsSelected. For example, with names A, B, C, selected [B] and known [A,
                // B, C], move mode first gives B checked, then A and C unchecked. After reset it
                // gives A, B, C in map order, all set to resetSetsSelected.
                selectedItems = new ArrayList<>();
                allKnownItems = new ArrayList<>();
                allItems = new ArrayList<>();
                addLineItems(allItems, true);
                myAdapter.setData(allItems);
            }
        });
        alert.setNegativeButton(android.R.string.cancel, doNothingClick);
        final DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                // The adapter's list is read rather than allItems, so any reordering done with the
                // move buttons appears in the saved order.
                ArrayList<ItemSelectorDialogListItem> dataArray = myAdapter.getData();
                ArrayList<String> tags = new ArrayList<>();
                ArrayList<String> tagNames = new ArrayList<>();
                ArrayList<String> allTags = new ArrayList<>();
                for (ItemSelectorDialogListItem item : dataArray) {
                    if (item.isEnabled()) {
                        tags.add(item.getKey());
                        tagNames.add(item.getDisplayName());
                    }
                    allTags.add(item.getKey());
                }
                // When an empty selection is refused, a message is shown and the list dialog stays
                // open. This only works because onShow replaces the button's own click handling.
                if (!allowEmptyList && tags.size() == 0) {
                    AlertDialog.Builder JSalert = Data.getBuilder(context);
                    JSalert.setMessage(R.string.noItemsAreChecked).setCancelable(false).setPositiveButton("OK", doNothingClick);
                    JSalert.show();
                } else {
                    // The dialog is dismissed by hand here, because the replaced positive-button
                    // handler no longer closes it automatically.
                    dialog.dismiss();
                    helper.saveItemSelectorDialogArrays(tags, tagNames, allTags);
                }
            }
        };
        alert.setPositiveButton(android.R.string.ok, okClick);
        alert.setNeutralButton(R.string.help, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int whichButton) {
                AlertDialog.Builder JSalert = Data.getBuilder(context);
                JSalert.setTitle(helpTitle);
                JSalert.setMessage(context.getString(helpText)).setCancelable(false).setPositiveButton("OK", doNothingClick);
                JSalert.show();
            }
        });
        // The dialog is created rather than shown directly, so the buttons can be fetched in
        // onShow once they exist.
        final AlertDialog dialog = alert.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Replacing the button's View listener bypasses AlertDialog's automatic dismiss,
                // so okClick decides whether to close.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        okClick.onClick(dialog, AlertDialog.BUTTON_POSITIVE);
                    }
                });
                // Help is rewired the same way, so reading the help text does not close the
                // selection dialog.
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AlertDialog.Builder JSalert = Data.getBuilder(context);
                        JSalert.setTitle(helpTitle);
                        JSalert.setMessage(context.getString(helpText)).setCancelable(false).setPositiveButton("OK", doNothingClick);
                        JSalert.show();
                    }
                });
            }
        });
        dialog.show();

    }

    private DialogInterface.OnClickListener doNothingClick = new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, int whichButton) {
        }
    };

    /**
     * In move mode, rows are added in three passes: the checked keys first, then displayable keys
     * never seen before, then known but unchecked keys. Keys absent from the display map are
     * skipped. Otherwise, rows are sorted by display name and each row's flag comes from the
     * selected list, or from resetSetsSelected on reset.
     */
    public void addLineItems(ArrayList<ItemSelectorDialogListItem> listItems, boolean Reset) {
        if (showUpDownButtons) {
            for (String key : selectedItems) {
                if (allDisplayableItems.containsKey(key)) {
                    String displayableName = allDisplayableItems.get(key);
                    listItems.add(new ItemSelectorDialogListItem(true, key, displayableName, true));
                }
            }
            for (String key : allDisplayableItems.keySet()) {
                if (!selectedItems.contains(key)) {
                    if (!allKnownItems.contains(key)) {
                        String displayableName = allDisplayableItems.get(key);
                        // A new key is normally shown checked; on reset it takes resetSetsSelected
                        // instead.
                        listItems.add(new ItemSelectorDialogListItem(Reset ? resetSetsSelected : true, key, displayableName, true));
                    }
                }
            }
            for (String key : allKnownItems) {
                if (!selectedItems.contains(key)) {
                    if (allDisplayableItems.containsKey(key)) {
                        String displayableName = allDisplayableItems.get(key);
                        listItems.add(new ItemSelectorDialogListItem(false, key, displayableName, true));
                    }
                }
            }
        } else {
            // The map is inverted to name-to-key so the rows can be sorted by name. Two keys with
            // the same name collapse into one, and the later key wins.
            LinkedHashMap<String, String> sortTempMap = new LinkedHashMap<>();
            for (String key : allDisplayableItems.keySet()) {
                sortTempMap.put(allDisplayableItems.get(key), key);
            }
            ArrayList<String> sortTempArray = new ArrayList<>();
            sortTempArray.addAll(sortTempMap.keySet());
            // This is natural String order, which is case-sensitive: names b, A, a sort as A, a,
            // b.
            Collections.sort(sortTempArray);
            for (String entry : sortTempArray) {
                String key = sortTempMap.get(entry);
                boolean checked;
                if (Reset) {
                    checked = resetSetsSelected;
                } else {
                    checked = selectedItems.contains(key);
                }
                String displayableName = allDisplayableItems.get(key);
                listItems.add(new ItemSelectorDialogListItem(checked, key, displayableName, true));
            }
        }

    }

    /**
     * load receives empty collections to fill. save receives the checked keys, their names in
     * matching order, and every row key in displayed order.
     */
    public interface ItemSelectorDialogHelpers {
        void loadItemSelectorDialogArrays(final ArrayList<String> selectedTagsArray, final ArrayList<String> allTagsArray, final LinkedHashMap<String, String> linesArray);

        void saveItemSelectorDialogArrays(final ArrayList<String> selectedTagsArray, final ArrayList<String> selectedTagNames, final ArrayList<String> allTags);
    }
}
