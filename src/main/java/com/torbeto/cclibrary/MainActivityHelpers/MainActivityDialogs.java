/*
 * Builds and shows the app's modal dialogs through static methods that take a Context or activity,
 * so they must run on the UI thread. The dialogs cover confirmations, Wi-Fi address and port
 * entry, about and credits screens, search, link-out prompts, the connection log, choosers for
 * grouping and read-status columns, and user-defined sorts. Most dialogs come from Data.getBuilder
 * and write straight into AppSettings when accepted. Dialogs that validate input attach their
 * positive-button handler in onShow, so a failed check can keep them open. Category and
 * read-column changes pass through fixGroupedAndSortedColumns and an AsyncTask metadata rewrite,
 * and end with DatabaseUpgradeChecker.
 */
package com.torbeto.cclibrary.MainActivityHelpers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.BaseActivity;
import com.torbeto.cclibrary.Data;
import com.torbeto.cclibrary.DatabaseUpgradeChecker;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.CollectionSorter;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.LocalData.Books.Sorter;
import com.torbeto.cclibrary.LocalData.PasswordManager;
import yuku.ambilwarna.AmbilWarnaDialog;
import com.torbeto.cclibrary.LogFileControl;
import com.torbeto.cclibrary.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivityDialogs {

	/**
	 * Shared no-op listener for buttons whose only job is to close the dialog. AlertDialog
	 * dismisses itself after any button click, so nothing more is needed here.
	 */
	private static OnClickListener doNothingClick = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
	};

	/**
	 * Shows a Yes/No confirmation whose message comes from the string resource messageID. yesTask
	 * runs on the UI thread only when Yes is pressed. No, back and outside taps close the dialog
	 * without running it.
	 */
	public static void showAreYouSure(final Context context, final int messageID, final Runnable yesTask) {
		Builder builder = Data.getBuilder(context);

		builder.setTitle(R.string.areYouSure).
		setMessage(messageID).
		setIcon(R.drawable.question_mark).
		setPositiveButton(android.R.string.yes,
				new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				yesTask.run();
			}
		}).
		setNegativeButton(android.R.string.no, null);
		builder.show();
	}

	public static void showDeletePasswordsDialog(final Context context) {
		// Password deletion runs only after the user confirms a message warning that passwords
		// must be entered again.
		showAreYouSure(context, R.string.youMustReenterPassword, new Runnable() {public void run() { PasswordManager.deletePasswords(context);}});
	}


	/**
	 * Edits the stored address and port, plus the fallback and mobile-data checkboxes, showing the
	 * device's own Wi-Fi address for reference. OK and Use Defaults share one validating save
	 * routine that can keep the dialog open.
	 */
	public static void showWdIpDialog(final Context context) {
		Builder builder = Data.getBuilder(context);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.ip_address_dialog, null);
		builder.setView(view);

		builder.setTitle(R.string.IPWDAddressDialogTitle);

		WifiManager man = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = man.getConnectionInfo();

		TextView addressView = (TextView) view.findViewById(R.id.appIPAddress);
		// WifiInfo reports 0 when the device has no Wi-Fi address, so the label is hidden rather
		// than showing 0.0.0.0. Formatter.formatIpAddress turns the packed int into dotted form.
		if (info.getIpAddress() != 0) {
			String ipAddress = Formatter.formatIpAddress(info.getIpAddress());

			String currentDeviceString = context.getString(R.string.IPAddressIPAddrText);
			currentDeviceString = Data.formatString(currentDeviceString, ipAddress);
			addressView.setText(currentDeviceString);
		}
		else addressView.setVisibility(View.GONE);

		final EditText ipAddress = (EditText) view.findViewById(R.id.ipAddress);
		// Labels the keyboard action as Next; the listener below turns that action into a focus
		// move to the port field.
		ipAddress.setImeActionLabel("Next", EditorInfo.IME_ACTION_NEXT);

		// An empty stored address and a port of 0 or less both count as unset, so the fields stay
		// blank and show their hints.
		if (AppSettings.getWdIPAddress(context).length() > 0)
			ipAddress.setText(AppSettings.getWdIPAddress(context));
		final EditText port = (EditText) view.findViewById(R.id.ipPort);
		if (AppSettings.getWdPort(context) > 0)
			port.setText(Integer.toString(AppSettings.getWdPort(context)));
		ipAddress.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					port.requestFocus();
					return true;
				}
				return false;
			}
		});
		
		final CheckBox fallback = (CheckBox) view.findViewById(R.id.wdFallbackToAuto);
		Data.setCheckboxTextColor(context, fallback);
		fallback.setChecked(AppSettings.getWDFallbackToAuto(context));
		// Matches the checkbox text size to the address label; getTextSize still works while that
		// label is GONE. Any failure is swallowed, so styling never stops the dialog from opening.
		try {
			fallback.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressView.getTextSize());
		} catch (Throwable e) {}

		final CheckBox allow3g = (CheckBox) view.findViewById(R.id.wdAllow3g);
		Data.setCheckboxTextColor(context, allow3g);
		allow3g.setChecked(AppSettings.getWDAllow3g(context));
		try {
			allow3g.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressView.getTextSize());
		} catch (Throwable e) {}

		// Keeps the fallback checkbox usable only while an address is typed. Clearing the field
		// also unchecks it, so an edited-to-empty address is not saved with fallback on.
		ipAddress.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() == 0) {
					fallback.setEnabled(false);
					fallback.setChecked(false);
				} else {
					fallback.setEnabled(true);					
				}
			}
		});
		
		// The null listener is a placeholder: the real handler is attached in onShow, so a
		// validation error does not close the dialog automatically.
		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, doNothingClick);

		// Use Defaults clears both fields and then runs the same save path. This stores an empty
		// address and port 0, the values treated as unset.
		builder.setNeutralButton(R.string.useDefaults, null);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				// Button views exist only once the dialog is shown, which is why the click
				// handlers are attached here instead of on the builder.
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doOk();
					}

				});
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ipAddress.setText("");
						port.setText("");
						doOk();
					}

				});
			}

			// Runs the two checks in order and then saves all three settings. On either error it
			// shows a non-cancelable message and returns with the main dialog still open and
			// nothing saved.
			private void doOk() {
				String ipa = ipAddress.getText().toString();

				if ((port.getText().length() > 0) ^ (ipa.length() > 0)) { // legal values are both the same
					Builder builder = Data.getBuilder(dialog.getContext());

					builder.setMessage(context.getString(R.string.IPInvalidValues)).setCancelable(false).
					setPositiveButton(android.R.string.ok, doNothingClick);
					builder.create().show();
					return;
				}

				int portnum = 0;

				try {
					String p = port.getText().toString();

					if (p.length() > 0) {
						portnum = Integer.parseInt(p);

						// Accepts 0 to 65535 inclusive. "70000" parses but exceeds 0xffff and is
						// rethrown as NumberFormatException, so one catch handles both non-numeric
						// and out-of-range ports. "-1" is caught the same way.
						if ((portnum < 0) || (portnum > 0xffff))
							throw new NumberFormatException();
					}
				} catch (NumberFormatException e) {
					Builder builder = Data.getBuilder(dialog.getContext());

					builder.setMessage(context.getString(R.string.invalidPort)).setCancelable(false).
					setPositiveButton(android.R.string.ok, doNothingClick);
					builder.create().show();
					return;
				}

				// Reached only when both checks pass; an empty port leaves portnum at 0.
				AppSettings.setWdIPAndPort(context, ipa, portnum);
				AppSettings.setWDFallbackToAuto(context, fallback.isChecked());
				AppSettings.setWDAllow3g(context, allow3g.isChecked());

				Data.l("saving IP/port %s %d %b %b", ipa, portnum, fallback.isChecked(), allow3g.isChecked());

				dialog.dismiss();
			}

		});
		dialog.show();
	}

	/**
	 * Sentinel that getAppVersionName returns on failure; showAboutDialog compares against it with
	 * equals to hide the version line.
	 */
	private static final String COULD_NOT_FIND_VERSION_NAME = "(error)"; // should never appear, so this is a "just in case" message
	/**
	 * Formats the running package's version as "name (code)"; for example, versionName 2.1 with
	 * versionCode 57 gives "2.1 (57)". Falls back to the sentinel if the package manager cannot
	 * find this package.
	 */
	private static String getAppVersionName(final Context context) {
		PackageManager man = context.getPackageManager();

		try {
			PackageInfo info = man.getPackageInfo(context.getPackageName(), 0);
			return info.versionName + " (" + info.versionCode + ")";
		} catch (NameNotFoundException e) {
		}
		return COULD_NOT_FIND_VERSION_NAME;
	}


	/**
	 * About/help dialog showing the version line. FAQ and forum buttons open a browser through
	 * ACTION_VIEW, and OK just closes.
	 */
	public static void showAboutDialog(final Context context) {
		Builder builder = Data.getBuilder(context);
		builder.setTitle(Data.formatString("%s / %s", context.getString(R.string.about), context.getString(R.string.help)));

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View aboutView = inflater.inflate(R.layout.dialog_about, null);

		TextView appVersion = (TextView) aboutView.findViewById(R.id.dialogAboutVersion);
		String version = getAppVersionName(context);
		if (version.equals(COULD_NOT_FIND_VERSION_NAME))
			appVersion.setVisibility(View.GONE);
		else
			appVersion.setText(Data.formatString(context.getString(R.string.version), version));

		builder.setView(aboutView);

		builder.setNegativeButton(R.string.faq, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://faq.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// startActivity throws when no installed app handles the VIEW intent. Catching
				// Throwable turns that into a toast instead of a crash; the same pattern guards
				// every link in this class.
				try {
					context.startActivity(intent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setNeutralButton(R.string.supportForum, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://www.mobileread.com/forums/forumdisplay.php?f=264");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(intent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setPositiveButton(android.R.string.ok, doNothingClick);

		builder.show();
	}

	/**
	 * Returns indices into the language resource arrays for the enabled languages, keeping the
	 * first enabled entry in front and sorting the rest case-insensitively by name. For example,
	 * flags [1,1,0,1] with names ["System","Zulu","x","Basque"] give used [0,1,3]; sorting [1,3]
	 * by "Zulu"/"Basque" gives [3,1], so the result is [0,3,1]. At least one flag must be 1, since
	 * workArray's length is used.length - 1.
	 */
	public static int[] sortTranslations(final Context context, final String[] initNames) {
		int []initLangEnabled = context.getResources().getIntArray(R.array.pref_languageEnabled);
	
		// save indices of translations that are enabled
		int[]initLangIndices = new int[initLangEnabled.length];
		// n counts the enabled entries found so far and is also the next free slot in
		// initLangIndices.
		int n = 0;
		for (int i = 0; i < initLangEnabled.length; i++) {
			if (initLangEnabled[i] == 1) {
				initLangIndices[n] = i;
				n++;
			}
		}
		// drop the unused slots
		int[] used = Arrays.copyOf(initLangIndices, n);
	
		// sort all but the first entry by name
		Integer[] workArray = new Integer[used.length - 1];
		for (int i = 1; i < used.length; i++)
			workArray[i - 1] = used[i];
	
		// The boxed Integer array exists because Arrays.sort with a Comparator needs objects. The
		// comparator orders indices by the names they point to, not by the index values.
		Arrays.sort(workArray, new Comparator<Integer>() {
			@Override
			public int compare(Integer lhs, Integer rhs) {
				return (initNames[lhs].compareToIgnoreCase(initNames[rhs]));
			}

		});
	
		for (int i = 1; i < used.length; i++)
			used[i] = workArray[i - 1];
	
		return used;
	}
	
	/**
	 * Builds an HTML credits list: for each enabled language after the first, it looks up a string
	 * array named by that language's value and lists its translators. Entries equal to the
	 * anonymous label are collapsed into one counted line.
	 */
	public static void showTranslationCreditDialog(final Context context) {
		Builder builder = Data.getBuilder(context);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View creditsView = inflater.inflate(R.layout.dialog_credits, null);

		builder.setTitle(R.string.translationCredits);

		String[] initNames = context.getResources().getStringArray(R.array.pref_languagesEntries);
		String []initValues = context.getResources().getStringArray(R.array.pref_languagesValues);
	
		int[] use = sortTranslations(context, initNames);
	
		String anon = context.getResources().getString(R.string.anonymous);
	
		String credits = "";
	
		// finally we can make the list
		for (int i = 1; i < use.length; i++) {
			// The loop starts at 1 to skip the first entry, which sortTranslations left unsorted
			// at the front.
			int index = use[i];
			Data.l("key %s", initValues[index]);
			// Resolves the array resource by name at runtime. Each language value must name an
			// existing array, because getIdentifier returns 0 when none matches and getStringArray
			// then throws.
			int arrayID = context.getResources().getIdentifier(initValues[index], "array", context.getPackageName());
			String[] translators = context.getResources().getStringArray(arrayID);
			
			if (translators.length > 0) {
				credits += initNames[index] + ":\n";
				// scount tallies anonymous translators; for example, three anonymous entries
				// produce one line "Anonymous (3)" after the named translators. Languages with an
				// empty array add nothing, not even a heading.
				int scount = 0;
				for (String translator : translators) {
					if (translator.equals(anon))
						scount++;
					else
						credits += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" + translator + "\n";
				}
				if (scount > 0)
					credits += String.format("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;%s (%d)\n", anon, scount);
			}
		}
	
	
		String message = context.getString(R.string.translationCreditsText);
		message = Data.formatString(message, credits);

		// Html.fromHtml treats plain newlines as whitespace, so each newline becomes an explicit
		// <br/>. The &nbsp; runs provide the indentation that ordinary spaces would lose.
		message = message.replace("\n", "<br/>");

		// Each URLSpan from the parsed HTML is replaced over the same range by a ClickableSpan
		// that launches the link itself. A missing browser then shows a toast instead of throwing.
		final SpannableStringBuilder messageString = new SpannableStringBuilder(Html.fromHtml(message));
		for (final URLSpan span : messageString.getSpans(0, messageString.length(), URLSpan.class)) {
			int spanStart = messageString.getSpanStart(span);
			int spanEnd = messageString.getSpanEnd(span);
			messageString.removeSpan(span);
			messageString.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					try {
				        Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setData(Uri.parse(span.getURL()));
				        context.startActivity(intent);
					} catch (Throwable e) {
						Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
					}
				}

			}, spanStart, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		TextView creditTextBox = (TextView) creditsView.findViewById(R.id.creditsDialogTextbox);
		creditTextBox.setText(messageString);
		// Without LinkMovementMethod, taps never reach the ClickableSpans and the links would not
		// respond.
		creditTextBox.setMovementMethod(LinkMovementMethod.getInstance());
		creditTextBox.setLinkTextColor(Data.getLinkColor(context));


		builder.setView(creditsView);

		builder.setNeutralButton(R.string.howToHelpWithTranslationTitle, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = Uri.parse("http://www.mobileread.com/forums/showthread.php?t=247294");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					context.startActivity(intent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});

		builder.setPositiveButton(android.R.string.ok, doNothingClick);

		builder.show();
	}	
	
	/**
	 * Receives the search text and the move-to-group checkbox state. Clear calls it with an empty
	 * string and false.
	 */
	public interface SearchDialogCallback {
		void performSearch(String searchString, boolean moveTo);
	}
	
	/**
	 * Search dialog prefilled with the previous text and checkbox state. Search, Clear and the
	 * keyboard's search action all report through the callback, and Cancel reports nothing.
	 */
	public static void showSearchDialog(final Activity activity, String initialSearchString, boolean initialMoveTo, final SearchDialogCallback callback) {
		Builder builder = Data.getBuilder(activity);

		builder.setTitle(R.string.search);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(activity);
		final View searchView = inflater.inflate(R.layout.search_layout, null);
		final EditText searchBox = (EditText)searchView.findViewById(R.id.searchBox);
		searchBox.setText(initialSearchString);
		searchBox.setSelectAllOnFocus(true);
		final CheckBox moveToGroup = (CheckBox)searchView.findViewById(R.id.searchCheckBox);
		Data.setCheckboxTextColor(activity, moveToGroup);
		moveToGroup.setChecked(initialMoveTo);
		final Button copyButton = (Button) searchView.findViewById(R.id.searchCopyButton);
		final Button pasteButton = (Button) searchView.findViewById(R.id.searchPasteButton);
		builder.setView(searchView);

		builder.setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.performSearch(searchBox.getText().toString(), moveToGroup.isChecked());
			}
		});

		// Clear ignores whatever is in the box and always sends "" and false.
		builder.setNeutralButton(R.string.clearButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				callback.performSearch("", false);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, doNothingClick);

		final Dialog dialog = builder.create();
		// The keyboard's search action dismisses the dialog itself and runs the same callback as
		// the Search button. Returning false leaves the editor's default handling in place.
		searchBox.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					dialog.dismiss();
					callback.performSearch(v.getText().toString(), moveToGroup.isChecked());
				}
				return false;
			}
		});

		// Copies the whole box through the deprecated text-only android.text.ClipboardManager,
		// hence the suppressed warning.
		copyButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				Editable currentText = searchBox.getText();
				ClipboardManager clipboard = (ClipboardManager) 
						activity.getSystemService(Context.CLIPBOARD_SERVICE); 
				clipboard.setText(currentText);
			}
		});

		// Paste replaces the entire box with the clipboard text instead of inserting at the
		// cursor.
		pasteButton.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View view) {
				ClipboardManager clipboard = (ClipboardManager) 
						activity.getSystemService(Context.CLIPBOARD_SERVICE); 
				CharSequence pastableText = clipboard.getText();

				searchBox.setText(pastableText);
			}
		});
		// Focuses the box once the dialog is visible and asks for the soft keyboard. SHOW_IMPLICIT
		// is only a request that the system may decline.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				searchBox.requestFocus();
				searchBox.requestFocusFromTouch();
				InputMethodManager im = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				im.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		dialog.show();
	}
	/**
	 * Asks the user to rate the app; Rate opens the app's store page via ACTION_VIEW, with a toast
	 * if nothing can handle it.
	 */
	public static void showRateUsDialog(final Context context) {
		Builder alertDialogBuilder = Data.getBuilder(context);

		alertDialogBuilder.setTitle(R.string.pleaseRateCalibreCompanion);
		alertDialogBuilder.setMessage(R.string.pleaseRateCalibreCompanionMessage);
		alertDialogBuilder.setPositiveButton(R.string.rate, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent browserIntent = new Intent("android.intent.action.VIEW");
				browserIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torbeto.calibreandroid"));
				try {
					context.startActivity(browserIntent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, doNothingClick);

		alertDialogBuilder.show();
	}

	/**
	 * Explains how to help translate; the Instructions button opens the translation thread in a
	 * browser.
	 */
	public static void showHowToTranslateDialog(final Context context) {
		Builder alertDialogBuilder = Data.getBuilder(context);
		alertDialogBuilder.setTitle(R.string.howToHelpWithTranslationTitle);
		alertDialogBuilder.setMessage(R.string.howToHelpWithTranslationDialog);
		alertDialogBuilder.setPositiveButton(R.string.instructionsButton,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent browserIntent = new Intent("android.intent.action.VIEW");
				browserIntent.setData(Uri.parse("http://www.mobileread.com/forums/showthread.php?t=247294"));

				try {
					context.startActivity(browserIntent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, doNothingClick);

		alertDialogBuilder.show();
	}

	/**
	 * Lists the affected titles joined with ", "; for example, ["A","B"] becomes "A, B". The FAQ
	 * button opens the matching answer page.
	 */
	public static void showReadOnlyLibraryDialog(final Context context, ArrayList<String> titles) {
		String booklist = TextUtils.join(", ", titles);

		Builder alertDialogBuilder = Data.getBuilder(context);

		alertDialogBuilder.setTitle(R.string.libraryIsReadOnly);
		alertDialogBuilder.setMessage(Data.formatString(context.getString(R.string.booksInReadOnlyFolder), booklist));

		alertDialogBuilder.setPositiveButton(R.string.seeFaq, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				try {
					Intent browserIntent = new Intent("android.intent.action.VIEW");
					browserIntent.setData(Uri.parse("http://faq.example/index.php?solution_id=1065"));
					context.startActivity(browserIntent);
				} catch (Throwable e) {
					Toast.makeText(context, R.string.unableToLaunchBrowser, Toast.LENGTH_LONG).show();
				}
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, doNothingClick);

		alertDialogBuilder.show();			
	}

	/**
	 * Confirming stores false for pane buttons and immediately calls setupPaneButtons, so the
	 * activity updates without a restart.
	 */
	public static void showRemoveGroupPaneButtonsDialog(final MainActivity activity) {
		Builder alertDialogBuilder = Data.getBuilder(activity);

		alertDialogBuilder.setTitle(R.string.paneButtonDialogTitle);
		alertDialogBuilder.setMessage(R.string.paneButtonDialogMessage);
		alertDialogBuilder.setPositiveButton(R.string.paneButtonChangePreference, 
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				AppSettings.setUsePaneButtons(activity, false);
				activity.setupPaneButtons();
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, doNothingClick);

		alertDialogBuilder.show();			
	}

	/**
	 * Shows the connection log read fully into memory line by line, so every line ends with "\n".
	 * A missing log file or a read error leaves the text empty. Clear truncates the log file.
	 */
	public static void showAutoConnectLog(final Context context) {
		Builder alertDialogBuilder = Data.getBuilder(context);
		alertDialogBuilder.setTitle(R.string.connectionAlarmViewLogTitle);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);			
		View dialogView = inflater.inflate(R.layout.auto_connect_log, null);

		alertDialogBuilder.setView(dialogView);

		TextView logText = (TextView) dialogView.findViewById(R.id.autoConnectLogTextView);
		logText.setText("");
		File file = LogFileControl.getLogFile(LogFileControl.WhichLog.CONNECTION_LOG);
		if (file != null) {
			try {
				FileInputStream stream = new FileInputStream(file);
				BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
				StringBuilder builder = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					builder.append(line);
					builder.append("\n");
				}
				reader.close();
				logText.setText(builder.toString());
			} catch (Throwable e) {
				logText.setText("");
			}
		}

		// The dialog closes on the click, so the truncated log is not shown; reopening the viewer
		// shows the empty file.
		alertDialogBuilder.setPositiveButton(R.string.clearButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				LogFileControl.truncate(LogFileControl.WhichLog.CONNECTION_LOG);
			}
		});
		alertDialogBuilder.setNegativeButton(android.R.string.cancel, doNothingClick);

		alertDialogBuilder.show();
	}

	/**
	 * With stored library info from an earlier connection, offers the column chooser. Without it,
	 * explains that a connection is needed and offers the text-based editor instead.
	 */
	public static void showExpandingCategoriesDialog(final Context context) {
		if (AppSettings.getLibraryInfo(context).size() > 0) {
			ItemSelectorDialogListManager manager = new ItemSelectorDialogListManager();
			manager.showLineItemsSelectionDialog(context, new ChooseExpandingCategoriesDialogHelpers(context), false, false, true, false, 
					R.string.customCategoryLabel, R.string.customCategoryHelpTitle, R.string.customCategoryHelpMessage);
		} else {
			Builder builder = Data.getBuilder(context);

			builder.setTitle(R.string.customCategoryDialogTitle);
			builder.setMessage(context.getString(R.string.mustConnectBeforeColumnsMessage));
			builder.setPositiveButton(android.R.string.ok, doNothingClick);

			builder.setNeutralButton(R.string.useTextInterface, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					oldShowExpandingCategoriesDialog(context);
				}
			});
			builder.create().show();

		}				
	}

	/**
	 * Text editor for expanding categories. It takes a comma-separated list in the same "key/Name"
	 * form that getExpandingCategoryString produces for the initial text.
	 */
	private static void oldShowExpandingCategoriesDialog(final Context context) {
		Builder builder = Data.getBuilder(context);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View customView = inflater.inflate(R.layout.custom_category_dialog, null);
		builder.setView(customView);

		builder.setTitle(R.string.customCategoryDialogTitle);

		final EditText categories = (EditText) customView.findViewById(R.id.customDialogCategories);
		categories.setText(getExpandingCategoryString(context));

		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, doNothingClick);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doOk();
					}

				});
			}

			private void doOk() {
				String cs = categories.getText().toString();

				ArrayList<String> newCategories = new ArrayList<String>();
				ArrayList<String> newNames = new ArrayList<String>();

				// Each item is split at its first '/': the trimmed, lowercased part before it is
				// the key and the trimmed rest is the name. For example, "#Genre/My Genres" gives
				// key "#genre" and name "My Genres". Items with no slash, or a slash at position
				// 0, use the whole item as the key and the key as the name. Empty keys are
				// skipped, so a trailing comma is harmless.
				String[] categoryList = cs.split(",");
				for (String item : categoryList) {
					String name;
					String key;

					int idx = item.indexOf('/');
					if (idx > 0) {
						name = item.substring(idx + 1).trim();
						key = item.substring(0, idx).trim().toLowerCase();
					} else {
						key = item.trim().toLowerCase();
						name = "";
					}

					if (key.length() == 0)
						continue;

					if (name.length() == 0)
						name = key;

					// Only languages, pubdate, date or keys starting with '#' are accepted. The
					// first invalid key shows an error and returns before anything is saved,
					// leaving the dialog open.
					if (!key.equals("languages") &&
							!key.equals("pubdate") && 
							!key.equals("date") &&
							!key.startsWith("#")) {
						Builder builder = Data.getBuilder(dialog.getContext());

						builder.setMessage(Data.formatString(context.getString(R.string.invalidLookupKey), key)).setCancelable(false).
						setPositiveButton(android.R.string.ok, doNothingClick);
						builder.create().show();
						return;
					}

					newCategories.add(key);
					newNames.add(name);
				}

				// Must run before setExpandingCategories, because it reads the old list from
				// settings to work out which keys were added and removed.
				fixGroupedAndSortedColumns(context, newCategories, newNames);

				// Snapshot of the old list, taken before saving, to decide whether the database
				// rewrite is needed.
				String oldExpandedCategories = AppSettings.getExpandingCategories(context).toString();

				AppSettings.setExpandingCategories(context, newCategories);

				Data.l("saving expanding categories " + categories.getText().toString());

				try {
					dialog.dismiss();
				} catch (Throwable e) {}

				// Compares List.toString values, so merely reordering the same keys counts as a
				// change and still triggers the rewrite.
				if (!newCategories.toString().equals(oldExpandedCategories)) { // prevent showing the intermediate dialog if nothing changed
					showExpandingCategoriesUpdatingDialog(dialog.getContext(), true, false);
				}
			}

		});
		dialog.show();
	}

	/**
	 * Reconciles settings that depend on the expanding-category list: removed = old minus new,
	 * added = new minus old. Selected group keys, menu sorts and booklist sorts each drop removed
	 * keys and append added ones. For example, old {#a,#b} and new [#b,#c] turn selected
	 * [title,#a,#b] into [title,#b,#c]. Group info is rebuilt from the built-ins plus the new
	 * list, and the sorter reloads its column keys.
	 */
	private static void fixGroupedAndSortedColumns(final Context context, ArrayList<String>newCategories, ArrayList<String>newNames) {
		HashSet<String>oldExpandedCategories = new HashSet<String>(AppSettings.getExpandingCategories(context));
		// first, find the new and deleted groupings
		HashSet<String>newCategoriesSet = new HashSet<String>(newCategories);
		HashSet<String>removedCategories = (HashSet<String>)oldExpandedCategories.clone();
		removedCategories.removeAll(newCategoriesSet); // leaves the items only in the old set

		HashSet<String>addedCategories = (HashSet<String>)newCategoriesSet.clone();
		addedCategories.removeAll(oldExpandedCategories); // leaves the items only in the new list

		/* 1) update AllGroupInfo, removing deleted grouping categories
		 * 2) update CurrentGroupKeys, again removing the deleted keys
		 * 3) maintain the order in the new group list
		 * 4) update sortsToShowInMenu
		 * 5) update SortsToShowInBooklist
		 * 6) update Sorter.allColumnKeys
		 * 
		 */

		// create the new AllGroupInfo	
		String []instTitles = context.getResources().getStringArray(R.array.groupDrawerTitles);
		String []instKeys   = context.getResources().getStringArray(R.array.groupDrawerInternalKeys);

		LinkedHashMap<String, String> newAllGroupInfo = new LinkedHashMap<String, String>();

		// instTitles and instKeys are parallel resource arrays; the loop uses the titles' length,
		// so the keys array must be at least as long.
		for (int i = 0; i < instTitles.length; i++) {
			newAllGroupInfo.put(instKeys[i], instTitles[i]);
		}

		// Custom entries follow the built-ins. A custom key equal to a built-in key replaces that
		// title but keeps the built-in position, since LinkedHashMap keeps insertion order on
		// re-put.
		for (int i = 0; i < newCategories.size(); i++) { // custom categories are after the built-in
			newAllGroupInfo.put(newCategories.get(i), newNames.get(i));
		}

		// create the new current group keys
		ArrayList<String> oldCurrentGroupKeys = AppSettings.getSelectedGroupKeys(context);
		ArrayList<String> newCurrentGroupKeys = new ArrayList<String>();

		for (String key : oldCurrentGroupKeys) {
			if (removedCategories.contains(key))
				continue;
			newCurrentGroupKeys.add(key);
		}

		// addedCategories is a HashSet, so when several keys are new, they are appended in hash
		// order rather than the order the user gave.
		newCurrentGroupKeys.addAll(addedCategories);

		// save the new current grouping information
		AppSettings.setAllGroupInfo(context, newAllGroupInfo);
		AppSettings.setSelectedGroupKeys(context, newCurrentGroupKeys);

		// create the new sortsToShowInMenu
		ArrayList<String>oldShownInMenu = AppSettings.getSortsToShowInMenu(context);
		ArrayList<String>newShownInMenu = new ArrayList<String>();
		for (String key : oldShownInMenu) {
			if (removedCategories.contains(key))
				continue;
			newShownInMenu.add(key);
		}
		newShownInMenu.addAll(addedCategories);
		AppSettings.setSortsToShowInMenu(context, newShownInMenu);

		// create the new SortsToshowInBooklist
		ArrayList<String>oldShownInBooklist = AppSettings.getSortsToShowInBooklist(context);
		ArrayList<String>newShownInBooklist = new ArrayList<String>();
		for (String key : oldShownInBooklist) {
			if (removedCategories.contains(key))
				continue;
			newShownInBooklist.add(key);
		}
		newShownInBooklist.addAll(addedCategories);
		AppSettings.setSortsToShowInBooklist(context, newShownInBooklist);

		// re-initialize the sorter with the new category information
		Sorter.getInstance().initializeColumnKeys(context);
	}

	/**
	 * Shows a non-cancelable "making changes" message while the chosen metadata passes run on a
	 * background thread. onPreExecute and onPostExecute run on the UI thread, so the message is
	 * shown first and dismissed only after the work finishes. With both flags false, it simply
	 * flashes.
	 */
	public static void showExpandingCategoriesUpdatingDialog(final Context context, final boolean doCategories, final boolean doIsRead) {
		Builder builder = Data.getBuilder(context);
		String message = context.getString(R.string.makingChangesInDatabase);

		builder.setMessage(message).setCancelable(false);

		final AlertDialog alert = builder.create();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				alert.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				if (doCategories)
					MetadataManager.getInstance().forceCollectionUpgradeOnAllBooks();
				if (doIsRead)
					MetadataManager.getInstance().forceInitializeIsReadOnAllBooks();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				alert.dismiss();

				// Runs only after the background rewrite completes, so the upgrade checker sees
				// the updated book data.
				DatabaseUpgradeChecker.getAndBind(context).go();
			}

		}.execute();
	}

	/**
	 * Produces the "key/Name" text that the text editor parses; for example, ["#genre"] with group
	 * info {"#genre":"Genres"} gives "#genre/Genres". A key with no entry in group info yields
	 * "key/null".
	 */
	public static String getExpandingCategoryString(Context context) {
		ArrayList<String> cats = AppSettings.getExpandingCategories(context);
		LinkedHashMap<String, String> infos = AppSettings.getAllGroupInfo(context);
		String s = "";

		for (int i = 0; i < cats.size(); i++) {
			if (i != 0) {
				s += ", ";
			}
			s += cats.get(i) + "/" + infos.get(cats.get(i));
		}

		return s;
	}

	// ************ Found Date/is read Dialog handler ***********************
	private static class IsReadDialogHelpers implements ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
		/**
		 * IsReadDialogHelpers feeds the single-choice chooser with custom columns of type bool
		 * when wantYesNo is true, or datetime otherwise. It preselects currentSelection and saves
		 * the choice to the matching read setting, then rebuilds read state.
		 */
		private Context context;
		private boolean wantYesNo;
		private String currentSelection;

		/**
		 * Returns an empty object when the entry is missing or not an object. The caller's
		 * getBoolean on that empty object then throws JSONException, which is caught per library.
		 */
		private JSONObject getJSONObject(String name, JSONObject parent) {
			try {
				return parent.getJSONObject(name);
			} catch (Throwable e) {}
			return new JSONObject();
		}

		public IsReadDialogHelpers(Context context, boolean wantYesNo, String currentSelection) {
			this.context = context;
			this.wantYesNo = wantYesNo;
			this.currentSelection = currentSelection;
		}

		@Override
		public void loadItemSelectorDialogArrays(ArrayList<String> currentSelectedValues, ArrayList<String> allItems,
				LinkedHashMap<String, String> itemNames) {

			// Maps each library name to a JSON string whose keys are column lookup names and whose
			// values describe each column.
			LinkedHashMap<String, String> libraryInfo = AppSettings.getLibraryInfo(context);

			HashSet<String> resultSet = new HashSet<String>();
			LinkedHashMap<String, String> nameToKeyMap = new LinkedHashMap<String, String>();

			Iterator<String> liter = libraryInfo.keySet().iterator();
			while (liter.hasNext()) {
				String libraryName = liter.next();

				if (libraryName.startsWith("*")) // skip libraries whose names start with "*"
					continue;

				try {
					JSONObject json = new JSONObject(libraryInfo.get(libraryName));

					Iterator<String> piter = json.keys();
					while (piter.hasNext()) {
						String lookup = piter.next();

						JSONObject subJson = getJSONObject(lookup, json);
						// Only custom columns qualify, then only the datatype that matches the
						// setting being edited: bool for yes/no, datetime for the date.
						if (subJson.getBoolean("is_custom")) {
							if (wantYesNo) {
								if (!subJson.getString("datatype").equals("bool"))
									continue;
							} else {
								if (!subJson.getString("datatype").equals("datetime"))
									continue;
							}

							resultSet.add(lookup);
							// Labels take the form "Name (lookup)", falling back to the library
							// name when the column has no name. If one lookup appears under
							// different names in several libraries, itemNames keeps the label that
							// sorts last.
							String name = subJson.optString("name", libraryName);
							nameToKeyMap.put(name + " (" + lookup + ")", lookup);
						}
					}

				} catch (JSONException e) {
					Data.l("JSON Exception in loadItemSelectorDialogArrays", e);
				}
			}

			// Sorting the labels first makes itemNames' insertion order alphabetical; itemNames
			// maps each key to its label.
			ArrayList<String> names = new ArrayList<String>();
			names.addAll(nameToKeyMap.keySet());
			CollectionSorter.sortList(names);

			for (String key : names) {
				itemNames.put(nameToKeyMap.get(key), key);
			}
			allItems.addAll(resultSet); // as keys		

			// The current column is preselected even when it is the empty string.
			currentSelectedValues.add(currentSelection);
		}

		@Override
		public void saveItemSelectorDialogArrays(ArrayList<String> currentSelectedValues, ArrayList<String> allItems,
				ArrayList<String> nonVisibleSelectedValues) {

			// Only the first selected key is used; no selection stores "" and clears the setting.
			String newKey;
			if (currentSelectedValues.size() > 0) {
				Data.l("chose %s", currentSelectedValues.get(0));
				newKey = currentSelectedValues.get(0);
			} else {
				Data.l("chose nothing");
				newKey = "";
			}

			if (wantYesNo)
				AppSettings.setCalibreIsReadColumn(context, newKey);
			else
				AppSettings.setCalibreIsReadDateColumn(context, newKey);

			// The read-state rewrite always runs after saving, even if the same column was chosen
			// again.
			showUpdatingIsReadDialog(context);
		}
	}

	/**
	 * whichPreference picks the yes/no column or the date column; the two chooser calls differ
	 * only in that flag, the current value and the title. Without library info, the user gets the
	 * explanation and the text fallback instead.
	 */
	public static void showIsReadSyncDialog(final Context context, final int whichPreference) {
		if (AppSettings.getLibraryInfo(context).size() > 0) {
			if (whichPreference == R.string.pref_isReadSyncColumn) {
				ItemSelectorDialogListManager manager = new ItemSelectorDialogListManager();
				manager.showLineItemsSelectionDialog(context, new IsReadDialogHelpers(context, true, AppSettings.getCalibreIsReadColumn(context)), false, true, true, false, 
						R.string.isReadCalibreColumnTitle, R.string.isReadChooserHelpTitle, R.string.isReadChooserHelpText);
			} else {
				ItemSelectorDialogListManager manager = new ItemSelectorDialogListManager();
				manager.showLineItemsSelectionDialog(context, new IsReadDialogHelpers(context, false, AppSettings.getCalibreIsReadDateColumn(context)), false, true, true, false, 
						R.string.isReadDateCalibreColumnTitle, R.string.isReadChooserHelpTitle, R.string.isReadChooserHelpText);
			}				
		} else {
			Builder builder = Data.getBuilder(context);

			// set the title based on which preference is being changed
			if (whichPreference == R.string.pref_isReadSyncColumn)
				builder.setTitle(R.string.yesNoCustomColumnName);
			else
				builder.setTitle(R.string.dateCustomColumnName);

			builder.setMessage(context.getString(R.string.mustConnectBeforeColumnsMessage));
			builder.setPositiveButton(android.R.string.ok, doNothingClick);

			builder.setNeutralButton(R.string.useTextInterface, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					oldShowIsReadSyncDialog(context, whichPreference);
				}
			});
			builder.create().show();			
		}
	}

	/**
	 * Text fallback for one read-status column, prefilled with the current setting for
	 * whichPreference.
	 */
	private static void oldShowIsReadSyncDialog(final Context context, final int whichPreference) {
		Builder builder = Data.getBuilder(context);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View readView = inflater.inflate(R.layout.is_read_sync_category_dialog, null);
		builder.setView(readView);
		final EditText category = (EditText) readView.findViewById(R.id.irsDialogCategory);

		String categoryName;
		if (whichPreference == R.string.pref_isReadSyncColumn) {
			builder.setTitle(R.string.yesNoCustomColumnName);
			categoryName = AppSettings.getCalibreIsReadColumn(context);
		} else {
			builder.setTitle(R.string.dateCustomColumnName);
			categoryName = AppSettings.getCalibreIsReadDateColumn(context);
		}
		category.setText(categoryName);

		builder.setPositiveButton(android.R.string.ok, null);

		builder.setNegativeButton(android.R.string.cancel, doNothingClick);

		final AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialogInterface) {
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						doOk();
					}

				});
			}

			private void doOk() {
				String cs = category.getText().toString();

				String key;

				key = cs;

				// An empty key is allowed and clears the setting. Anything else must start with
				// '#': "#read" passes and "read" is rejected. No trimming or lowercasing happens
				// here, unlike the category editor.
				if ((key.length() > 0) && !key.startsWith("#")) {

					Builder builder = Data.getBuilder(dialog.getContext());

					builder.setMessage(Data.formatString(context.getString(R.string.invalidLookupKey), key)).setCancelable(false).
					setPositiveButton(android.R.string.ok, doNothingClick);
					builder.create().show();
					return;
				}

				if (whichPreference == R.string.pref_isReadSyncColumn)
					AppSettings.setCalibreIsReadColumn(context, key);

				else
					AppSettings.setCalibreIsReadDateColumn(context, key);

				try {
					dialog.dismiss();
				} catch (Throwable e) {}

				// Dismissing first and then starting the rewrite avoids showing two dialogs at
				// once; getContext still works after dismiss.
				showUpdatingIsReadDialog(dialog.getContext());
			}

		});
		dialog.show();
	}

	/**
	 * Does the same as showExpandingCategoriesUpdatingDialog(context, false, true): it rewrites
	 * read state only, then runs the upgrade checker.
	 */
	private static void showUpdatingIsReadDialog(final Context context) {
		Builder builder = Data.getBuilder(context);
		String message = context.getString(R.string.makingChangesInDatabase);

		builder.setMessage(message).setCancelable(false);

		final AlertDialog alert = builder.create();
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				alert.show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				MetadataManager.getInstance().forceInitializeIsReadOnAllBooks();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				alert.dismiss();

				DatabaseUpgradeChecker.getAndBind(context).go();
			}

		}.execute();		
	}


	private static void makeSortByRow(final Context context, final View layout, final int whichPref, final int line) {
		int direction_asc_id;
		int direction_desc_id;
		int sort_kind_id;

		switch (line) {
		// Any line value other than 2 or 3 uses row 1's views.
		default:
		case 1:
			direction_asc_id = R.id.udsDirectionLine1Asc;
			direction_desc_id = R.id.udsDirectionLine1Desc;
			sort_kind_id = R.id.udsSortKind1;
			break;
		case 2:
			direction_asc_id = R.id.udsDirectionLine2Asc;
			direction_desc_id = R.id.udsDirectionLine2Desc;
			sort_kind_id = R.id.udsSortKind2;
			break;
		case 3:
			direction_asc_id = R.id.udsDirectionLine3Asc;
			direction_desc_id = R.id.udsDirectionLine3Desc;
			sort_kind_id = R.id.udsSortKind3;
			break;
		}

		if (AppSettings.getUserDefinedSortIsAsc(context, whichPref, line - 1)) {
			((RadioButton) layout.findViewById(direction_asc_id)).setChecked(true);
		} else {
			((RadioButton) layout.findViewById(direction_desc_id)).setChecked(true);
		}

		// keys and names are parallel, so spinner position i always stands for keys[i]. The
		// listener below treats position 0 as "none".
		final String[] keys = Sorter.getInstance().getAllColumnKeys(false);
		final ArrayList<String> names = new ArrayList<String>();
		for (int i = 0; i < keys.length; i++) {
			names.add(i, Sorter.getInstance().getColumnName(keys[i]));
		}

		Spinner sk = ((Spinner) layout.findViewById(sort_kind_id));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (String i : names) {
			adapter.add(i);
		}
		// A stored key that is no longer among the column keys falls back to position 0.
		String uds_key = AppSettings.getUserDefinedSortKey(context, whichPref, line - 1);
		int pos = 0;
		for (int i = 0; i < keys.length; i++) {
			if (uds_key.equals(keys[i])) {
				pos = i;
				break;
			}
		}

		sk.setAdapter(adapter);
		sk.setSelection(pos);

		sk.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Spinner sortKind1 = (Spinner)layout.findViewById(R.id.udsSortKind1);
				Spinner sortKind2 = (Spinner)layout.findViewById(R.id.udsSortKind2);
				Spinner sortKind3 = (Spinner)layout.findViewById(R.id.udsSortKind3);

				// check for something away from "none"
				if (position == 0) { // none
					switch (line) {
					case 1:
						sortKind2.setSelection(0);
						break;
					case 2:
						sortKind3.setSelection(0);
						break;
					}
				} else { // sorting ...
					switch(line) {
					case 1: break;
					// Choosing a column on a row whose upper row is none shows a toast and resets
					// this row; for example, picking a column on row 3 while row 2 is none sends
					// row 3 back to position 0.
					case 2: if (sortKind1.getSelectedItemPosition() == 0) {
						Toast.makeText(context, R.string.udsNoneAbove, Toast.LENGTH_LONG).show();
						sortKind2.setSelection(0);
					}
					break;
					case 3: if (sortKind2.getSelectedItemPosition() == 0) {
						Toast.makeText(context, R.string.udsNoneAbove, Toast.LENGTH_LONG).show();
						sortKind3.setSelection(0);
					}
					break;
					}
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


	}

	/**
	 * Edits user-defined sort slot 1 or 2; the title shows 1 only for pref_userDefinedSort1, and
	 * every other preference shows 2.
	 */
	public static void showUserDefinedSortDialog(final Context context, final int whichPref) {

		Builder builder = Data.getBuilder(context);

		LayoutInflater inflater = (LayoutInflater) LayoutInflater.from(context);
		final View layout = inflater.inflate(R.layout.user_defined_sort, null);
		builder.setView(layout);

		builder.setTitle(Data.formatString(context.getString(R.string.udsTitle), (whichPref == R.string.pref_userDefinedSort1) ? 1 : 2));

		makeSortByRow(context, layout, whichPref, 1);
		makeSortByRow(context, layout, whichPref, 2);
		makeSortByRow(context, layout, whichPref, 3);

		String currentName = AppSettings.getUserDefinedSortName(context, whichPref);

		// The stock default names show as an empty field, so the default is replaced only if the
		// user types a name.
		if (currentName.equals(context.getString(R.string.udsPrefName1)) || currentName.equals(context.getString(R.string.udsPrefName2)))
			currentName = "";

		((EditText) layout.findViewById(R.id.udsName)).setText(currentName);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Converts the selected display names back into keys through the sorter, so column
				// names are expected to map one-to-one to keys.
				String one = Sorter.getInstance().getKeyFromName(((Spinner) layout.findViewById(R.id.udsSortKind1)).getSelectedItem().toString());
				String two = Sorter.getInstance().getKeyFromName(((Spinner) layout.findViewById(R.id.udsSortKind2)).getSelectedItem().toString());
				String three = Sorter.getInstance().getKeyFromName(((Spinner) layout.findViewById(R.id.udsSortKind3)).getSelectedItem().toString());

				boolean asc_one = ((RadioButton) layout.findViewById(R.id.udsDirectionLine1Asc)).isChecked();
				boolean asc_two = ((RadioButton) layout.findViewById(R.id.udsDirectionLine2Asc)).isChecked();
				boolean asc_three = ((RadioButton) layout.findViewById(R.id.udsDirectionLine3Asc)).isChecked();
				String title = ((EditText) layout.findViewById(R.id.udsName)).getText().toString();

				Data.l(14, "showUserDefinedSortDialog: first=%s:%b, second=%s:%b, third=%s:%b, title=%s", 
						one, asc_one, two, asc_two, three, asc_three, title);

				// Saves on OK without further checks; the spinner listeners have already kept the
				// rows free of gaps.
				AppSettings.setUserDefinedSort(context, whichPref, title, one, two, three, asc_one, asc_two, asc_three);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, doNothingClick);

		builder.show();
	}

	/**
	 * Tells the user which saved startup grouping is missing; the Next button only closes the
	 * dialog.
	 */
	public static void showGroupOnStartupReset(final Context context, final String toReset) {
		Builder builder = Data.getBuilder(context);

		builder.setTitle(R.string.restoreGroupOnStartupTitle);
		builder.setMessage(Data.formatString(context.getString(R.string.restoreGroupOnStartupMissing), toReset));

		builder.setPositiveButton(R.string.next, null);
		builder.show();
	}

	public static void showColorPicker(final Context context, int colorToEdit, AmbilWarnaDialog.OnAmbilWarnaListener listener) {

		// Thin wrapper around the color picker; the chosen color reaches the caller only through
		// listener.
		AmbilWarnaDialog dialog = new AmbilWarnaDialog(context, colorToEdit, listener);
		dialog.show();
	}

	// ******** Choose expanding category/column dialog helpers *******************
