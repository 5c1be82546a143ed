/*
 * Implements the app's settings screen, built from the XML preferences resource plus list
 * preferences generated at runtime from the current sort columns and groups. Startup inflates the
 * resource, fills the generated lists, connects click and change listeners to dialogs, refreshes
 * every summary, applies disabling rules for the subclass or connection state, and then registers
 * for setting changes. Each later change goes through onSharedPreferenceChanged, which refreshes
 * the matching summary or rebuilds the whole screen. Backup and restore report back through
 * listener callbacks that compare values captured before the restore. When the screen closes, the
 * result intent reports whether the startup-group option changed.
 */
package com.torbeto.cclibrary.LocalData;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.CCAnalytics;
import com.torbeto.cclibrary.CCApplication;
import com.torbeto.cclibrary.Cloud.CloudAPIBase;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.FormatsListManager;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;
import com.torbeto.cclibrary.LocalData.Books.StorageAccessFrameworkUtils;
import com.torbeto.cclibrary.LogFileControl;
import yuku.ambilwarna.AmbilWarnaDialog;
import com.torbeto.cclibrary.MainActivityHelpers.BooklistExtendedInfoDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ContentServerAliasesDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ContentServerIPDialog;
import com.torbeto.cclibrary.MainActivityHelpers.CoverImageFileChooser;
import com.torbeto.cclibrary.MainActivityHelpers.HierarchicalFieldDialog;
import com.torbeto.cclibrary.MainActivityHelpers.ItemSelectorDialogListManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.MainActivityHelpers.TemplateTestDialog;
import com.torbeto.cclibrary.MainActivityHelpers.VacuumDialog;
import com.torbeto.cclibrary.Network.Communicator;
import com.torbeto.cclibrary.Widgets.UpdateReaderWidgets;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that both shows the settings and listens for their changes; subclasses are recognised
 * by instanceof in displayConfiguredValues, which disables a different set of preferences for
 * each.
 */
