/*
 * Lets the user choose a new storage folder for books, either for all books (no extension given)
 * or for one file extension, then moves the books there and reports any files that could not be
 * moved. show() opens a warning dialog. From there, newer Android versions go to
 * StorageAccessFrameworkUtils.OpenLollipopChooser, while older ones get a built-in folder browser
 * (mainListDialog) that starts at external storage. The browser keeps its state in path,
 * currentListData, mainListDialog and dialogListView. createMainListDialog must run before
 * setMainListDialogContents, because the latter writes into both views. Every confirmed move runs
 * in BookMoverAndPrefsChanger, which calls FileManager.saveStorageFolder off the UI thread,
 * refreshes whatever views were registered through setRefreshInfo, and then passes the result to
 * checkConflicts.
 */
package com.torbeto.cclibrary.LocalData;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.DialogLoadingImage;
import com.torbeto.cclibrary.FormatsListItem;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MoveResult;
import com.torbeto.cclibrary.LocalData.Books.StorageAccessFrameworkUtils;
import com.torbeto.cclibrary.MainActivityHelpers.CheckableExplanationDialog;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

public class ChooseFolder
{
    /**
     * Preferences screen used as the Context for every dialog, string lookup, FileManager call and
     * background move.
     */
    private Preferences activity;

    // Adapter to be refreshed when we're changing the preference
    private BaseAdapter adapterToBeRefreshed;
    /**
     * Only read when adapterToBeRefreshed is non-null, so the two are set together by the
     * two-argument setRefreshInfo.
     */
    private FormatsListItem formatListItemToBeRefreshed;
    private TextView textViewToBeRefreshed;

    /**
     * Either a file extension or the sentinel "extension_not_specified", which stands for the
     * default folder used by all books.
     */
    private String extension;
    
    // The message on the Submit button in the folders list dialog
    private String useThisFolder;
    
    // Main "list all folders" listview dialog box
    private AlertDialog mainListDialog;
    /**
     * Replaced each time createMainListDialog inflates a new layout; setMainListDialogContents
     * puts a fresh adapter on whichever one is current.
     */
    private ListView dialogListView;
    /**
     * Top of the browser hierarchy, read once when this object is built; pressing back here closes
     * the browser instead of going up.
     */
    private final String ROOT_PATH = Environment.getExternalStorageDirectory().toString();
    /**
     * Folder the browser is currently showing; "use this folder", "New folder" and back all act on
     * this value.
     */
    private String path;
    
    // This gets modified a lot as the user clicks through the folder hierarchy
    private String[] currentListData;

    
    
    
    // Api to be used by client activity
    
    public ChooseFolder(Preferences activity, String extension)
    {
        this.activity = activity;
        // Mapping null to the sentinel keeps the equals and substring calls in showWarningDialog
        // from ever seeing null.
        this.extension = ((extension == null) ? "extension_not_specified" : extension);
        // This label is shown as the first row of every folder listing, and a click is recognised
        // as the command by comparing the row text with it.
        this.useThisFolder = activity.getString(R.string.useThisFolder);
    }

    /** used to refresh the adapter and its format list item once the preference has changed */
    public void setRefreshInfo(BaseAdapter adapter, FormatsListItem item)
    {
        // After a move that did not supply its own refresher, doRefresh writes the new folder into
        // item and calls notifyDataSetChanged on adapter.
        adapterToBeRefreshed = adapter;
        formatListItemToBeRefreshed = item;
    }

    /** used to refresh any text view */
    public void setRefreshInfo(TextView textView)
    {
        // After a move that did not supply its own refresher, doRefresh writes the new folder name
        // into this view, independently of any adapter.
        this.textViewToBeRefreshed = textView;
    }

    /**
     * Entry point for the client; every folder change starts with the warning dialog.
     */
    public void show()
    {
        showWarningDialog();
    }
    




