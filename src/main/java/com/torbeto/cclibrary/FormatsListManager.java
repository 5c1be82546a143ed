/*
 * Builds and runs the dialog for choosing which file formats are enabled and where each one is
 * stored. showFormatSelectionDialog inflates a ListView, adds a header showing the default folder
 * and fills the rows through refreshList. Once the dialog is shown, it attaches the OK and Help
 * handlers. OK saves the checked extensions in row order and closes the dialog, but refuses an
 * empty selection. refreshList can be called again later to rebuild the adapter from saved
 * settings.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.ChooseFolder;
import com.torbeto.cclibrary.LocalData.Preferences;

import java.util.ArrayList;
import java.util.Collections;

/**
 * this is a wrapper around the header and adapter item plus list view
 * itself.
 */
public class FormatsListManager {
	/**
	 * Recreated on each refreshList; saveSettings reads the current rows from it.
	 */
	FormatsListAdapter myAdapter;
	ListView myListView;
	/**
	 * Set by createHeaderView and rewritten by refreshList, so the header must exist before the
	 * list is refreshed.
	 */
	TextView headerViewText;
	
	/**
	 * Shared listener for buttons that only need to close their dialog.
	 */
	private DialogInterface.OnClickListener doNothingClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface arg0, int arg1) {
			return;
		}
	};
	
	public void showFormatSelectionDialog(final Preferences activity) {
		AlertDialog.Builder builder = Data.getBuilder(activity);
		LayoutInflater inflater = LayoutInflater.from(activity);
		myListView = (ListView) inflater.inflate(R.layout.extensions_selection_list, null);
		// Must run before refreshList, which writes to the header text and sets the list's
		// adapter.
		View headerView = createHeaderView(activity);
		myListView.addHeaderView(headerView);
		builder.setView(myListView);
		builder.setTitle(R.string.formatLocationTitle);
		// create the list of items
		refreshList(activity);
		builder.setNegativeButton(android.R.string.cancel, doNothingClick);
		// The neutral and positive buttons get null listeners here and real ones in onShow.
		// Handlers set directly on the Button run without the automatic dismiss, which lets OK
		// keep the dialog open when nothing is checked.
		builder.setNeutralButton(R.string.help, null);
		builder.setPositiveButton(android.R.string.ok, null);
		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(final DialogInterface arg0) {
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						saveSettings();
					}
				});
				b = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						showHelp();
					}
				});
			}
			
			private void saveSettings(){
				// first check that at least one item is selected!
				ArrayList<FormatsListItem> data = myAdapter.getData();
				ArrayList<String> chosenOnes = new ArrayList<String>();
				// Rows are read in display order, so the saved list keeps the order set with the
				// up and down buttons.
				for (FormatsListItem fli:data){
					if (fli.enabled) chosenOnes.add(fli.extension);
				}
				// An empty selection shows a message that cannot be cancelled and leaves the
				// format dialog open.
				if (chosenOnes.size() == 0){
					// you can't choose no extensions
					AlertDialog.Builder builder = Data.getBuilder(dialog.getContext());
					builder.setMessage(R.string.noItemsAreChecked)
							.setCancelable(false)
							.setPositiveButton("OK", doNothingClick);
					builder.show();
				} else {
					// the only change is to create a preference list in app settings with the items in it
					AppSettings.setSelectedExtensions(activity, chosenOnes);
					Data.l("saving selected extensions " + chosenOnes.toString());
					dialog.dismiss();
				}

			}
			
			private void showHelp() {
				LayoutInflater inflater = LayoutInflater.from(activity);
				View view = inflater.inflate(R.layout.format_selector_help_dialog, null);
				AlertDialog.Builder builder = Data.getBuilder(dialog.getContext());
				builder.setView(view);
				builder.setTitle(R.string.formatLocationTitle);
				builder.setCancelable(false).setNeutralButton(android.R.string.ok, doNothingClick);
				builder.show();
			}
		});
		dialog.show();
	}

	public void refreshList(Preferences activity) {
		// Any Throwable is logged and swallowed, leaving the existing list in place.
		try {
            headerViewText.setText(FileManager.getDefaultStorageFolder(activity));
            // now populate the list
            ArrayList<FormatsListItem> data = new ArrayList<>();
			addExtensions(activity, data);
			// A new adapter is built each time, so the rows come from the stored settings and any
			// unsaved row edits are dropped.
			myAdapter = new FormatsListAdapter(activity);
			myAdapter.setData(data);
			myListView.setAdapter(myAdapter);
		} catch (Throwable t){
			Data.l("Could not refresh the formats list adapter", t);
		}
			}
	
	private void addExtensions(Activity c, ArrayList<FormatsListItem> data) {
		// Checked formats come first in their saved order, then the rest alphabetically and
		// unchecked. For example, saved [pdf, epub] with all [mobi, epub, pdf, azw3] gives pdf and
		// epub checked, then azw3 and mobi.
		ArrayList<String> selected = AppSettings.getSelectedExtensions(c);
		for (String s:selected){
			FormatsListItem il = new FormatsListItem(c, true, s);
			data.add(il);
		}
		ArrayList<String> allExtensions = AppSettings.getAllExtensions(c);
		Collections.sort(allExtensions);
		for (String s:allExtensions){
			if (!selected.contains(s)) {
				FormatsListItem il = new FormatsListItem(c, false, s);
				data.add(il);
			}
		}
	}

	private View createHeaderView(final Preferences activity) {
		LayoutInflater inflater = LayoutInflater.from(activity);
		View headerView = inflater.inflate(R.layout.extensions_selection_list_header, null);
		headerViewText = (TextView) headerView.findViewById(R.id.eslr_defaultFolder);
        headerViewText.setText(FileManager.getDefaultStorageFolder(activity));
        headerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The header stands for the default folder, so the chooser is opened with a fixed
				// placeholder extension and given the header's TextView rather than a row.
				ChooseFolder cf = new ChooseFolder(activity, "extension_not_specified");
				activity.folderChooserDialog = cf;
				cf.setRefreshInfo(headerViewText);
				cf.show();
			}
		});
		return headerView;
	}

}
