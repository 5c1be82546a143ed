/*
 * Shows the library books whose files are missing, reusing MainActivity's list with grouping off
 * and a reduced menu. The missing list is cached in MetadataManager. When that cache is empty,
 * applyDisplaySettings starts GetFilesTask, which checks every book with a progress dialog and
 * then shows the result. The menu can rescan, or delete every listed book in DeleteFilesTask;
 * deletion is refused while connected. onCreate picks up a running task from the last
 * non-configuration instance and rebuilds its dialog from saved state, and finish always sets
 * result code 1.
 */
package com.torbeto.cclibrary;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.BookList;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.MainActivityHelpers.MainActivityDialogs;
import com.torbeto.cclibrary.Network.Communicator;

public class MissingBooksActivity extends MainActivity implements MetadataManager.OnDbChangeListener {

	private GetFilesTask			getFilesTask;
	private Toast					quitToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires that whatever was carried across recreation is a GetFilesTask.
		GetFilesTask lastTask=(GetFilesTask)getLastCustomNonConfigurationInstance();
		if(lastTask!=null) {
			getFilesTask=lastTask;
		}
		
		// RecreateDialog is saved only while the old dialog was showing; the new dialog restores
		// its saved state from DialogStuff.
		if(savedInstanceState!=null && getFilesTask!=null && savedInstanceState.getBoolean("RecreateDialog")) {
			getFilesTask.dialog=createProgressDialog();
			getFilesTask.dialog.onRestoreInstanceState(savedInstanceState.getBundle("DialogStuff"));
		}
		