    /**
     * Builds the warning dialog, whose message is chosen from three cases: no extension, an
     * extension that uses the default folder, or an extension with its own folder.
     */
    private void  showWarningDialog()
    {
        AlertDialog.Builder  builder = Data.getBuilder(activity);
        
        builder.setTitle(R.string.chooseNewStorageFolder);

        boolean  addNeutral = false;
        
        String  message;
        if (extension.equals("extension_not_specified"))
        {
            // With no extension, the warning names the current default folder.
            String  folder = FileManager.getDefaultStorageFolder(activity);
            message = Data.formatString(activity.getString(R.string.changeFolderWarningDefault), folder);
        }
        else
        {
            // Capitalises the first letter and appends "s", so "epub" becomes "Epubs"; an empty
            // extension would throw here.
            String  ext = extension.substring(0, 1).toUpperCase() + extension.substring(1) + "s";
            // Folder the books of this extension currently live in, shown in the warning.
            String  folder = FileManager.getStorageFolderForExtension(activity, extension);
            if (FileManager.usesDefaultFolder(activity, extension))
                message = Data.formatString(activity.getString(R.string.changeFolderWarningExtensionDefault), ext, folder);
            else
            {
                message = Data.formatString(activity.getString(R.string.changeFolderWarningExtensionSpecific), ext, folder);
                // Only an extension that already has its own folder gets the "use default" button,
                // which moves its books back to the default folder.
                addNeutral = true;
            }
        }
        builder.setMessage(message);
        
        builder.setPositiveButton(R.string.change,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which)
                {
                    // Newer versions show an explanation dialog first, and that dialog's Runnable
                    // opens the storage chooser for this extension.
                    if (Data.isLollipopOrHigher())
                    {
                        CheckableExplanationDialog d = new CheckableExplanationDialog();
                        d.show(activity, R.string.lollipopChooserHelpTitle, R.string.lollipopChooserHelpMessage, "ChooseLollipopFolder", new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    StorageAccessFrameworkUtils.OpenLollipopChooser(activity, extension);
                                }
                            }
                            );
                    }
                    else  // Kitkat and below
                    {
                        // The dialog must exist before its contents are set, because
                        // setMainListDialogContents sets its title and adapter.
                        createMainListDialog(true);
                        setMainListDialogContents(ROOT_PATH);
                        mainListDialog.show();
                    }
                }
            }
            );
            
        builder.setNegativeButton(android.R.string.cancel,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which) { }
            }
            );
            
        if (addNeutral)
        {
            builder.setNeutralButton(R.string.useDefault,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface di, int which)
                    {
                        MainActivityDialogs.showAreYouSure(activity,
                                                           R.string.moveBooksAreYouSure,
                                                           new Runnable()
                                                           {
                                                               @Override
                                                               public void  run()
                                                               {
                                                                   // A null folder and Uri ask saveStorageFolder to use
                                                                   // the default; onPostExecute then shows
                                                                   // FormatsListItem.getDefaultFolderName in the
                                                                   // refreshed views.
                                                                   new BookMoverAndPrefsChanger(null, null, null).execute();
                                                               }
                                                           }
                                                          );
                    }

                }
                );
        }

        builder.show();
    }
    
    /**
     * Asks for confirmation and then starts the move. Either a file path or a Uri names the
     * target; a non-null refresher replaces the built-in refresh in onPostExecute.
     */
    public void createMoveFolderConfirmationDialog(final String path, final Uri uri, final Runnable refresher)
    {
        MainActivityDialogs.showAreYouSure(activity,
                                           R.string.moveBooksAreYouSure,
                                           new Runnable()
                                           {
                                               @Override
                                               public void  run()
                                               {
                                                   new BookMoverAndPrefsChanger(path, uri, refresher).execute();
                                               }
                                           }
                                          );
    }

    
    /**
     * Moves books with an uncancelable loading dialog on screen. The work runs on a background
     * thread, and the UI steps run before and after it on the UI thread.
     */
    class BookMoverAndPrefsChanger extends AsyncTask<Void, Void, ArrayList<MoveResult>>
    {
        private  String   newFolder;
        private  Dialog  dialog;
        private  Uri       uri;
        private  DialogLoadingImage dialogLoadingImage;
        private Runnable refresher;        // can be null
    
        BookMoverAndPrefsChanger(String newFolder, Uri uri, Runnable refresher)
        {
            this.newFolder = newFolder;
            this.uri = uri;
            this.refresher = refresher;
        }        

        @Override
        protected void onPreExecute()
        {
            dialog = new  Dialog(activity);
            dialogLoadingImage = new  DialogLoadingImage(activity);
            
            dialog.setContentView(dialogLoadingImage);
            dialog.setTitle(R.string.movingYourBooks);
            // Not cancelable, so the user cannot leave the dialog while files are being moved.
            dialog.setCancelable(false);
            dialog.show();
        }
    
        @Override
        protected ArrayList<MoveResult> doInBackground(Void... params)
        {
            // Runs off the UI thread. A null result means no conflicts, and checkConflicts shows a
            // success toast in that case.
            return FileManager.saveStorageFolder(activity, extension, newFolder, uri);
        }
        
        @Override
        protected void  onPostExecute(ArrayList<MoveResult> items)
        {
		// Refresh order: a supplied refresher wins; otherwise a null folder shows the default
		// folder name; otherwise the browser is closed and the chosen path is shown.
		if (refresher != null)
		    refresher.run();
	    else if (newFolder == null)
                doRefresh(FormatsListItem.getDefaultFolderName(activity));
	    else
	    {
		// The catch swallows any failure here, including the case where mainListDialog was never
		// created because the move came from the storage chooser.
		try { mainListDialog.dismiss(); } catch (Throwable e) {}
                doRefresh(newFolder);
            }

            // Check for conflicts
            try { dialog.dismiss(); } catch (Throwable e) {}
            // Lets the loading image release what it uses once its dialog is gone.
            dialogLoadingImage.onDismiss();
            // Runs last, after the loading dialog is dismissed, so any conflict dialog is not
            // stacked under it.
            checkConflicts(items);
        }
    }
    
    
    
    
    // Main folder list dialog

    private void  createMainListDialog(boolean  allowKitkatBrowse)
    {
        // Builds a new browser dialog on each call. When allowKitkatBrowse is false, API 19 and up
        // get no neutral button; that is how it is called when reopening from the SD card or
        // folder-entry dialogs.
        AlertDialog.Builder  builder = Data.getBuilder(activity);

        dialogListView = (ListView) LayoutInflater.from(activity).inflate(R.layout.choose_folder_dialog, null);
        dialogListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> p, View v, int position, long id)
                {
                    // Handle "use this folder" command
                    
                    if (currentListData[position].equals(useThisFolder))
                    {
                        // Refuses an unwritable folder before the confirmation appears, and the
                        // browser stays open.
                        if (!(new File(path).canWrite()))
                        {
                            Toast.makeText(activity, R.string.ccCannotWriteToFolder, Toast.LENGTH_LONG).show();
                            return;
                        }
                        
                        // Bring up a warning, because the user is about to change the books folder
            
                        createMoveFolderConfirmationDialog(path, null, null);
                        
                        // Main dialog will remain on screen if the user cancels the warning
                        return;
                    }
                    
                    // Handle normal (non "use this folder") folder choose
                    
                    File file = new  File(path + "/" + currentListData[position]);
                    // Any other row is a subfolder, so the browser moves into path + "/" + name;
                    // java.io.File collapses the doubled slash this produces at "/".
                    setMainListDialogContents(file.toString());
                }
            }
            );
        builder.setView(dialogListView);

        // One listener serves the positive and neutral buttons, and the which value tells them
        // apart. The negative button's real handler is attached later in onShow.
        DialogInterface.OnClickListener  onClickListener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE: // "New folder"
                                
                            // Opens the dialog for a new folder name, to be created under the
                            // folder being shown.
                            showFolderCreateDialog(path);
                            break;
    
                        case DialogInterface.BUTTON_NEUTRAL: // "Go to" (type in path) / "Use SDCard"
                        {
                            // Passing null to showFolderCreateDialog switches it to typing a full
                            // path. On API 19 and up the setting is read again at click time: if
                            // browsing is not allowed, the SD card dialog opens only when an SD
                            // card folder exists.
                            if (Build.VERSION.SDK_INT < 19)
                                showFolderCreateDialog(null);
                            else
                            {
                                if (AppSettings.getAllowFolderBrowsingOnKitkat(activity))                                    
                                {
                                    showFolderCreateDialog(null);
                                    return;
                                }
                                
                                File  f = FileManager.getKitkatSDCardFolder(activity, false);
                                if (f != null)
                                    showKitkatSDCardDialog();
                            }
                            
                            break;
                        }
    
                        default:
                    }
                }
            };

        // Builder buttons close the dialog after their handler runs, so the dialogs they open
        // rebuild the browser when they return.
        builder.setPositiveButton(R.string.newFolder, onClickListener);

        // From Kitkat on, free browsing is offered only if the user has allowed it in the settings;
        // otherwise the SD card folder is offered if there is one.
        
        if (Build.VERSION.SDK_INT < 19)
        {
            // Android pre-kitkat
            
            builder.setNeutralButton(R.string.goToFolder, onClickListener);
        }
        else if (allowKitkatBrowse)
        {
            // Android kitkat and up
    
            if (AppSettings.getAllowFolderBrowsingOnKitkat(activity))
                builder.setNeutralButton(R.string.goToFolder, onClickListener);
            else
            {
                File  f = FileManager.getKitkatSDCardFolder(activity, false);
                if (f != null)
                    builder.setNeutralButton(R.string.useSdCard, onClickListener);
            }
        }
        
        // A null listener here; the real back handler is attached in onShow so that going up a
        // folder does not close the dialog.
        builder.setNegativeButton(R.string.back, null);
        
        // Placeholder title; setMainListDialogContents replaces it with the current path.
        builder.setTitle("..."); // Initial title
        
        mainListDialog = builder.create();

        // Override the back button's click handler to keep the AlertDialog alive while going up a folder
        
        mainListDialog.setOnShowListener
            (
            new  AlertDialog.OnShowListener()
            {
                @Override
                public void  onShow(DialogInterface di)
                {
                    // Buttons exist only once the dialog is shown. A listener set directly on the
                    // Button skips the dialog's automatic dismiss, so goUpOneTier decides whether
                    // to close.
                    Button button = mainListDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void  onClick(View view)
                            {
                                goUpOneTier(path);
                            }
                        });
                }
            }
             );
    }
    
    /**
     * Explains the SD card case, then opens a new browser at the SD card folder without a neutral
     * button.
     */
    private void showKitkatSDCardDialog()
    {
        AlertDialog.Builder  builder = Data.getBuilder(activity);

        builder.setTitle(R.string.useSdCard);
        builder.setMessage(R.string.kitkatDoesntLikeSdCards);
        builder.setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int which)
                {
                    // Looks up the SD card folder again at click time; if it is no longer found, a
                    // toast appears and no browser opens.
                    File  f = FileManager.getKitkatSDCardFolder(activity, false);
                    if (f == null)
                    {
                        Toast.makeText(activity, R.string.somethingHasGoneWrong, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    createMainListDialog(false);
                    setMainListDialogContents(f.getAbsolutePath());
                    mainListDialog.show();
                }
            }
            );
            
        // Opens the FAQ page in a browser; any failure to start the activity is caught and shown
        // as a toast.
        builder.setNeutralButton(R.string.seeFaq,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface di, int i)
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://help.example/index.php?solution_id=1065"));
                        activity.startActivity(intent);
                    }
                    catch (Throwable e)
                    {
                        Toast.makeText(activity, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
                    }
                }
            }
            );

        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Null, the external storage root and "/" all count as the top, where back closes the browser.
     */
    private boolean  pathIsTopLevel(String path)
    {
        return (path == null) || (ROOT_PATH.equals(path)) || (path.equals("/"));
    }
    
    /**
     * Goes up by cutting the path at its last slash: "/mnt/sdcard/Books" becomes "/mnt/sdcard",
     * and "/mnt", whose only slash is at index 0, becomes "/".
     */
    private void  goUpOneTier(String path)
    {
        // "back" button - check if we've hit the top level of the hierarchy.

        if (pathIsTopLevel(path))
        {
            mainListDialog.dismiss();
        }
        else
        {
            int slashAt = path.lastIndexOf('/');
            if (slashAt > 0)
                setMainListDialogContents(path.substring(0, slashAt));
            else
                setMainListDialogContents("/");
        }
    }

    /** Refreshes the ListView inside mainListDialog to reflect that the user has moved
      * to a new folder; also sets the title of the window to reflect where the contents
      * of the ListView come from. */

    private void  setMainListDialogContents(String url)
    {
        // An empty path, for example from a typed entry, is treated as the file system root.
        if (url.length() == 0)
            url = "/";
        
        // The path is stored before listing, so later clicks act on the new folder even if the
        // listing fails.
        this.path = url;
        
        // Reflect url in title bar of alert dialog
    
        mainListDialog.setTitle(url);

        // Update ListView with details of sub-folders in current folder
    
        currentListData = listFoldersIn(url);
        // Wraps the array directly, so the row positions in the click handler index into
        // currentListData.
        ArrayAdapter<String>  adapter = new ArrayAdapter<String>(activity, R.layout.choose_folder_dialog_text, currentListData);
        dialogListView.setAdapter(adapter);
    }
    
    /**
     * A non-null folderCreatePath means "create a new folder under it"; null means "type an
     * existing absolute path to open".
     */
    private void  showFolderCreateDialog(final String folderCreatePath)  // only "create" if this is non null
    {
        AlertDialog.Builder  builder = Data.getBuilder(activity);
        
        final boolean doingManualPath = (folderCreatePath == null);
        
        builder.setTitle(doingManualPath ? R.string.folderPath : R.string.newFolderName);
        
        final EditText  editText = new EditText(activity);
        // Suggestions are turned off so the keyboard does not change folder names as they are
        // typed.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        builder.setView(editText);

	if (doingManualPath)
	{
            // Typed paths start at the root, so the user only needs to add to "/".
            editText.setText("/");
            // Positive listener left null here and attached in onShow, so the dialog stays open
            // when opening or creating fails.
            builder.setPositiveButton(R.string.open, null);
	}
	else
            builder.setPositiveButton(R.string.create, null);

        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() 
            {
                @Override
                public void onShow(DialogInterface dial) 
                {
	            // In create mode the typed name is joined to the base folder, so "/mnt/sdcard"
	            // plus "New" gives "/mnt/sdcard/New"; in path mode the text is used as it stands.
	            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
	                {
	                    @Override
                            public void onClick(View view) 
		    {
                        // Get the new folder name from the editbox

                        String folderName = ((folderCreatePath == null) ? "" : folderCreatePath + "/") + editText.getText().toString();
                        createFolder(folderName);
                    }
                }
	        );
	        
                // The browser was closed by its own button, so cancelling rebuilds it: at
                // ROOT_PATH after a typed path, or at the base folder after a create.
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener()
	            {
                        @Override
	                public void  onClick(View view)
	                {
		            returnToFolderList();
	                }
	            }
                );
                
                // Back and outside taps cancel the dialog, and they go back to the browser the
                // same way.
                dialog.setOnCancelListener(new  DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void  onCancel(DialogInterface dialog)
                        {
                            returnToFolderList();
                        }
                    }
                );
            };
            
            // Helper methods on the show listener, so each can reach the final dialog and
            // folderCreatePath.
            private void returnToFolderList()
            {
		dialog.dismiss();
		createMainListDialog(false);
		setMainListDialogContents( (folderCreatePath == null) ? ROOT_PATH : folderCreatePath ); 
		mainListDialog.show();
            }

            // Opens a new browser directly at the folder that was just opened or created.
            private void  goToNewFolder(String folder)
            {
		dialog.dismiss();
		createMainListDialog(false);
		setMainListDialogContents(folder);
		mainListDialog.show();
            }

	    // Whitespace around the text is trimmed first. In path mode the folder must already exist;
	    // in create mode mkdirs also creates any missing parents.
	    private void  createFolder(String folderName)
            {
                // this may be a full path if doingManualPath is true
                String trimmed = folderName.trim();

                // After trimming, the name is either a full path or base folder plus name,
                // depending on the mode.
                File  f = new  File(trimmed);

                if (doingManualPath)
                {
                    // only open the typed path if it is an existing folder
                    boolean doesExist = f.exists() && f.isDirectory();
                    // Only an existing directory is opened; a file or a missing path only shows a
                    // toast.
                    if (doesExist)
                        goToNewFolder(trimmed);
                    else
	                Toast.makeText(activity, R.string.couldNotOpenFolderToast, Toast.LENGTH_SHORT).show();
                }
                else
                {    
                    // Try to create a new folder with the specified name
    
	            if (f.mkdirs())
                        goToNewFolder(trimmed);
	            else
	                Toast.makeText(activity, R.string.couldNotCreateFolder, Toast.LENGTH_SHORT).show();
                }
            }
        }
        );

        dialog.show();
    }
    
    /** returns an array of folder names (plus "use this folder" at the start) */
    private String[]  listFoldersIn(String url)
    {
        // Folder names collected for the list; stays empty when the folder cannot be listed.
        LinkedList<String>  myData = new  LinkedList<String>(); 
        File  folder = new  File(url);

        // listFiles returns null both for something that is not a directory and for a folder that
        // cannot be read.
        File[] subFolders = folder.listFiles();
        if (subFolders == null)
        {
            // Either a permissions error or the folder was an ordinary file
            boolean permissions = folder.isDirectory();
            // The browser closes and the error dialog replaces it, and the caller still gets an
            // empty array.
            mainListDialog.dismiss();
            AlertDialog.Builder  builder = Data.getBuilder(activity);
            builder.setTitle(R.string.error);
            if (permissions)
                builder.setMessage(R.string.couldNotOpenFolder);
            else
                builder.setMessage(R.string.errorPathNotFolder);
            builder.setPositiveButton(android.R.string.ok,
                                      new DialogInterface.OnClickListener()
                                      {
                                          @Override
                                          public void onClick(DialogInterface i, int which) { }
                                      }
                                      );
            builder.show();
        }
        else
        {
            // Only subdirectories are listed; plain files are skipped.
            for (File f : subFolders)
                if (f.isDirectory())
                    myData.add(f.getName());
            CollectionSorter.sortList(myData);
            // The command is added after sorting so it always stays at index 0, where the click
            // handler looks for it.
            myData.add(0, useThisFolder);
        }
        String[] myDataAsStringArray = new String[myData.size()];
        // Converts the list into the String array that the adapter and the click handler share.
        return (String[]) myData.toArray(myDataAsStringArray);
    }
    
    
    
    
    
    
    
	/** Check that there were no conflicts in the last move.
      * items is full of MoveResult objects - the first two only
      * exist to tell the user where books were moved from / to.
      * Displays a Toast if there were no conflicts, generating an AlertDialog if there were.
      */
    
    private void  checkConflicts(ArrayList<MoveResult> items)
    {
        // Null from saveStorageFolder means every book moved without a conflict.
        if (items == null)
        {
            Toast.makeText(activity, R.string.movedSuccessfully, Toast.LENGTH_SHORT).show();
            return;
        }

        // There were conflicts - we now create a dialog to show the relevant part of the
        // file_conflict_dialog layout file
        
        AlertDialog.Builder  builder = Data.getBuilder(activity);
        builder.setTitle(R.string.errorMovingSomeBooks);
        View  view = LayoutInflater.from(activity).inflate(R.layout.file_conflict_dialog, null);
        builder.setView(view);

        // First two MoveResult items give information about the old and new parent directories
        
        TextView from = (TextView) view.findViewById(R.id.conflictFrom);
        TextView to = (TextView) view.findViewById(R.id.conflictTo);
        
        // Items 0 and 1 carry only the old and new parent folders, so a non-null result must hold
        // at least two entries.
        from.setText(activity.getString(R.string.from) + items.get(0).getLpath());
        to.setText(activity.getString(R.string.to) + items.get(1).getLpath());
        // Removing index 0 twice drops both header entries in place, leaving only the real
        // conflicts for the adapter.
        items.remove(0);
        items.remove(0);
        
        // The rest is ordinary - just a list view
        
        ListView  listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(new  ConflictsAdapter(activity, items));
        
        builder.setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener()
                                  {
                                      @Override
                                      public void onClick(DialogInterface i, int which) { }
                                  }
                                  );
        // Listener set in onShow instead, so Help opens the explanation without closing the
        // conflict list.
        builder.setNegativeButton(R.string.help, null);
        
        AlertDialog dialog = builder.create();
            
        dialog.setOnShowListener(new DialogInterface.OnShowListener() 
            {
                @Override
                public void onShow(DialogInterface di)
                {
                    Button help = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    help.setOnClickListener(new View.OnClickListener() 
                        {
                            @Override
                            public void onClick(View view)
                            {
                                showConflictsExplanation();
                            }
                        }
                       );
                }
            }
        );
        
        dialog.show();
    }
    
    /**
     * Plain explanation of why moves conflict, shown on top of the conflict dialog.
     */
    private void  showConflictsExplanation()
    {
        AlertDialog.Builder  builder = Data.getBuilder(activity);
        builder.setTitle(R.string.conflictsReasons);
        builder.setMessage(R.string.conflictsExplanation);
        builder.setPositiveButton(android.R.string.ok,
                                  new DialogInterface.OnClickListener()
                                  {
                                      public void onClick(DialogInterface i, int which) { }
                                  }
                                  );
        builder.show();
    }
    
    
    
    
    
    
    
    /**
     * Shows the new folder in whichever views were registered; the list item and its adapter are
     * updated together, and the text view separately.
     */
    private void  doRefresh(String newFolder)
    {
        if (adapterToBeRefreshed != null)
        {
            // Runs only when an adapter was set, which the two-argument setRefreshInfo always
            // pairs with this item.
            formatListItemToBeRefreshed.setFolderPath(newFolder);
            adapterToBeRefreshed.notifyDataSetChanged();
        }
        if (textViewToBeRefreshed != null)
            textViewToBeRefreshed.setText(newFolder);
    }
    
}