public class Preferences extends PreferenceActivityWithActionBar implements
        SharedPreferences.OnSharedPreferenceChangeListener, BackupManager.BackupManagerListener {

    /**
     * Used by onActivityResult to confirm moving to the chosen folder, so it must be non-null
     * before a result with request code 1 arrives; this class never assigns it.
     */
    public ChooseFolder              folderChooserDialog;
    /**
     * Static, so one value is shared by every instance; it is set through
     * setStorageAccessFrameworkExtension and read and cleared by onActivityResult, so each value
     * is used at most once.
     */
    private static String            storageAccessFrameworkExtension;
    /**
     * Null until the restore preference is clicked; updateCoverPixels treats null as "no restore
     * snapshot" and always shows its toast in that case.
     */
    private Integer                  beforeRestoreValueDownloadCoverSize;
    /**
     * String form of the expanding-category list taken before a restore; restoreCompleted compares
     * it with the restored list's string form.
     */
    private String                   beforeRestoreExpandingCategories;
    /**
     * Read-column values taken before a restore; restoreCompleted treats a difference in either
     * one as a change.
     */
    private String                   beforeRestoreIsReadColumn;
    private String                   beforeRestoreIsReadDateColumn;
    /**
     * Created anew each time the formats preference is clicked and kept so the folder-move
     * callback in onActivityResult can refresh its list; it stays null until that first click.
     */
    private FormatsListManager       formatsListManager;
    /**
     * Reset in onCreate, set by the restore-group-at-startup branch of onSharedPreferenceChanged,
     * and passed back to the caller in finish().
     */
    private boolean                  useStartupGroupChanged;
    /**
     * Maps raw setting keys to the key of the preference screen whose summary shows them; it is
     * filled before the change listener is registered, so onSharedPreferenceChanged never sees it
     * null.
     */
    private HashMap<String, String> mappingPrefsToSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In night view, both the list and the window get black backgrounds before any preferences
        // are inflated.
        if (AppSettings.getNightViewSelected(this)) {
            getListView().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }

        useStartupGroupChanged = false;
        // The file name has to be set before initializeDynamicPreferences inflates the resource,
        // so that the inflated preferences read and write that file.
        getPreferenceManager().setSharedPreferencesName("App settings");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // With readAgain set to false, the XML defaults are applied only if defaults have never
        // been set before, so values the user already chose stay untouched.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        // Builds the screen and registers the change listener; this has to be the last step of
        // onCreate.
        initializeDynamicPreferences();
    }

    @Override
    public void finish() {
        // The result code is always RESULT_CANCELED; the only information the caller gets is the
        // boolean extra saying whether the startup-group option changed.
        Intent resultIntent = new Intent();
        resultIntent.putExtra("com.torbeto.cclibrary.setGroupOnStartup",
                useStartupGroupChanged);
        setResult(RESULT_CANCELED, resultIntent);
        super.finish();
    }

    /**
     * Builds one autosort list whose entries and values are parallel arrays of column names and
     * keys; name serves both as the preference key and as the key passed to getGroupPaneAutosort,
     * so the stored value is shown. The summary set here is only a placeholder that updateAutosort
     * replaces once the list is attached.
     */
    private ListPreference makeListPreference(String name, String title,
                                              String[] entries, String[] values) {
        ListPreference retval = new ListPreference(this);

        retval.setTitle(title);
        retval.setKey(name);
        retval.setEntryValues(values);
        retval.setEntries(entries);
        retval.setValue(AppSettings.getGroupPaneAutosort(this, name));
        retval.setDefaultValue(getString(R.string.internalKeyNone));
        retval.setSummary(R.string.currentValueSubheading);
        return retval;
    }

    /**
     * Rebuilds the whole screen from scratch. The listener is removed first so that the
     * programmatic value changes made during the rebuild do not re-enter
     * onSharedPreferenceChanged, several of whose branches call this method again. It is
     * registered again only at the very end.
     */
    private void initializeDynamicPreferences() {

        AppSettings.unregisterOnChangeListener(this, this);
        // Clearing the screen makes addPreferencesFromResource inflate a fresh root instead of
        // adding a second copy of every preference to the old one.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.preferences);

        // Get up-to-date lists of columns and groups
        String[] allColumnKeys = Sorter.getInstance().getAllColumnKeys(true);
        // The two lists stay parallel: index i holds the display name and the internal key of the
        // same column, so an entry shown at position i stores keysArray[i].
        ArrayList<String> columnNames = new ArrayList<String>();
        ArrayList<String> columnKeys = new ArrayList<String>();
        for (String key : allColumnKeys) {
            columnNames.add(Sorter.getInstance().getColumnName(key));
            columnKeys.add(key);
        }
        String[] namesArray = columnNames.toArray(new String[columnNames.size()]);
        String[] keysArray = columnKeys.toArray(new String[columnKeys.size()]);

        // Copied into a HashSet so that the contains checks in the two loops below are
        // constant-time lookups.
        HashSet<String> selectedKeys = new HashSet<String>(
                AppSettings.getSelectedGroupKeys(this));

        PreferenceScreen categoryAutosortGroups = (PreferenceScreen) findPreference(
                getString(R.string.pref_gdAutosortPreference));
        // Removes whatever the XML put in this sub-screen; its children are rebuilt below from the
        // resource arrays and the custom columns.
        categoryAutosortGroups.removeAll();

        // These three arrays are read with the same index i, so groupDrawerTitles and
        // groupDrawerInternalKeys must each hold at least as many items as autoSortKeys.
        String[] autosortKeys = getResources().getStringArray(R.array.autoSortKeys);
        String[] autosortNames = getResources().getStringArray(
                R.array.groupDrawerTitles);
        String[] autosortInternalKeys = getResources().getStringArray(
                R.array.groupDrawerInternalKeys);

        for (int i = 0; i < autosortKeys.length; i++) {
            ListPreference lp = makeListPreference(autosortKeys[i], autosortNames[i],
                    namesArray, keysArray);
            // The list is added before updateAutosort runs, because updateAutosort finds it with
            // findPreference, which only sees preferences already attached to the screen.
            categoryAutosortGroups.addPreference(lp);
            updateAutosort(autosortKeys[i]);
            // A group's autosort choice can only be edited while that group is selected for the
            // group drawer.
            lp.setEnabled(selectedKeys.contains(autosortInternalKeys[i]));
        }

        // add autosort entries for custom columns
        ArrayList<String> expandingLabels = AppSettings.getExpandingCategories(this);
        LinkedHashMap<String, String> allGroups = AppSettings.getAllGroupInfo(this);

        String gdAutosortKeyPrefix = getString(R.string.gdAutosortPrefNamePrefix);
        for (String label : expandingLabels) {
            String key = gdAutosortKeyPrefix + label;
            // The title is the label's entry in the all-groups map; a label missing from that map
            // gives a null title.
            ListPreference lp = makeListPreference(key, allGroups.get(label), namesArray,
                    keysArray);
            categoryAutosortGroups.addPreference(lp);
            updateAutosort(key);
            lp.setEnabled(selectedKeys.contains(label));
        }

        ListPreference sortWhenNotGrouping = (ListPreference) findPreference(
                getString(R.string.pref_sortWhenNotGrouping));
        // The not-grouping sort offers the same column names and keys as the autosort lists.
        sortWhenNotGrouping.setEntries(namesArray);
        sortWhenNotGrouping.setEntryValues(keysArray);
        updateAutosortNotGrouping();

        // Load the names & values for supported languages:

        String[] entryNames = getResources().getStringArray(R.array.pref_languagesEntries);
        String[] entryValues = getResources().getStringArray(R.array.pref_languagesValues);
        // sortTranslations returns the order in which to show the languages; for example, indexes
        // {2,0,1} produce entries names[2], names[0], names[1], with the values kept in the same
        // order so each name still stores its own value.
        int[] sortedIndexes = MainActivityDialogs.sortTranslations(this, entryNames);
        String[] sortedEntries = new String[sortedIndexes.length];
        String[] sortedValues = new String[sortedIndexes.length];
        for (int i = 0; i < sortedIndexes.length; i++) {
            sortedEntries[i] = entryNames[sortedIndexes[i]];
            sortedValues[i] = entryValues[sortedIndexes[i]];
        }
        ListPreference lp = (ListPreference)
                findPreference(getString(R.string.pref_ccApplicationLanguage));
        lp.setEntries(sortedEntries);
        lp.setEntryValues(sortedValues);
        // Runs while the listener is unregistered, which is why checkDefaultDeviceName pushes the
        // name into the device info itself.
        checkDefaultDeviceName();
        ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1))).
                setChecked(AppSettings.getUsePaneButtons(this));
        ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2))).
                setChecked(AppSettings.getUsePaneButtons(this));
        // Must come before registerOnChangeListener, since the first change callback reads
        // mappingPrefsToSettings.
        createKeyMappings();
        mapButtonsToDialogs();
        // Summaries and disabling rules are applied only after all listeners are connected, and
        // the rules run after the summaries so that the disable reasons they write are the text
        // that stays visible.
        displayConfiguredValues();
        AppSettings.registerOnChangeListener(this, this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so the settings store no longer calls back into a destroyed activity.
        AppSettings.unregisterOnChangeListener(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back. Any exception thrown there is passed to Data.l instead of escaping,
        // and every item returns true, so no menu item is ever handed to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                try {
                    onBackPressed();
                } catch (Throwable ex) {
                    Data.l("Strange exception in Preferences.onOptionsItemSelected", ex);
                }
                return true;
        }
        return true;
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {
        // Super opens the nested screen first; after that the nested screen's dialog exists and
        // its action bar can be fixed up. False is returned in every case.
        super.onPreferenceTreeClick(preferenceScreen, preference);
        if (preference instanceof PreferenceScreen) {
            try {
                initializeActionBar((PreferenceScreen) preference);
            } catch (Throwable ex) {
                Data.l("Trying to fix the home button on the action bar", ex);
            }
        }
        return false;
    }

    /**
     * Gives a nested preference screen's dialog an up button that dismisses that dialog. This only
     * happens above HONEYCOMB, when the dialog exists and has an action bar.
     */
    public void initializeActionBar(PreferenceScreen preferenceScreen) {

        final Dialog dialog = preferenceScreen.getDialog();
        if ((android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) &&
                (dialog != null)) {
            if (dialog.getActionBar() == null)
                return;
            dialog.getActionBar().setDisplayHomeAsUpEnabled(true);
            View homeBtn = dialog.findViewById(android.R.id.home);
            if (homeBtn != null) {
                View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                };
                // Picks where to attach the dismiss listener: the grandparent when the home view
                // sits in a FrameLayout inside a LinearLayout, the FrameLayout itself when it has
                // any other parent, and the home view itself when its parent is not a FrameLayout.
                ViewParent homeBtnContainer = homeBtn.getParent();
                if (homeBtnContainer instanceof FrameLayout) {
                    ViewGroup containerParent = (ViewGroup) homeBtnContainer.getParent();
                    if (containerParent instanceof LinearLayout) {
                        containerParent.setOnClickListener(dismissDialogClickListener);
                    } else {
                        ((FrameLayout) homeBtnContainer).setOnClickListener(dismissDialogClickListener);
                    }
                } else {
                    homeBtn.setOnClickListener(dismissDialogClickListener);
                }
            }
        }
    }

    /**
     * Writes the shared static field; the next OK result for request code 1 reads this value and
     * clears it.
     */
    public void setStorageAccessFrameworkExtension(String extension) {
        Data.l("SetStorageAccessFrameworkExtension extension=%s", extension);
        storageAccessFrameworkExtension = extension;
    }


    @Override
    public void onActivityResult(int requestCode,
                                    int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        Data.l("onActivityResult requestCode=%d, resultCode=%d", requestCode,
                resultCode);
        // Only request code 1 is handled; every other code falls through the switch with no action
        // beyond the call to super.
        switch (requestCode) {
            case 1:
                if (resultCode == android.app.Activity.RESULT_OK) {
                    // Read and cleared together, so a later result that arrives without a fresh
                    // setStorageAccessFrameworkExtension call takes the null branch and is
                    // ignored.
                    String ext = storageAccessFrameworkExtension;
                    storageAccessFrameworkExtension = null;
                    if (ext != null) {
                        // resultData is used without a null check; an OK result is expected to
                        // carry the chosen URI.
                        Uri uri = resultData.getData();
                        // The returned document URI replaces the one from the result; a null here
                        // means the folder cannot be used, so a toast is shown and the method
                        // returns.
                        uri = StorageAccessFrameworkUtils.getDocUri(this, uri);
                        String folderName;
                        if (uri != null)
                            folderName = StorageAccessFrameworkUtils.getPath(this, uri);
                        else {
                            Toast.makeText(this, "Could not get permissions to use that folder",
                                    Toast.LENGTH_LONG).
                                    show();
                            return;
                        }
                        // getPath returning null ends the flow quietly, with no confirmation
                        // dialog.
                        if (folderName == null) {
                            Data.l("storage not selected");
                            return;
                        }
                        Data.l("Storage Access Manager returned ext: %s, uri: %s, path: %s", ext,
                                uri.toString(), folderName);

                        // The confirmation dialog receives the path and the URI; its completion
                        // runnable refreshes the formats list only if that dialog was opened from
                        // this screen.
                        folderChooserDialog.createMoveFolderConfirmationDialog(folderName, uri,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (formatsListManager != null)
                                            formatsListManager.refreshList(Preferences.this);
                                    }
                                });
                    } else
                        Data.l("storageAccessFrameworkExtension is null");
                } else {
                    // Any result other than OK for this request shows the no-folder toast.
                    Data.l("No folder chosen with SAF chooser");
                    Toast.makeText(this, R.string.lollipopNoFolderChosen,
                            Toast.LENGTH_LONG).show();

                }
                break;
        }
    }

    /**
     * Seven entries: the six address and port keys point to one of two server screens, and the
     * cover-location key points to the save-cover checkbox. A change to any mapped key therefore
     * refreshes the combined summary through updateWd, updateCs or updateSaveCoverSummary.
     */
    private void createKeyMappings() {
        mappingPrefsToSettings = new HashMap<String, String>();
        mappingPrefsToSettings.put("calibre IP address",
                getString(R.string.pref_wdSettings));
        mappingPrefsToSettings.put("calibre port",
                getString(R.string.pref_wdSettings));
        mappingPrefsToSettings.put("calibre cs IP address",
                getString(R.string.pref_csSettings));
        mappingPrefsToSettings.put("calibre cs port",
                getString(R.string.pref_csSettings));
        mappingPrefsToSettings.put("calibre cs alt IP address",
                getString(R.string.pref_csSettings));
        mappingPrefsToSettings.put("calibre cs alt port",
                getString(R.string.pref_csSettings));
        mappingPrefsToSettings.put("SAVE_COVER_TO_FILE_LOCATION",
                getString(R.string.pref_saveCoverImageToFile));
    }

    /*
     * Refreshes summaries and dependent preferences whenever a setting
     * changes.
     */

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Mapped keys are checked before the if-else chain; only the first branch that matches
        // runs, and a key that matches nothing is ignored. The prefix tests sit among the
        // exact-match tests, so a key equal to an earlier exact key never reaches them.
        String hierKey = mappingPrefsToSettings.get(key);
        if (hierKey != null) {
            if (hierKey.equals(getString(R.string.pref_wdSettings))) {
                updateWd();
            } else if (hierKey.equals(getString(R.string.pref_csSettings))) {
                updateCs();
            } else if (hierKey.equals(getString(R.string.pref_saveCoverImageToFile))) {
                updateSaveCoverSummary();
            }
        } else if (key.equals(getString(R.string.pref_groupOnCustomColumns1))) {
            // Both copies of the group-on-custom-columns entry show the same summary; the screen
            // is then rebuilt because the custom-column autosort lists come from the expanding
            // categories.
            updateGroupOnCustomColumns(R.string.pref_groupOnCustomColumns1);
            updateGroupOnCustomColumns(R.string.pref_groupOnCustomColumns2);
            initializeDynamicPreferences();
        } else if (key.equals(getString(R.string.pref_sizeBoldLine)) ||
                key.equals(getString(R.string.pref_sizeNormalLine)) ||
                key.equals(getString(R.string.pref_sizeBookDetails))) {
            // The three font-size keys share one refresher, which rewrites all three summaries.
            updateFontSizes();
        } else if (key.equals(getString(R.string.pref_thumbnailSize))) {
            updateThumbnailSize();
        } else if (key.equals(getString(R.string.pref_gridview_thumbnail_size))) {
            updateCoverViewThumbnailSize();
        } else if (key.equals(getString(R.string.pref_gridview_aspect_ratio))) {
            updateAspectRatio();
        } else if (key.equals(getString(R.string.pref_coverSize))) {
            updateCoverSize();
        } else if (key.equals(getString(R.string.pref_gridview_shelf_material))) {
            updateCoverMaterial();
        } else if (key.equals(getString(R.string.pref_isReadSyncColumn))) {
            updateIsReadSyncColumn();
        } else if (key.equals(getString(R.string.pref_isReadDateSyncColumn))) {
            updateIsReadDateSyncColumn();
        } else if (key.equals(getString(R.string.pref_deviceName))) {
            // The device-info JSON is updated before the summary is refreshed.
            onDeviceNameChange();
            updateDeviceName();
        } else if (key.startsWith(getString(R.string.gdAutosortPrefNamePrefix))) {
            updateAutosort(key);
        } else if (key.equals(getString(R.string.pref_sortWhenNotGrouping))) {
            updateAutosortNotGrouping();
        } else if (key.startsWith(getString(R.string.gdShowPrefNamePrefix))) {
            // Rebuilds the screen so that each autosort list's enabled state, which depends on the
            // selected group keys, is worked out again.
            initializeDynamicPreferences();
        } else if (key.equals(getString(R.string.pref_oneWayReadSync))) {
            updateUpdateDateReadOnLaunch();
        } else if (key.equals(getString(R.string.pref_userDefinedSort1))) {
            // The summary is refreshed and the screen rebuilt, so that column names read from
            // Sorter are fetched again.
            updateUserDefinedSort(R.string.pref_userDefinedSort1);
            initializeDynamicPreferences();
        } else if (key.equals(getString(R.string.pref_userDefinedSort2))) {
            updateUserDefinedSort(R.string.pref_userDefinedSort2);
            initializeDynamicPreferences();
        } else if (key.equals(getString(R.string.pref_ccApplicationLanguage))) {
            updateLanguage(); // update the string that describes the language
            // The activity is closed right after the language summary is updated, and finish()
            // returns the startup-group extra as usual.
            finish();
        } else if (key.equals(getString(R.string.pref_attemptEinkCorrections))) {
            finish();
        } else if (key.equals(getString(R.string.pref_orientationLock))) {
            // Refreshes the summary, then applies the new orientation lock to this activity
            // straight away.
            updateOrientation();
            Data.checkOrientationLock(this);
        } else if (key.equals(getString(R.string.pref_maxBookListAuthorLength))) {
            updateMaxAuthorsLength();
        } else if (key.equals(getString(R.string.pref_downloadCoverSize))) {
            updateCoverPixels();
        } else if (key.equals(getString(R.string.pref_useUuidFileNames))) {
            // The three file-naming modes exclude one another; updateFileNamePreferences is told
            // which one changed.
            updateFileNamePreferences(R.string.pref_useUuidFileNames);
        } else if (key.equals(getString(R.string.pref_CSUseCalibreTemplate))) {
            updateFileNamePreferences(R.string.pref_CSUseCalibreTemplate);
        } else if (key.equals(getString(R.string.pref_useCCFileTemplate))) {
            updateFileNamePreferences(R.string.pref_useCCFileTemplate);
            // Only turning the template mode on offers the template-test explanation dialog; its
            // runnable opens TemplateTestDialog from this screen.
            if (((CheckBoxPreference) findPreference(getString(R.string.pref_useCCFileTemplate))).
                    isChecked()) {
                new CheckableExplanationDialog().show(this, R.string.templateTest,
                        R.string.templateTestFromPreferencesSummary,
                        getString(R.string.pref_CSUseCalibreTemplate),
                        new Runnable() {
                            @Override
                            public void run() {
                                TemplateTestDialog.show(Preferences.this, null);
                            }
                        });
            }
        } else if (key.equals(getString(R.string.pref_connectOffActionBar))) {
            CheckBoxPreference disconnect = (CheckBoxPreference)
                    findPreference(getString(R.string.pref_disconnectOffActionBar));
            // Unlike updateConnectOffActionBar, turning connect-off-action-bar on here also checks
            // the disconnect option, not just enables it.
            if (AppSettings.getConnectOffActionBar(this)) {
                disconnect.setEnabled(true);
                disconnect.setChecked(true);
            } else {
                disconnect.setEnabled(false);
                disconnect.setChecked(false);
            }
        } else if (key.equals(getString(R.string.pref_restoreGroupAtStartup))) {
            // The flag is only ever set here, so finish() reports true once this option has
            // changed at least once during the session.
            useStartupGroupChanged = true;
        } else if (key.equals(getString(R.string.pref_tapOnBookAction))) {
            updateTapOnBookAction();
        } else if (key.equals(getString(R.string.pref_autoConnectTimeMinute))) {
            // The time dialog writes the hour before the minute, so when the minute change arrives
            // both values are already stored for the summary.
            enableOrUpdateICSAutoConnectPreference();
        } else if (key.equals(getString(R.string.pref_enableAutoConnect))) {
            enableOrUpdateICSAutoConnectPreference();
        } else if (key.equals(getString(R.string.pref_deleteNewsOlderThanDays))) {
            // Either news setting refreshes both news summaries.
            enableOrUpdateDeleteNewsOlderThanDays();
        } else if (key.equals(getString(R.string.pref_newsTag))) {
            enableOrUpdateDeleteNewsOlderThanDays();
        } else if (key.equals(getString(R.string.pref_usePaneButtons))) {
            // The three pane-button checkboxes hold one value. A change to a copy sets the main
            // checkbox, whose own change event then sets both copies; setting a checkbox to the
            // value it already has stores nothing new, so the chain stops once all three agree.
            CheckBoxPreference usePaneButtons = (CheckBoxPreference)
                    findPreference(getString(R.string.pref_usePaneButtons));
            ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1))).
                    setChecked(usePaneButtons.isChecked());
            ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2))).
                    setChecked(usePaneButtons.isChecked());
        } else if (key.equals(getString(R.string.pref_usePaneButtons1))) {
            ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons))).
                    setChecked(((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons1))).isChecked());
        } else if (key.equals(getString(R.string.pref_usePaneButtons2))) {
            ((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons))).
                    setChecked(((CheckBoxPreference) findPreference(getString(R.string.pref_usePaneButtons2))).isChecked());
        } else if (key.equals(getString(R.string.pref_cloudProvider))) {
            updateCloudProvider();
        } else if (key.equals(getString(R.string.pref_cloudShowFirstLettersCount))) {
            updateCloudShowFirstLettersCount();
        } else if (key.equals(getString(R.string.pref_displayOnBookListTopMaxLines))) {
            updateDisplayOnBookListMax(R.string.pref_displayOnBookListTopMaxLines);
        } else if (key.equals(getString(R.string.pref_displayOnBookListMiddleMaxLines))) {
            updateDisplayOnBookListMax(R.string.pref_displayOnBookListMiddleMaxLines);
        } else if (key.equals(getString(R.string.pref_displayOnBookListBottomMaxLines))) {
            updateDisplayOnBookListMax(R.string.pref_displayOnBookListBottomMaxLines);
        } else if (key.equals(getString(R.string.pref_saveCoverImageToFile))) {
            CheckBoxPreference pref = (CheckBoxPreference) findPreference(key);
            // If the setting reads as off while the checkbox still shows checked, the checkbox is
            // unchecked so that it matches the setting before the summary is rebuilt.
            if (!AppSettings.getSaveCoverImageToFile(this) && pref.isChecked()) {
                pref.setChecked(false);
            }
            updateSaveCoverSummary();
        } else if (key.equals(getString(R.string.pref_enableWirelessDeviceConnection)) ||
                key.equals(getString(R.string.pref_syncBookFormats))) {
            PreferenceScreen category = (PreferenceScreen)
                    findPreference(getString(R.string.pref_wirelessDeviceCategory));
            // The wireless category stays usable while either option is on; for example, wireless
            // off with format syncing on leaves it enabled.
            boolean enabled = AppSettings.getWirelessDeviceConnectionEnabled(this) ||
                    AppSettings.getSyncBookFormats(this);
            category.setEnabled(enabled);
        } else if (key.equals(getString(R.string.pref_enableContentServerConnection))) {
            PreferenceScreen category = (PreferenceScreen)
                    findPreference(getString(R.string.pref_contentServerCategory));
            category.setEnabled(AppSettings.getContentServerConnectionEnabled(this));
        } else if (key.equals(getString(R.string.pref_enableCloudConnection))) {
            PreferenceScreen category = (PreferenceScreen)
                    findPreference(getString(R.string.pref_cloudPreferencesScreen));
            category.setEnabled(AppSettings.getCloudConnectionEnabled(this));
        } else if (key.equals(getString(R.string.pref_allowAnalytics))) {
            // When statistics are turned off, the disable event is logged first and the opt-out
            // check is postponed by 10000 ms, so it runs after that event. When they are turned
            // on, the opt-out check runs first and the enable event is logged afterwards.
            if (!AppSettings.getAllowAnalytics(this)) {
                CCAnalytics.logStringValue("Statistics Action",
                        "Statistics Disabled");
                Handler timer = new Handler();
                Runnable run = new Runnable() {

                    @Override
                    public void run() {
                        CCAnalytics.checkStatisticsOptOut(CCApplication.getAppContext());
                    }
                };
                timer.postDelayed(run, 10000L);
            } else {
                CCAnalytics.checkStatisticsOptOut(CCApplication.getAppContext());
                CCAnalytics.logStringValue("Statistics Action",
                        "Statistics Enabled");
            }
        }
    }

    /**
     * Fills an empty or null device name with the device model. onDeviceNameChange is called
     * directly because this runs while the change listener is unregistered, so no change event
     * would do it.
     */
    private void checkDefaultDeviceName() {
        EditTextPreference etp = (EditTextPreference)
                findPreference(getString(R.string.pref_deviceName));
        if (etp.getText() == null || etp.getText().length() == 0) {
            etp.setText(Build.MODEL);
            onDeviceNameChange();
        }
    }

    /**
     * Read-modify-write of the stored device-info JSON. On a JSON error the exception goes to
     * Data.l, and the object is written back anyway.
     */
    private void onDeviceNameChange() {
        JSONObject deviceInfo = DeviceInformationManager.getDeviceInfo(this);
        try {
            deviceInfo.put("device_name", AppSettings.getDeviceName(this));
        } catch (JSONException e) {
            Data.l("SetCalibreDeviceName JSON error", e);
        }
        DeviceInformationManager.setDeviceInfo(this, deviceInfo);
    }

    private void mapButtonsToDialogs() {

        /*
         * Each preference displayed on the screen can provide a dialog used to
         * update that preference. These buttons are tied to those dialogs in
         * this function.
         */

        // Preferences that bring up a fixed dialog
        findPreference(getString(R.string.pref_bookFormatsAndFolders))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A fresh manager is made for every click and kept in the field so the
                        // folder-move callback can refresh it; opening this dialog also
                        // disconnects the Communicator.
                        formatsListManager = new FormatsListManager();
                        formatsListManager.showFormatSelectionDialog(Preferences.this);
                        Communicator.getInstance().disconnect();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_csAliases))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new ContentServerAliasesDialog().show(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_deletePasswords))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showDeletePasswordsDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_resetDialogsNotToShow))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Replacing the stored map with an empty one brings back every dialog the
                        // user had hidden.
                        AppSettings.setDialogsNotToShow(Preferences.this,
                                new LinkedHashMap<>());
                        Toast.makeText(Preferences.this, R.string.resetDialogsNotToShowToast,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_clearDefaultReaderApps))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Clears the remembered reader-app choices and sets the reader warning
                        // flag to true, then confirms with a toast.
                        AppSettings.clearDefaultReaders(Preferences.this);
                        AppSettings.setShowKindleNativeAppWarning(Preferences.this, true);
                        Toast.makeText(Preferences.this, R.string.readerAppChoicesCleared,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_wdSettings))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showWdIpDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_enableAutoConnect))
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // The time picker opens only when the option is turned on; returning true
                        // accepts the change whether or not the user then confirms a time.
                        if ((Boolean) newValue) {
                            showTimePickerDialog(Preferences.this);
                        }
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_saveCoverImageToFile))
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Turning the option on starts the location chooser. The change is
                        // accepted at once; the cover-image branch of onSharedPreferenceChanged
                        // unchecks the box if the stored setting still reads as off.
                        if ((Boolean) newValue) {
                            CoverImageFileChooser.setImageFileLocation(Preferences.this);
                        }
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_csSettings))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ContentServerIPDialog(Preferences.this)).showCsIpDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_groupOnCustomColumns1))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Both copies of the group-on-custom-columns entry open the same dialog.
                        MainActivityDialogs.showExpandingCategoriesDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_groupOnCustomColumns2))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showExpandingCategoriesDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_cleanDatabase))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new VacuumDialog()).show(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_sendDebugLog))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // A null log file means debug logging is off, which is reported with a
                        // toast. The canonical path only acts as a check: an IOException leaves it
                        // null, and then nothing happens.
                        File f = LogFileControl
                                .getLogFile(LogFileControl.WhichLog.DEBUG_LOG);
                        if (f != null) {
                            String path = null;
                            try {
                                path = f.getCanonicalPath();
                            } catch (IOException ex) { }
                            if (path != null) {
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // The message/rfc822 type asks for mail apps only; the log is
                                // attached as a content URI from getUri, not as a file path.
                                intent.setType("message/rfc822");
                                intent.putExtra(
                                        Intent.EXTRA_EMAIL,
                                        new String[]{"support@mail.example"});
                                intent.putExtra(Intent.EXTRA_SUBJECT,
                                        getString(R.string.appName) +
                                                " debug log");
                                intent.putExtra(Intent.EXTRA_TEXT,
                                        "The debug log should be attached to this message.");


                                Uri u = getUri(getApplicationContext(), f);
                                intent.putExtra(Intent.EXTRA_STREAM, u);
                                // If no app can take the intent, a toast reports it, and any error
                                // raised while showing that toast is ignored.
                                try {
                                    startActivity(intent);
                                } catch (Throwable ex) {
                                    Data.l("trying to send email ", ex);
                                    try {
                                        Toast.makeText(Preferences.this, R.string.cantSendEmail,
                                                Toast.LENGTH_LONG).show();
                                    } catch (Throwable tt) {
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(Preferences.this, "Debug logs are disabled",
                                    Toast.LENGTH_SHORT).show();
                        }
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_isReadSyncColumn))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Both read-sync entries open the same dialog and pass their own key so it
                        // edits the right setting.
                        MainActivityDialogs.showIsReadSyncDialog(Preferences.this,
                                R.string.pref_isReadSyncColumn);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_isReadDateSyncColumn))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showIsReadSyncDialog(Preferences.this,
                                R.string.pref_isReadDateSyncColumn);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_userDefinedSort1))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Both user-defined sort entries share one dialog, told apart by the key
                        // passed in.
                        MainActivityDialogs.showUserDefinedSortDialog(Preferences.this,
                                R.string.pref_userDefinedSort1);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_userDefinedSort2))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showUserDefinedSortDialog(Preferences.this,
                                R.string.pref_userDefinedSort2);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_comment1))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // This entry stores nothing; clicking it only shows a hint toast.
                        Toast.makeText(Preferences.this, R.string.chooseBookDetailsItemsToast,
                                Toast.LENGTH_SHORT).show();
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_helpTranslateCC))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        MainActivityDialogs.showHowToTranslateDialog(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_backupSettings))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // This activity is the listener, so the result comes back through
                        // backupCompleted.
                        BackupManager.doBackup(Preferences.this, Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_restoreSettings))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The values are captured before the restore starts so restoreCompleted
                        // and updateCoverPixels can tell what the restore changed; the category
                        // list is kept in its string form, so the later test is plain string
                        // equality.
                        beforeRestoreValueDownloadCoverSize = AppSettings.getDownloadCoverSize(Preferences.this);
                        beforeRestoreExpandingCategories = AppSettings.getExpandingCategories(Preferences.this).toString();
                        beforeRestoreIsReadColumn = AppSettings.getCalibreIsReadColumn(Preferences.this);
                        beforeRestoreIsReadDateColumn = AppSettings.getCalibreIsReadDateColumn(Preferences.this);

                        BackupManager.doRestore(Preferences.this, Preferences.this);
                        return true;
                    }
                });
        // Each item-selector entry pairs the shared dialog with a helper class below that loads
        // and saves one list setting; the boolean flags and string ids set how the dialog behaves.
        findPreference(getString(R.string.pref_gdShowScreenPreference))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseGroupsItemSelectorDialogHelpers(),
                                        true, false, false, true,
                                        R.string.selectItemsToDisplayInGroupDrawer,
                                        R.string.selectItemsToDisplayInGroupDrawerHelpTitle,
                                        R.string.selectItemsToDisplayInGroupDrawerHelpMessage);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_fieldsInSimpleSearch))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseGroupsInSimpleSortDialogHelpers(),
                                        false, false, false, false,
                                        R.string.fieldsInSimpleSearch,
                                        R.string.fieldsInSimpleSearchHelpTitle,
                                        R.string.fieldsInSimpleSearchHelpMessage);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_smShowSortScreenPreference))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseSortsItemSelectorDialogHelpers(),
                                        true, false, false, true,
                                        R.string.chooseSortsInMenu,
                                        R.string.chooseSortsInMenuHelpTitle,
                                        R.string.chooseSortsInMenuHelpMessage);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_showSortOnBooklistPreference))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseBooklistSortsItemSelectorDialogHelpers(),
                                        false, false, true, true,
                                        R.string.showSortInBooklistTitle,
                                        R.string.showSortInBooklistHelpTitle,
                                        R.string.showSortInBooklistHelpMessage);
                        return true;
                    }
                });
        // The second booklist-sort entry opens exactly the same dialog as the first.
        findPreference(getString(R.string.pref_showSortOnBooklistPreference1))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseBooklistSortsItemSelectorDialogHelpers(),
                                        false, false, true, true,
                                        R.string.showSortInBooklistTitle,
                                        R.string.showSortInBooklistHelpTitle,
                                        R.string.showSortInBooklistHelpMessage);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_showFirstLettersForGroups))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new ChooseGroupFirstLetterItemSelectorDialogHelpers(),
                                        false, false, true, true,
                                        R.string.showFirstLettersForGroupsTitle,
                                        R.string.showFirstLettersForGroupsTitle,
                                        R.string.showFirstLettersForGroupsSummary);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_howGroupsAreSorted))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        (new ItemSelectorDialogListManager()).
                                showLineItemsSelectionDialog(Preferences.this,
                                        new HowGroupsAreSortedDialogHelpers(),
                                        false, false, true, false,
                                        R.string.howToSortGroupsTitle,
                                        R.string.howToSortGroupsTitle,
                                        R.string.howToSortGroupsSummary);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_hierarchicalGroups))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        HierarchicalFieldDialog.specifyItemsForBox(Preferences.this);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_displayOnBooklistTop))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The four booklist box entries share one dialog and pass their own key to
                        // say which box is being edited.
                        BooklistExtendedInfoDialogs.
                                specifyItemsForBox(Preferences.this,
                                        R.string.pref_displayOnBooklistTop);
                        return true;
                    }
                });

        findPreference(getString(R.string.pref_displayOnBooklistMidLeft))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        BooklistExtendedInfoDialogs
                                .specifyItemsForBox(Preferences.this,
                                        R.string.pref_displayOnBooklistMidLeft);
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_displayOnBooklistMidRight))
                .setOnPreferenceClickListener(new
                                                      Preference.OnPreferenceClickListener() {

                                                          @Override
                                                          public boolean onPreferenceClick(Preference preference) {
                                                              BooklistExtendedInfoDialogs.
                                                                      specifyItemsForBox(Preferences.this,
                                                                              R.string.pref_displayOnBooklistMidRight);
                                                              return true;
                                                          }
                                                      });
        findPreference(getString(R.string.pref_displayOnBooklistBottom))
                .setOnPreferenceClickListener(new
                                                      Preference.OnPreferenceClickListener() {

                                                          @Override
                                                          public boolean onPreferenceClick(Preference preference) {
                                                              BooklistExtendedInfoDialogs.
                                                                      specifyItemsForBox(Preferences.this,
                                                                              R.string.pref_displayOnBooklistBottom);
                                                              return true;
                                                          }
                                                      });

        findPreference(getString(R.string.pref_viewAutoconnectLog))
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                MainActivityDialogs.showAutoConnectLog(Preferences.this);
                                return true;
                            }
                        });

        findPreference(getString(R.string.pref_cloudResetAll))
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {

                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // Only after the user confirms are all cloud connection details
                                // cleared and the cloud cache tree deleted.
                                MainActivityDialogs.showAreYouSure(Preferences.this,
                                        R.string.cloudResetConnectionAreSure,
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                CloudAPIBase.clearAllConnectionInformation();
                                                FileManager.deleteTree(FileManager.getCloudCachePath(Preferences.this));
                                            }
                                        });
                                return true;
                            }
                        });

        findPreference(getString(R.string.pref_cloudSeeFAQ))
                .setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {
                                // If no app can open the link, an error toast is shown instead.
                                Uri uri = Uri.parse("http://help.example/index.php?solution_id=1049");
                                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                                try {
                                    startActivity(i);
                                } catch (Throwable ex) {
                                    Toast.makeText(Preferences.this, R.string.unableToLaunchBrowser,
                                            Toast.LENGTH_LONG).show();
                                }
                                return true;
                            }
                        });

        findPreference(getString(R.string.pref_showPrivacyPolicy))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Uri uri = Uri.parse("http://help.example/privacy_policy");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        try {
                            startActivity(i);
                        } catch (Throwable ex) {
                            Toast.makeText(Preferences.this, R.string.unableToLaunchBrowser,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                });
        findPreference(getString(R.string.pref_gridview_shelf_material))
                .setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {

                            @Override
                            public boolean onPreferenceChange(
                                    Preference preference, Object newValue) {
                                try {
                                    // Only choosing the single-colour material opens the colour
                                    // picker, seeded with the stored colour. OK stores the picked
                                    // colour, and cancel changes nothing. Any exception goes to
                                    // Data.l, and the material change is still accepted.
                                    if (newValue.equals(getString(R.string.materialOneColor))) {
                                        MainActivityDialogs.showColorPicker(Preferences.this,
                                                AppSettings.getSingleShelfColor(Preferences.this),
                                                new AmbilWarnaDialog.OnAmbilWarnaListener() {
                                                    @Override
                                                    public void onOk(AmbilWarnaDialog dialog, int color) {
                                                        AppSettings.setSingleShelfColor(Preferences.this,
                                                                color);
                                                    }

                                                    @Override
                                                    public void onCancel(AmbilWarnaDialog dialog) {
                                                    }

                                                }

                                        );
                                    }
                                } catch (Throwable ex) {
                                    Data.l("exception getting/setting onecolor value", ex);
                                }
                                return true;
                            }
                        });
        // These starting states use the same formulas as the matching branches of
        // onSharedPreferenceChanged, so the screen opens in the state those branches would
        // produce.
        Preference category =
                findPreference(getString(R.string.pref_wirelessDeviceCategory));
        boolean enabled = AppSettings.getWirelessDeviceConnectionEnabled(this) ||
                AppSettings.getSyncBookFormats(this);
        category.setEnabled(enabled);

        category =
                findPreference(getString(R.string.pref_contentServerCategory));
        category.setEnabled(AppSettings.getContentServerConnectionEnabled(this));

        category =
                findPreference(getString(R.string.pref_cloudPreferencesScreen));
        category.setEnabled(AppSettings.getCloudConnectionEnabled(this));

        String syncBooksHeading = getString(R.string.syncBooksHeading);
        String wirelessDevice = getString(R.string.wirelessDeviceConnection);
        Preference pref = findPreference(getString(R.string.pref_syncBookFormats));
        // The title joins the two headings with a slash, for example "Wireless/Sync".
        pref.setTitle(wirelessDevice + "/" + syncBooksHeading);

        // Night view disables the e-ink option and replaces its summary with the reason.
        if (AppSettings.getNightViewSelected(this))
            disablePreference(R.string.pref_attemptEinkCorrections, R.string.disabledBecauseOfNightView);
    }

    /**
     * The authority is the package name plus ".provider", which must match the FileProvider
     * declared for the app. The read grant is given to the app's own package name.
     */
    private static Uri getUri(Context context, File file) {
        String authority = context.getApplicationContext().getPackageName() + ".provider";
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        context.grantUriPermission(context.getPackageName(), uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return uri;
    }

    @Override
    public void backupCompleted(boolean success) {
        // Only a failed backup is reported; a successful one shows nothing.
        if (!success)
            Toast.makeText(this, R.string.backupSettingsFailed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void restoreStarted() {
        // stop reacting to setting changes while the data is restored
        AppSettings.unregisterOnChangeListener(this, this);
    }

    @Override
    public void restoreCompleted(boolean success) {
        if (!success) {
            Toast.makeText(this, R.string.restoreSettingsFailed, Toast.LENGTH_LONG).show();
            AppSettings.registerOnChangeListener(this, this);
        } else {
            // Migration runs before the comparisons so that they see the values in their migrated
            // form. For example, a category string "[a]" before the restore and "[a, b]" after it
            // sets categoriesChanged to true.
            AppSettings.migrateAllSettings(this);
            boolean categoriesChanged = !beforeRestoreExpandingCategories.
                    equals(AppSettings.getExpandingCategories(this).toString());
            boolean isReadChanged = !beforeRestoreIsReadColumn.
                    equals(AppSettings.getCalibreIsReadColumn(this)) ||
                    !beforeRestoreIsReadDateColumn.
                            equals(AppSettings.getCalibreIsReadDateColumn(this));
            if (categoriesChanged || isReadChanged)
                MainActivityDialogs.showExpandingCategoriesUpdatingDialog(this,
                        categoriesChanged, isReadChanged);
            // Widgets are refreshed and the activity finishes, so the caller sees the restored
            // settings.
            UpdateReaderWidgets.updateReaderWidgets(this);
            Toast.makeText(this, R.string.restoreSettingsSucceeded, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Disables the preference and replaces its summary with the reason; when several rules hit the
     * same preference, the last call decides which reason is shown.
     */
    private void disablePreference(int description, int reason) {
        Preference pref = findPreference(getString(description));
        pref.setEnabled(false);
        pref.setSummary(reason);

    }

    @SuppressWarnings("deprecation")
    private void enableKitkatFolderPreference() {
        // Below KITKAT the folder-browsing option is removed from its parent screen and its
        // setting forced to false; from KITKAT on this does nothing.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
            Preference p1 =
                    findPreference(getString(R.string.pref_allowFolderBrowsingOnKitkat));
            PreferenceScreen p2 = (PreferenceScreen)
                    findPreference(getString(R.string.pref_otherPreferencesCategory));
            p2.removePreference(p1);
            AppSettings.setAllowFolderBrowsingOnKitkat(this, false);
        }
    }

    private void enableOrUpdateICSAutoConnectPreference() {
        Preference pref = findPreference(getString(R.string.pref_enableAutoConnect));
        // Builds today's date at the stored hour and minute, with seconds and milliseconds zeroed,
        // and formats it in the user's 12- or 24-hour time format. For example, 18:05 appears as
        // "6:05 PM" on a 12-hour setup, appended after the fixed summary sentence.
        if (AppSettings.getAutoConnectEnabled(this)) {
            DateFormat df = android.text.format.DateFormat.getTimeFormat(this);
            Calendar c = Calendar.getInstance();
            c.set(Calendar.HOUR_OF_DAY, AppSettings.getAutoConnectTimeHour(this));
            c.set(Calendar.MINUTE, AppSettings.getAutoConnectTimeMinute(this));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            pref.setSummary(Data.formatString("%s. %s", getString(R.string.connectionAlarmPrefSummary),
                    String.format(getString(R.string.currentValueSubheading), df.format(c.getTime()))));
        } else {
            pref.setSummary(getString(R.string.connectionAlarmPrefSummary));
        }
    }

    /**
     * Every summary is refreshed first, and the disabling rules run afterwards so that their
     * reasons overwrite those summaries. The rules are not exclusive: a cloud book-details screen
     * matches both the book-details block and the connected block, and the connected reason,
     * written later, is the one shown.
     */
    private void displayConfiguredValues() {
        updateWd();
        updateCs();
        updateGroupOnCustomColumns(R.string.pref_groupOnCustomColumns1);
        updateGroupOnCustomColumns(R.string.pref_groupOnCustomColumns2);
        updateFontSizes();
        updateDeviceName();
        updateSaveCoverSummary();
        updateIsReadDateSyncColumn();
        updateIsReadSyncColumn();
        updateUpdateDateReadOnLaunch();
        updateUserDefinedSort(R.string.pref_userDefinedSort1);
        updateUserDefinedSort(R.string.pref_userDefinedSort2);
        updateMaxAuthorsLength();
        updateOrientation();
        updateLanguage();
        updateFileNamePreferences(R.string.pref_CSUseCalibreTemplate);
        updateFileNamePreferences(R.string.pref_useUuidFileNames);
        updateFileNamePreferences(R.string.pref_useCCFileTemplate);
        updateConnectOffActionBar();
        enableKitkatFolderPreference();
        enableOrUpdateICSAutoConnectPreference();
        enableOrUpdateDeleteNewsOlderThanDays();
        updateTapOnBookAction();
        updateDisplayOnBookListMax(R.string.pref_displayOnBookListBottomMaxLines);
        updateDisplayOnBookListMax(R.string.pref_displayOnBookListMiddleMaxLines);
        updateDisplayOnBookListMax(R.string.pref_displayOnBookListTopMaxLines);
        updateCloudProvider();
        updateCloudShowFirstLettersCount();

        // At or below HONEYCOMB these preferences are disabled and a single toast explains why.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.HONEYCOMB) {
            disablePreference(R.string.pref_openGroupingDrawerOnWideDevices, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInBookGrid, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInBookList, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbInGroupDrawer, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbPermanently, R.string.prefDisabledInGingerbread);
            disablePreference(R.string.pref_showScrollThumbOnLeft, R.string.prefDisabledInGingerbread);
            Toast.makeText(this, R.string.prefItemsDisabledInGingerbread, Toast.LENGTH_SHORT).show();
        }
        // Book-details screens cannot change these settings.
        if (this instanceof PreferencesBookDetails ||
                this instanceof PreferencesCloudBookDetails) {
            disablePreference(R.string.pref_comment1, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_csAliases, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_csSettings, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_wdSettings, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_deviceName, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_usePaneButtons, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_groupOnCustomColumns1, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_useUuidFileNames, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_deletePasswords, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_isReadSyncColumn, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_isReadDateSyncColumn, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_updateDateReadOnReaderLaunch,
                    R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_oneWayReadSync, R.string.prefDisabledInBookDetails);
            disablePreference(R.string.pref_restoreSettings, R.string.prefDisabledInBookDetails);
            Toast.makeText(this, R.string.prefsItemsDisabledInBookDetails, Toast.LENGTH_SHORT).show();
        }
        // Content-server and cloud screens, including cloud book details, disable these settings
        // with the currently-connected reason.
        if (this instanceof PreferencesContentServer ||
                this instanceof PreferencesCloud ||
                this instanceof PreferencesCloudBookDetails) {
            disablePreference(R.string.pref_comment1,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_csAliases,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_csSettings,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_usePaneButtons, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns1,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_useUuidFileNames, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_CSUseCalibreTemplate, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_deletePasswords, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_restoreSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            Toast.makeText(this, R.string.prefsItemsDisabledWhileConnected, Toast.LENGTH_SHORT).show();
        }
        // Cloud screens also lock the cloud settings screen itself.
        if (this instanceof PreferencesCloud || this instanceof PreferencesCloudBookDetails) {
            disablePreference(R.string.pref_cloudPreferencesScreen, R.string.disabledBecauseYouAreCurrentlyConnected);
        }
        // A live Communicator connection disables a further set of preferences, some of them
        // already covered by the rules above.
        if (Communicator.getInstance().isConnected()) {
            disablePreference(R.string.pref_ccApplicationLanguage, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns1, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_groupOnCustomColumns2, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_useUuidFileNames, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_CSUseCalibreTemplate, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_wdSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_bookFormatsAndFolders, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_coverSize, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_deviceName, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_cleanDatabase, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_isReadSyncColumn, R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_isReadDateSyncColumn,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_updateDateReadOnReaderLaunch,
                    R.string.disabledBecauseYouAreCurrentlyConnected);
            disablePreference(R.string.pref_restoreSettings, R.string.disabledBecauseYouAreCurrentlyConnected);
            Toast.makeText(this, R.string.prefsItemsDisabledWhileConnected, Toast.LENGTH_SHORT)
                    .show();
        }

    }

    /**
     * which names the naming mode that changed. If that mode is on, the other two modes are
     * unchecked and disabled. Replace-existing-files is enabled and checked only for the CC
     * template mode, and unchecked and disabled in every other case. For example, turning UUID
     * names on unchecks and disables both template options.
     */
    private void updateFileNamePreferences(int which) {
        CheckBoxPreference useCalibreTemplate = (CheckBoxPreference)
                findPreference(getString(R.string.pref_CSUseCalibreTemplate));
        CheckBoxPreference useUuidFileNames = (CheckBoxPreference)
                findPreference(getString(R.string.pref_useUuidFileNames));
        CheckBoxPreference useCCFileTemplate = (CheckBoxPreference)
                findPreference(getString(R.string.pref_useCCFileTemplate));
        CheckBoxPreference replaceExistingFiles = (CheckBoxPreference)
                findPreference(getString(R.string.pref_replaceExistingBookFiles));

        if (which == R.string.pref_useUuidFileNames &&
                AppSettings.getUseUuidFileNames(this)) {
            useCalibreTemplate.setChecked(false);
            useCalibreTemplate.setEnabled(false);
            useCCFileTemplate.setChecked(false);
            useCCFileTemplate.setEnabled(false);
            replaceExistingFiles.setChecked(false);
            replaceExistingFiles.setEnabled(false);
        } else if (which == R.string.pref_CSUseCalibreTemplate &&
                AppSettings.getCSUseCalibreTemplate(this)) {
            useUuidFileNames.setChecked(false);
            useUuidFileNames.setEnabled(false);
            useCCFileTemplate.setChecked(false);
            useCCFileTemplate.setEnabled(false);
            replaceExistingFiles.setChecked(false);
            replaceExistingFiles.setEnabled(false);
        } else if (which == R.string.pref_useCCFileTemplate &&
                AppSettings.getUseCCFileTemplate(this)) {
            useUuidFileNames.setChecked(false);
            useUuidFileNames.setEnabled(false);
            useCalibreTemplate.setChecked(false);
            useCalibreTemplate.setEnabled(false);
            replaceExistingFiles.setChecked(true);
            replaceExistingFiles.setEnabled(true);
        } else {
            useCalibreTemplate.setEnabled(true);
            useCCFileTemplate.setEnabled(true);
            useUuidFileNames.setEnabled(true);
            replaceExistingFiles.setChecked(false);
            replaceExistingFiles.setEnabled(false);
        }
    }

    private void updateConnectOffActionBar() {
        CheckBoxPreference pref = (CheckBoxPreference)
                findPreference(getString(R.string.pref_disconnectOffActionBar));
        // When connecting from the action bar is off, the disconnect option is both unchecked and
        // disabled.
        if (!AppSettings.getConnectOffActionBar(this)) {
            pref.setChecked(false);
            pref.setEnabled(false);
        } else
            pref.setEnabled(true);

    }

    private void enableOrUpdateDeleteNewsOlderThanDays() {

        Preference pref = findPreference(getString(R.string.pref_deleteNewsOlderThanDays));
        // Both news summaries are filled from their format strings with the stored values.
        pref.setSummary(Data.formatString(getString(R.string.deleteNewsOlderThanDaysSummary), AppSettings.getDeleteNewsOlderThanDays(this)));

        pref = findPreference(getString(R.string.pref_newsTag));
        pref.setSummary(Data.formatString(getString(R.string.deleteNewsTagSummary), AppSettings.getNewsTag(this)));
    }

    private void updateTapOnBookAction() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_tapOnBookAction));
        // getEntry returns the display label of the stored value, so the summary shows the label,
        // not the internal value.
        pref.setSummary(Data.formatString(getString(R.string.tappingBookChoiceSubheading),
                pref.getEntry()));
    }

    private void updateWd() {
        Preference pref = findPreference(getString(R.string.pref_wdSettings));
        // An empty address is shown as "automatic", and no port is shown.
        if (AppSettings.getWdIPAddress(this).length() == 0) {
            pref.setSummary(getString(R.string.automatic));
        } else {
            pref.setSummary(
                    Data.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                            AppSettings.getWdIPAddress(this), AppSettings.getWdPort(this)));
        }
    }

    private void updateCs() {
        String address = AppSettings.getCsIPAddress(this);
        int port = AppSettings.getCsPort(this);
        // Both unset shows "automatic"; an address with port 0 shows the bare address; an address
        // with a port uses the address-and-port format.
        if (address.length() == 0 && port == 0) {
            address = getString(R.string.automatic);
        } else if (address.length() == 0 && port != 0) {
            address = Data.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                    AppSettings.getWdIPAddress(this), port);
        } else if (address.length() != 0 && port == 0) {
            // no change
        } else {
            address = Data.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                    address, port);
        }
        String altAddress = AppSettings.getCsAltIPAddress(this);
        int altPort = AppSettings.getCsAltPort(this);
        if (altAddress.length() != 0) {
            address += "\nAlternate: ";
            if (altPort == 0)
                address += altAddress;
            else
                address += Data.formatString(getString(R.string.ipAddressAndPortActualNumbers),
                        altAddress, altPort);
        }
        findPreference(getString(R.string.pref_csSettings))
                .setSummary(address);
    }

    private void updateSaveCoverSummary() {
        CheckBoxPreference pref = (CheckBoxPreference)
                findPreference(getString(R.string.pref_saveCoverImageToFile));
        // The checkbox state, not the stored location, decides between showing the location and
        // showing "none".
        if (pref.isChecked())
            pref.setSummary(Data.formatString(getString(R.string.saveCoverImageToFileSummary),
                    AppSettings.getSaveCoverImageToFileLocation(this)));
        else
            pref.setSummary(Data.formatString(getString(R.string.saveCoverImageToFileSummary),
                    getString(R.string.none)));
    }

    private void updateDeviceName() {
        Preference pref = findPreference(getString(R.string.pref_deviceName));
        pref.setSummary(Data.formatString(getString(R.string.deviceNameSubheading),
                AppSettings.getDeviceName(this)));
    }

    private void updateUpdateDateReadOnLaunch() {
        CheckBoxPreference pref = (CheckBoxPreference)
                findPreference(getString(R.string.pref_updateDateReadOnReaderLaunch));
        // One-way read sync forces the update-date-read option off, disables it, and replaces its
        // summary with the reason; otherwise the option is enabled and its normal summary
        // restored.
        if (AppSettings.getOneWayReadSync(this)) {
            pref.setChecked(false);
            pref.setEnabled(false);
            pref.setSummary(R.string.disabledBecauseOneWaySync);
        } else {
            pref.setEnabled(true);
            pref.setSummary(R.string.updateDateReadOnReaderLaunchSubheading);
        }

    }

    private void updateGroupOnCustomColumns(int which) {
        Preference pref = findPreference(getString(which));
        String columns = MainActivityDialogs.getExpandingCategoryString(this);
        // An empty expanding-category string is shown as "none".
        if (columns.length() == 0)
            columns = getString(R.string.none);
        pref.setSummary(Data.formatString(getString(R.string.makeGroupsSummary), columns));
    }


    private void updateIsReadSyncColumn() {
        Preference pref = findPreference(getString(R.string.pref_isReadSyncColumn));
        String calibreColumn = AppSettings.getCalibreIsReadColumn(this);
        pref.setSummary(Data.formatString(getString(R.string.isReadCalibreColumnSubheading),
                calibreColumn));
    }

    private void updateIsReadDateSyncColumn() {
        Preference pref = findPreference(getString(R.string.pref_isReadDateSyncColumn));
        String calibreColumn = AppSettings.getCalibreIsReadDateColumn(this);
        pref.setSummary(Data.formatString(getString(R.string.isReadDateCalibreColumnSubheading),
                calibreColumn));
    }

    private void updateFontSizes() {

        Preference pref = findPreference(getString(R.string.pref_sizeBoldLine));
        // Indexes 0, 1 and 2 are the bold line, the normal line and the book-details sizes, in
        // that order.
        int size = AppSettings.getFontSize(this, 0);
        pref.setSummary(Data.formatString(getString(R.string.fontSizeSubheading),
                size));

        pref = findPreference(getString(R.string.pref_sizeNormalLine));
        size = AppSettings.getFontSize(this, 1);
        pref.setSummary(Data.formatString(getString(R.string.fontSizeSubheading),
                size));

        pref = findPreference(getString(R.string.pref_sizeBookDetails));
        size = AppSettings.getFontSize(this, 2);
        pref.setSummary(Data.formatString(getString(R.string.fontSizeSubheading),
                size));
    }

    private void updateMaxAuthorsLength() {
        Preference pref = findPreference(getString(R.string.pref_maxBookListAuthorLength));
        int length = AppSettings.getMaxAuthorsLengthInBooklist(this);
        pref.setSummary(Data.formatString(getString(R.string.booklistMaxAuthorLengthSummary),
                length));
    }

    private void updateCloudProvider() {
        Preference pref = findPreference(getString(R.string.pref_cloudProvider));
        Set<String> providersSet = AppSettings.getCloudProviders(this);
        // Null or empty shows "not set"; otherwise the providers are sorted and joined with ", ",
        // so {b, a} shows "a, b".
        if (providersSet == null || providersSet.size() == 0) {
            pref.setSummary(Data.formatString(getString(R.string.cloudProviderSummary),
                    getString(R.string.cloudProviderNotSet)));
        } else {
            ArrayList<String> providers = new ArrayList<String>(providersSet);
            CollectionSorter.sortList(providers);
            pref.setSummary(Data.formatString(getString(R.string.cloudProviderSummary),
                    TextUtils.join(", ", providers)));
        }
    }

    private void updateCloudShowFirstLettersCount() {
        Preference pref = findPreference(getString(R.string.pref_cloudShowFirstLettersCount));
        int length = AppSettings.getCloudShowFirstLettersCount(this);
        pref.setSummary(Data.formatString(getString(R.string.cloudFirstLetterCountSummary),
                length));
    }

    private void updateDisplayOnBookListMax(int which) {
        Preference pref = findPreference(getString(which));
        // which serves both as the preference key and as the argument to
        // getDisplayOnBooklistMaxLines, so each max-lines entry shows its own stored value.
        int length = AppSettings.getDisplayOnBooklistMaxLines(this, which);
        pref.setSummary(Data.formatString(getString(R.string.displayOnBookListMaxSummary),
                length));
    }

    /**
     * This summary and the four list summaries after it show the display label of the current
     * value inside the current-value heading.
     */
    private void updateThumbnailSize() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_thumbnailSize));
        pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading),
                pref.getEntry()));
    }

    private void updateAspectRatio() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_gridview_aspect_ratio));
        pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading),
                pref.getEntry()));
    }

    private void updateCoverMaterial() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_gridview_shelf_material));
        pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading),
                pref.getEntry()));
    }

    private void updateCoverViewThumbnailSize() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_gridview_thumbnail_size));
        pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading),
                pref.getEntry()));
    }

    private void updateCoverSize() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_coverSize));
        pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading),
                pref.getEntry()));
    }

    private void updateCoverPixels() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_downloadCoverSize));
        pref.setSummary(Data.formatString(getString(R.string.downloadCoverSizeSummary),
                pref.getEntry()));
        // The toast appears when no restore snapshot exists or when the value differs from it. For
        // example, a snapshot of 400 with 400 stored after the restore shows no toast. The Integer
        // is unboxed for the != comparison.
        int newDownloadCoverSize = AppSettings.getDownloadCoverSize(this);
        if (beforeRestoreValueDownloadCoverSize == null ||
                beforeRestoreValueDownloadCoverSize != newDownloadCoverSize) {
            Toast.makeText(this, R.string.coverSizeNewSizeWillTakeEffectAfterConnection,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Turns the stored column key into its name and falls back to the name of the none key when
     * the lookup gives null. Any exception, for example from a key with no matching list
     * preference, is swallowed and the summary left as it was.
     */
    private void updateAutosort(String key) {
        try {
            ListPreference pref = (ListPreference) findPreference(key);
            String internal = pref.getValue();
            String value = Sorter.getInstance().getColumnName(internal);
            if (value == null)
                value = Sorter.getInstance().getColumnName(getString(R.string.internalKeyNone));
            pref.setSummary(Data.formatString(getString(R.string.currentValueSubheading), value));
        } catch (Throwable ex) {

        }
    }

    /**
     * Same lookup and fallback as updateAutosort, but for the single not-grouping list and with
     * its own heading.
     */
    private void updateAutosortNotGrouping() {
        try {
            ListPreference pref = (ListPreference)
                    findPreference(getString(R.string.pref_sortWhenNotGrouping));
            String internal = pref.getValue();
            String value = Sorter.getInstance().getColumnName(internal);
            if (value == null)
                value = Sorter.getInstance().getColumnName(getString(R.string.internalKeyNone));
            pref.setSummary(Data.formatString(getString(R.string.autoSortWhenNotGroupingSubheading), value));
        } catch (Throwable ex) {

        }
    }

    /**
     * Shows three sort levels, 0 to 2, each with its column name and direction, followed by the
     * sort's name. The third level encodes ascending as 1 rather than 0 but tests for 1, so all
     * three map the same way. For example: "Title:ascending, Author:descending, Date:ascending,
     * Mine".
     */
    private void updateUserDefinedSort(int which) {
        Preference pref = findPreference(getString(which));
        String asc = getString(R.string.ascending);
        String desc = getString(R.string.descending);
        String f1 = Sorter.getInstance()
                .getColumnName(AppSettings.getUserDefinedSortKey(this, which, 0));
        int asc1 = AppSettings.getUserDefinedSortIsAsc(this, which, 0) ? 0 : 1;
        String f2 = Sorter.getInstance()
                .getColumnName(AppSettings.getUserDefinedSortKey(this, which, 1));
        int asc2 = AppSettings.getUserDefinedSortIsAsc(this, which, 1) ? 0 : 1;
        String f3 = Sorter.getInstance()
                .getColumnName(AppSettings.getUserDefinedSortKey(this, which, 2));
        int asc3 = AppSettings.getUserDefinedSortIsAsc(this, which, 2) ? 1 : 0;
        String name = AppSettings.getUserDefinedSortName(this, which);
        String formatted = Data.formatString("%s:%s, %s:%s, %s:%s, %s", f1,
                asc1 == 0 ? asc : desc,
                f2,
                asc2 == 0 ? asc : desc,
                f3,
                asc3 == 1 ? asc : desc,
                name);
        pref.setSummary(Data.formatString(getString(R.string.udsPrefSummary), formatted));
    }

    private void updateOrientation() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_orientationLock));
        pref.setSummary(Data.formatString(getString(R.string.lockOrientationSubheading),
                pref.getEntry()));
    }

    private void updateLanguage() {
        ListPreference pref = (ListPreference)
                findPreference(getString(R.string.pref_ccApplicationLanguage));
        pref.setSummary(Data.formatString(getString(R.string.howToChangeLanguageSubheading),
                pref.getEntry()));
    }

    /**
     * Uses the 24-hour view when the system does, and starts at the stored time. OK writes the
     * hour before the minute; cancelling keeps the stored time, although the enable setting has
     * already been accepted.
     */
    private void showTimePickerDialog(Context context) {
        AlertDialog.Builder builder = Data.getBuilder(context);
        View layout = LayoutInflater.from(context).inflate(R.layout.time_picker_dialog, null);
        builder.setView(layout);
        builder.setTitle(R.string.connectionAlarmDialogTitle);
        final TimePicker timePicker = (TimePicker) layout.findViewById(R.id.dpdDatePicker);

        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

        timePicker.setCurrentHour(AppSettings.getAutoConnectTimeHour(this));
        timePicker.setCurrentMinute(AppSettings.getAutoConnectTimeMinute(this));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.setAutoConnectTimeHour(Preferences.this, timePicker.getCurrentHour());
                AppSettings.setAutoConnectTimeMinute(Preferences.this, timePicker.getCurrentMinute());

            }
        });
        builder.show();
    }

    /**
     * Loads the sorts currently shown in the menu as chosen and offers every column key except the
     * none sort. Keys already in the mapping are skipped, so each key is offered once. Saving
     * stores only the active list.
     */
    private class ChooseSortsItemSelectorDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {
            ArrayList<String> activeItems = new ArrayList<String>();
            Sorter sorter = Sorter.getInstance();
            for (String s : AppSettings.getSortsToShowInMenu(Preferences.this))
                activeItems.add(s);
            for (String s : sorter.getAllColumnKeys(true)) {
                if (sorter.isNoneSort(s) || mapping.containsKey(s))
                    continue;
                mapping.put(s, sorter.getColumnName(s));
                chooseFrom.add(s);
            }
            chosenItems.addAll(activeItems);
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setSortsToShowInMenu(Preferences.this, activeItems);
        }
    }

    /**
     * Offers the booklist-displayable keys except the none sort, with no duplicate check; saving
     * stores the active list as the booklist sorts.
     */
    private class ChooseBooklistSortsItemSelectorDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {
            ArrayList<String> activeItems = new ArrayList<String>();
            Sorter sorter = Sorter.getInstance();
            for (String s : AppSettings.getSortsToShowInBooklist(Preferences.this))
                activeItems.add(s);
            for (String s : sorter.getBooklistDisplayableKeys()) {
                if (sorter.isNoneSort(s))
                    continue;
                mapping.put(s, sorter.getColumnName(s));
                chooseFrom.add(s);
            }
            chosenItems.addAll(activeItems);
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setSortsToShowInBooklist(Preferences.this, activeItems);
        }
    }

    /**
     * Offers every known group, in the all-groups map's order, with its display name; saving
     * stores the active list as the selected group keys.
     */
    private class ChooseGroupsItemSelectorDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {

            ArrayList<String> chosen = AppSettings.getSelectedGroupKeys(Preferences.this);
            LinkedHashMap<String, String> allGroups = AppSettings.getAllGroupInfo(Preferences.this);

            chosenItems.addAll(chosen);
            for (String s : allGroups.keySet()) {
                chooseFrom.add(s);
            }
            mapping.putAll(allGroups);
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setSelectedGroupKeys(Preferences.this, activeItems);
        }
    }

    /**
     * Offers the same group set as the group-drawer helper but reads and saves the simple-search
     * field list.
     */
    private class ChooseGroupsInSimpleSortDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {

            ArrayList<String> chosen = AppSettings.getFieldsInSimpleSort(Preferences.this);
            LinkedHashMap<String, String> allGroups = AppSettings.getAllGroupInfo(Preferences.this);

            chosenItems.addAll(chosen);
            for (String s : allGroups.keySet()) {
                chooseFrom.add(s);
            }
            mapping.putAll(allGroups);
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setFieldsInSimpleSort(Preferences.this, activeItems);
        }
    }

    /**
     * Offers only the currently selected groups that can use first letters, so groups not in the
     * drawer cannot be picked. A selected key missing from the all-groups map gets a null display
     * name.
     */
    private class ChooseGroupFirstLetterItemSelectorDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {

            ArrayList<String> chosen = AppSettings.getShowFirstLettersForGroup(Preferences.this);
            LinkedHashMap<String, String> allGroups = AppSettings.getAllGroupInfo(Preferences.this);

            chosenItems.addAll(chosen);
            ArrayList<String> options = new ArrayList<String>();
            for (String s : AppSettings.getSelectedGroupKeys(Preferences.this)) {
                if (Data.isGroupNeverFirstLetter(Preferences.this, s))
                    continue;
                options.add(s);
            }
            chooseFrom.addAll(options);
            for (String s : options) {
                mapping.put(s, allGroups.get(s));
            }
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setShowFirstLettersForGroup(Preferences.this, activeItems);
        }
    }

    /**
     * The chosen items are the groups sorted descending, and only the currently selected groups
     * are offered; saving stores the active list as the descending set.
     */
    private class HowGroupsAreSortedDialogHelpers implements
            ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
        @Override
        public void loadItemSelectorDialogArrays(ArrayList<String> chosenItems,
                                                 ArrayList<String> chooseFrom, LinkedHashMap<String, String> mapping) {

            ArrayList<String> descending = AppSettings.getGroupsSortedDescending(Preferences.this);
            LinkedHashMap<String, String> allGroups = AppSettings.getAllGroupInfo(Preferences.this);

            chosenItems.addAll(descending);
            ArrayList<String> options = new ArrayList<String>();
            for (String s : AppSettings.getSelectedGroupKeys(Preferences.this)) {
                options.add(s);
            }
            chooseFrom.addAll(options);
            for (String s : options) {
                mapping.put(s, allGroups.get(s));
            }
        }

        @Override
        public void saveItemSelectorDialogArrays(ArrayList<String> activeItems, ArrayList<String> chooseFromArray, ArrayList<String> removeFromArray) {
            AppSettings.setGroupsSortedDescending(Preferences.this, activeItems);
        }
    }
}