private static class ChooseExpandingCategoriesDialogHelpers implements ItemSelectorDialogListManager.ItemSelectorDialogHelpers {
/**
 * ChooseExpandingCategoriesDialogHelpers offers fixed built-in keys plus every custom column from
 * each library, and remembers each key's plain name for the save step.
 */
private Context context;
/**
 * Filled by loadItemSelectorDialogArrays and read by saveItemSelectorDialogArrays, so load must
 * run first on the same instance. A key found in several libraries keeps the last name seen.
 */
private HashMap<String, String> keyToOriginalNameMap;
Collator collator;

private JSONObject getJSONObject(String name, JSONObject parent) {
	try {
		return parent.getJSONObject(name);
	} catch (Throwable e) {}
	return new JSONObject();
}

public ChooseExpandingCategoriesDialogHelpers(Context context) {
	super();
	this.context = context;
	keyToOriginalNameMap = new HashMap<String, String>();
	collator = Collator.getInstance(Locale.getDefault());
	collator.setStrength(Collator.PRIMARY); // ignore case		
}

@Override
public void loadItemSelectorDialogArrays(ArrayList<String> currentSelectedValues, ArrayList<String> allItems,
		LinkedHashMap<String, String> generalItemNames) {

	LinkedHashMap<String, String> libraryInfo = AppSettings.getLibraryInfo(context);

	HashSet<String> resultSet = new HashSet<String>();
	LinkedHashMap<String, String> nameToKeyMap = new LinkedHashMap<String, String>();

	Iterator<String> liter = libraryInfo.keySet().iterator();
	while (liter.hasNext()) {
		String libraryName = liter.next();

		if (libraryName.startsWith("*")) // skip libraries whose names start with "*"
			continue;

		// The built-ins are re-added for each library, but the set and maps collapse the
		// duplicates. Appending the key to each label keeps entries with the same name distinct.
		try {
			// *********** first do built-in columns for the library
			String name;
			String key;

			name = context.getString(R.string.languagePlural);
			key = "languages";
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key); // so that the keys are always displayed
			keyToOriginalNameMap.put(key, name);

			name = context.getString(R.string.publicationDate);
			key = "pubdate";
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			name = context.getString(R.string.dateCalibre);
			key = "date";
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			name = context.getString(R.string.formatPlural);
			key = "formats";
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			// The next four keys come from string resources instead of literals; note that key is
			// assigned before name in these blocks.
			key = context.getString(R.string.internalKeyDateAccessedCC);
			name = context.getString(R.string.sortNameDateAccessedCC);
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			key = context.getString(R.string.internalKeyDateAddedToCC);
			name = context.getString(R.string.sortNameDateAddedToCC);
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			key = context.getString(R.string.internalKeyDateReadCC);
			name = context.getString(R.string.sortNameDateReadCC);
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);

			key = context.getString(R.string.internalKeyDateUpdatedCC);
			name = context.getString(R.string.sortNameDateUpdatedCC);
			resultSet.add(key);
			nameToKeyMap.put(name + " (" + key + ")", key);
			keyToOriginalNameMap.put(key, name);
			// *********** now do custom columns for the library
			JSONObject json = new JSONObject(libraryInfo.get(libraryName));

			Iterator<String> piter = json.keys();
			while (piter.hasNext()) {
				String lookup = piter.next();

				JSONObject subJson = getJSONObject(lookup, json);
				// Unlike the read-status chooser, every custom column qualifies whatever its
				// datatype.
				if (subJson.getBoolean("is_custom")) {

					resultSet.add(lookup);
					name = subJson.optString("name", libraryName);
					nameToKeyMap.put(name + " (" + lookup + ")", lookup);
					keyToOriginalNameMap.put(lookup, name);
				}
			}

		} catch (JSONException e) {
			Data.l("JSON Exception in loadItemSelectorDialogArrays", e);
		}
	}

	ArrayList<String> names = new ArrayList<String>();
	names.addAll(nameToKeyMap.keySet());
	CollectionSorter.sortList(names);

	for (String key : names) {
		generalItemNames.put(nameToKeyMap.get(key), key);
	}
	allItems.addAll(resultSet); // as keys		

	// Preselects every current expanding category, so the chooser works as a multi-select over
	// them.
	currentSelectedValues.addAll(AppSettings.getExpandingCategories(context));
}

