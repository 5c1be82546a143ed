/*
 * Opens one book whose primary key comes from the launching intent's extras under the package name
 * plus ".prikey", then records that a book was opened in the background. It finishes as soon as it
 * stops being visible. Any failure is logged and reported with a toast, and a failing toast is
 * logged too.
 */
package com.torbeto.cclibrary;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.FileManager;

public class OpenBookActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// A null extras bundle throws here and ends in the catch below.
			FileManager.openBook(this, getIntent().getExtras().getLong(getPackageName()+".prikey"), this, "Read From Widget");
			AppSettings.setAppOpenedBookInBackground(this, true);
		} catch (Throwable th) {
			Data.l("OpenBookActivity exception getting book", th);
			try {
				Toast.makeText(this, R.string.somethingHasGoneWrong, Toast.LENGTH_LONG).show();
			} catch (Throwable ttt) {
				Data.l("toast failed in OpenBookActivity", ttt);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Finishing on stop means returning later does not land on this empty activity.
		finish();
	}
}