		disableGrouping();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		setupConnectDisconnectMenus(menu);		
		menu.findItem(R.id.menu_list_grid_toggle).setVisible(false);
		menu.findItem(R.id.menu_missing_books).setVisible(false);
		menu.findItem(R.id.menu_refresh_missing_books).setVisible(true);
		menu.findItem(R.id.menu_delete_all_missing_books).setVisible(true);
		return true;
	}

	@Override
	public void onBackPressed() {
		// The first tap only shows a toast and arms exitOnBackTap; the second clears the cache and
		// leaves. Any menu action resets the flag, so leaving then needs two more taps.
		if(!exitOnBackTap) {
			quitToast=Toast.makeText(MissingBooksActivity.this, R.string.tapBackAgainToReturn, Toast.LENGTH_SHORT);
			quitToast.show();
			exitOnBackTap=true;
		} else {
			// Clearing the cache makes the next visit rescan every book.
			MetadataManager.getInstance().clearBooksMissingFilesCache();
			if(quitToast!=null) {
				quitToast.cancel();
				quitToast=null;
			}
			finish();
		}
	}
	
	@Override
	public void finish() {
		// Every exit path, including back and the end of a deletion, returns result 1 to the
		// caller.
		setResult(1);
		super.finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a scan runs, every menu item is consumed and ignored.
		if(getFilesTask!=null)
			return true;
		
		exitOnBackTap=false;

		int itemId=item.getItemId();
		if(itemId==R.id.menu_refresh_missing_books) {
			MetadataManager.getInstance().clearBooksMissingFilesCache();
			applyDisplaySettings();
		} else if(itemId==R.id.menu_delete_all_missing_books) {
			if(Communicator.getInstance().isConnected()) {
				Toast.makeText(MissingBooksActivity.this, R.string.cantDeleteBooksWhileConnected, 
									Toast.LENGTH_SHORT).show();
			} else {
				createDeleteDialog((CustomBaseAdapter<BookList>)booklist.getAdapter());
			}
		} else {
			super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result 1 with a primary key removes just that book from the cached list, and a missing
		// key reads as −1 and removes nothing. Result 2 discards the cache and rescans.
		if(requestCode==1) {
			if(resultCode==1 && data!=null) {
				// drop the returned book from the missing books list
		    	MetadataManager theManager=MetadataManager.getInstance();
		    	long prikey=data.getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1);
		    	if(prikey!=-1) {
		    		theManager.removeBookFromBooksMissingArray(prikey);
				}
			} else if(resultCode==2) {
				MetadataManager.getInstance().clearBooksMissingFilesCache();
				applyDisplaySettings();
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		if(getFilesTask!=null && getFilesTask.dialog!=null && getFilesTask.dialog.isShowing()) {
			outState.putBoolean("RecreateDialog", true);
			outState.putBundle("DialogStuff", getFilesTask.dialog.onSaveInstanceState());
		}
	}

	@Override
	void applyDisplaySettings() {
		MetadataManager theManager=MetadataManager.getInstance();
		// An empty cache starts a background scan; otherwise the cached list is shown at once.
		if(theManager.isBooksMissingFilesCacheNull()) {
			getFilesTask=new GetFilesTask();
			getFilesTask.execute();
		} else {
			setBookListData(theManager.getBooksMissingFiles(), "", "");
			invalidateOptionsMenu();
		}
	}
	
	private ProgressDialog createProgressDialog() {
		ProgressDialog theDialog=Data.getProgressDialog(MissingBooksActivity.this, R.string.checkingBookFiles);
		theDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		theDialog.setIndeterminate(false);
		// The dialog is shown as soon as it is created, so callers receive a visible dialog.
		theDialog.show();
		
		return theDialog;
	}
	
	private void createDeleteDialog(final CustomBaseAdapter<BookList> blAdapter) {
		MainActivityDialogs.showAreYouSure(this, R.string.deleteMissingBooks, 
				new Runnable() {
					@Override
					public void run() {
						// The count is taken when the user confirms; the task deletes adapter
						// items 0 to count − 1 by index.
						int count=blAdapter.getCount();
						DeleteFilesTask dft=new DeleteFilesTask(blAdapter, count);
						dft.execute();			
					}
				});
	}
	
	private class GetFilesTask extends AsyncTask<Void, Integer, Void> {
		private ProgressDialog	dialog;

		@Override
		protected Void doInBackground(Void... params) {
			MetadataManager theManager=MetadataManager.getInstance();
			
			int count=0;
			int perc=-1;
			BookList bl=theManager.getAllBooksWithBaseMetadata();
			int size=bl.size();
			// Each book is passed to checkIfBookMissing, and onPostExecute later reads the result
			// back through getBooksMissingFiles. Progress is published as {done, total}, for
			// example {3, 120}.
			for (Book book : bl) {
				theManager.checkIfBookMissing(book);
				count++;
				if(count==perc)
					continue;
				publishProgress(new Integer[]{count, size});
				perc=count;
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog=createProgressDialog();
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				// The dialog is reshown if hidden and its max updated when the total changes; any
				// exception from the dialog is ignored.
				if(!dialog.isShowing())
					dialog.show();
				dialog.setProgress(values[0]);
				if(dialog.getMax()!=values[1])
					dialog.setMax(values[1]);
			} catch (Throwable th) {
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				// dismiss can throw IllegalArgumentException when the dialog's window is no longer
				// attached, for example after the activity was recreated.
				dialog.dismiss();
			} catch (IllegalArgumentException iae) {
			}
			dialog=null;
			// Clearing the task lets onOptionsItemSelected handle menu items again.
			getFilesTask=null;
			
			BookList bl=MetadataManager.getInstance().getBooksMissingFiles();
			setBookListData(bl, "", "");
			
			invalidateOptionsMenu();
		}
	}
	
	class DeleteFilesTask extends AsyncTask<Void, Integer, Void> {
		CustomBaseAdapter<BookList>		blAdapter;
		private ProgressDialog dialog;
		private int	count;
		
		public DeleteFilesTask(CustomBaseAdapter<BookList> blAdapter, int count) {
			this.count=count;
			this.blAdapter=blAdapter;
		}

		@Override
		protected Void doInBackground(Void... params) {
			MetadataManager theManager=MetadataManager.getInstance();

			for(int i=0;i<count;i++) {
				// Progress is published before each deletion, so it runs from 0 to count − 1 of
				// count.
				publishProgress(new Integer[]{i, count});

				// Each item is read from the adapter on the background thread; a failed deletion
				// is logged and the loop moves on.
				Book b=(Book)blAdapter.getItem(i);
				String lpath=b.getLpath();
				Data.l(0, "MissingBooksActivity delete missing book:=%s", lpath);
				try {
					theManager.deleteBook(lpath, false);
				} catch (Throwable th) {
					Data.l("MissingBooksActivity trying to delete book", th);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPreExecute() {
			dialog=Data.getProgressDialog(MissingBooksActivity.this, R.string.deletingMissingBooks);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setIndeterminate(false);
			dialog.setMax(count);
			dialog.show();
		}
	
		@Override
		protected void onProgressUpdate(Integer... values) {
			try {
				if(!dialog.isShowing())
					dialog.show();
				dialog.setProgress(values[0]);
				if(dialog.getMax()!=values[1])
					dialog.setMax(values[1]);
			} catch (Throwable th) {
				
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				dialog.dismiss();
			} catch (Throwable dnise) {
			}

			dialog=null;
			// Finishing after deletion returns result 1, as finish does for every exit.
			MissingBooksActivity.this.finish();
		}
	}
}