@Override
public void saveItemSelectorDialogArrays(ArrayList<String> currentSelectedValues, ArrayList<String> allItems,
		ArrayList<String> nonVisibleSelectedValues) {
	// Snapshot taken before fixGroupedAndSortedColumns and the save, used to decide whether the
	// rewrite is needed.
	HashSet<String> oldExpandedCategories = new HashSet<String>(AppSettings.getExpandingCategories(context));
	ArrayList<String> names = new ArrayList<String>();
	// Names come from the map filled during load; a key missing there gives a null name.
	for (String key : currentSelectedValues) {
		names.add(keyToOriginalNameMap.get(key));
	}

	// Must run before setExpandingCategories, because it derives added and removed keys from the
	// still-stored old list.
	fixGroupedAndSortedColumns(context, currentSelectedValues, names);

	AppSettings.setExpandingCategories(context, currentSelectedValues);

	// Compares sets, so reordering the same keys here does not trigger the database rewrite,
	// unlike the text editor's string comparison.
	if (!oldExpandedCategories.equals(new HashSet<String>(currentSelectedValues))) { // prevent showing the intermediate dialog if nothing changed
		showExpandingCategoriesUpdatingDialog(context, true, false);
	}

}
}
// *************** end of expanding category chooser helpers *****************


public static void showTurnOnWifiDialog(final BaseActivity baseActivity, final Class newActivity, final int action) {
	// Shown when there is no Wi-Fi connection. Try Again checks again and, once connected, either
	// calls finishConnect when newActivity is null or starts newActivity with action as the
	// request code. Turn Wi-Fi On tries to enable Wi-Fi and leaves the dialog open.
	Builder builder = Data.getBuilder(baseActivity);

	builder.setTitle(R.string.notConnectedToCalibre);
	builder.setMessage(R.string.mustBeConnectedByWiFi);

	builder.setPositiveButton(R.string.tryAgain, null);

	builder.setNeutralButton(R.string.turnWiFiOn, null);

	builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {}
	});

	final AlertDialog dialog = builder.create();
	dialog.setOnShowListener(new DialogInterface.OnShowListener() {

		@Override
		public void onShow(DialogInterface dialogInterface) {
			// Handled in onShow so a failed check shows a toast and keeps the dialog open instead
			// of dismissing it.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (!Data.isWiFiConnected()) {
						Toast.makeText(baseActivity, R.string.mustBeConnectedByWiFi, Toast.LENGTH_SHORT).show();
					} else {
						try {
							dialog.dismiss();
						} catch (Throwable e) {}

						if (newActivity == null) {
							baseActivity.finishConnect();
						} else {
							Intent i = new Intent(baseActivity, newActivity);
							baseActivity.startActivityForResult(i, action);
						}
					}
				}

			});
			// The neutral button does not dismiss the dialog, so the user can press Try Again once
			// Wi-Fi has connected.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tryToEnableWifi(baseActivity);
					return;
				}

			});
		}
	});

	// show() can throw when the activity's window is gone, for example during finishing; the error
	// is logged instead of crashing.
	try {
		dialog.show();
	} catch (Throwable ex) {
		Data.l("performConnect dialog exception", ex);
	}


}

/**
 * Shows a toast and asks WifiManager to enable Wi-Fi. The boolean result is not read, so the toast
 * appears whether or not Wi-Fi actually turns on; any thrown error is only logged.
 */
private static void tryToEnableWifi(Context baseContext) {
	try {
		// Toast saying we are trying to turn on wifi
		Toast.makeText(baseContext, R.string.tryingToTurnOnWifi, Toast.LENGTH_SHORT).show();

		// turn on wifi
		WifiManager wifiManager = (WifiManager)baseContext.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(true);

	} catch (Throwable ex3) {
		Data.l("attempting to turn on wifi", ex3);
	}
}
}
