/*
 * Robolectric tests for the book details screen and nearby features: read status and dates, swipes
 * between books, author links, deleting, sending and opening in reader apps, choosing shown
 * fields, the template tester, the reader widgets, and the boot alarms with the news cleanup.
 * Before each test the library is emptied and refilled from the fixture metadata, with one book
 * given a cover, a series, identifiers and a custom column. Tests open details by clicking a row
 * in MainActivity and then feed the details activity's result back with back(), so MainActivity
 * reacts as it would on a real return. AppStart provides launching, idling and polling.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.torbeto.cclibrary.AppStart.*;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.AppSettings;
import com.torbeto.cclibrary.LocalData.Books.Book;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;
import com.torbeto.cclibrary.Widgets.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookDetailsTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    /**
     * Replaced in every setup, since resetMetadata makes a new manager per test.
     */
    private MetadataManager mm;
    /**
     * The intent that opened the current BookDetails; back() must pass this same intent so
     * MainActivity matches the result to its request.
     */
    private Intent lastStarted;

    @Before
    public void freshLibrary() throws Exception {
        // Deletes every book left by earlier tests, so each test starts from only the fixture
        // books.
        mm = resetMetadata();
        // FileProvider caches its path strategies in the static map sCache; clearing it keeps a
        // strategy built for an earlier test's application from being reused.
        for (String lpath : mm.getAllBookLpaths(false)) mm.deleteBook(lpath, false);
        ((java.util.Map<?, ?>) field(androidx.core.content.FileProvider.class, "sCache").get(null)).clear();
        JSONArray books = new JSONArray(new String(Files.readAllBytes(Paths.get("src/test/resources/calibre/metadata.json"))));
        // The second fixture entry is the book later shown as Frankenstein; the series, index,
        // identifiers and the "#mood" column added here are the values detailsShowCoverAndFields
        // looks for, with a series index of 2.0 shown as "Gothic Tales [2]".
        JSONObject f = books.getJSONObject(1);
        Bitmap cover = Bitmap.createBitmap(30, 40, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        cover.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The thumbnail is stored as [width, height, base64 PNG], here a 30 by 40 bitmap encoded
        // with Base64 flag 0, the default.
        f.put("thumbnail", new JSONArray().put(30).put(40).put(Base64.encodeToString(png.toByteArray(), 0)));
        f.put("series", "Gothic Tales").put("series_index", 2.0).put("identifiers", new JSONObject().put("isbn", "9780486282114").put("url", "x.org"));
        f.put("user_metadata", new JSONObject("{\"#mood\": {\"label\": \"mood\", \"name\": \"Mood\", \"datatype\": \"text\", \"is_multiple\": null, \"#value#\": \"Gloomy\", \"display\": {}}}"));
        for (int i = 0; i < books.length(); i++) save(books.getJSONObject(i), "src/test/resources/calibre/");
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Places the book file where the app looks for it, derived from its extension and lpath, then
     * records its metadata. With no source folder a one-byte file is written so the file exists;
     * with one, REPLACE_EXISTING overwrites a file left by an earlier test.
     */
    private void save(JSONObject book, String from) throws Exception {
        String lpath = book.getString("lpath");
        File file = new File(FileManager.getStorageFolderForExtension(ctx, FileManager.getExtension(lpath)), lpath);
        file.getParentFile().mkdirs();
        if (from != null) Files.copy(Paths.get(from, lpath), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        else Files.write(file.toPath(), new byte[]{1});
        mm.saveBook(book, false, false);
    }

    private static List<String> titles(Activity a) {
        // Titles in adapter order, which is the row order the other helpers index by.
        Adapter adapter = ((AbsListView) a.findViewById(R.id.booklist)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) titles.add(((Book) adapter.getItem(i)).getTitle());
        return titles;
    }

    private BookDetails details(MainActivity main, String title) throws Exception {
        ListView list = main.findViewById(R.id.booklist);
        // Builds the row view for that title's position and clicks it; a title not in the list
        // gives index -1 and the call fails.
        list.getAdapter().getView(titles(main).indexOf(title), null, list).performClick();
        return open(BookDetails.class, lastStarted = next(main));
    }

    private static void back(MainActivity main, BookDetails d, Intent started) {
        // Delivers BookDetails' result code and intent to MainActivity as the answer to started,
        // then idles so the list can refresh.
        shadowOf(main).receiveResult(started, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        idle();
    }

    /**
     * Depth-first concatenation of every TextView's text, each followed by a newline; TextView
     * subclasses such as buttons count too, and other views add nothing.
     */
    private static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(text(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /**
     * A null label clicks every clickable span in the text; otherwise only spans whose covered
     * text equals the label.
     */
    private static void clickLink(TextView tv, String label) {
        Spanned s = (Spanned) tv.getText();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class))
            if (label == null || s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString().equals(label)) span.onClick(tv);
        idle();
    }

    /**
     * First book with an exactly equal title, or -1 when none, which is how tests check that a
     * book was deleted.
     */
    private long key(String title) {
        for (Book b : mm.getAllBooksAsBookList(false)) if (b.getTitle().equals(title)) return b.getPriKey();
        return -1;
    }

    /**
     * Registers an activity pkg.Reader that answers ACTION_VIEW for the epub MIME type, so the app
     * finds it as a reader; addDataType declares a checked exception, which is rethrown unchecked.
     */
    private ComponentName reader(String pkg) {
        ComponentName c = new ComponentName(pkg, pkg + ".Reader");
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        try { filter.addDataType("application/epub+zip"); } catch (Exception e) { throw new RuntimeException(e); }
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(c, filter);
        return c;
    }

    @Test
    public void detailsShowCoverAndFields() throws Exception {
        BookDetails d = details(launch(), "Frankenstein");
        // The cover comes from the thumbnail added in setup.
        assertEquals(View.VISIBLE, d.findViewById(R.id.bdCoverImage).getVisibility());
        String table = text(d.findViewById(R.id.bdTable));
        for (String s : new String[]{"Frankenstein", "Mary Shelley", "Gothic Tales [2]", "Classics, Horror", "Lackington",
                "1818", "pdf", "★★★★★", "The modern Prometheus.", "9780486282114", "x.org", "Mood:", "Gloomy"})
            assertTrue(s, table.contains(s));
        // Opening the details screen must have recorded an access date.
        assertNotNull(mm.getDateAccessed(key("Frankenstein")));
    }

    @Test
    public void readStatusAndDateChangeList() throws Exception {
        MainActivity main = launch();
        BookDetails d = details(main, "Emma");
        Intent started = lastStarted;
        long k = key("Emma");
        // Button i should store values[i]: No gives false, Not marked gives null, Yes gives true,
        // ending on Yes.
        int[] buttons = {R.id.bdReadButtonNo, R.id.bdReadButtonNotMarked, R.id.bdReadButtonYes};
        Boolean[] values = {false, null, true};
        for (int i = 0; i < 3; i++) {
            d.findViewById(R.id.bdReadRowButton).performClick();
            dialog().findViewById(buttons[i]).performClick();
            idle();
            assertEquals(values[i], mm.getIsRead(k));
        }
        assertEquals(ctx.getString(R.string.yes), ((TextView) d.findViewById(R.id.bdReadRowText)).getText().toString());
        TextView date = d.findViewById(R.id.bdReadDateRowValue);
        // With a null label every link in the date row is clicked, which opens the date picker
        // dialog.
        clickLink(date, null);
        ((DatePicker) dialog().findViewById(R.id.dpdDatePicker)).updateDate(2025, 2, 4);
        button(AlertDialog.BUTTON_POSITIVE);
        // DatePicker months count from zero, so month 2 is stored as month 03.
        assertTrue(mm.getDateRead(k).startsWith("2025-03-04"));
        assertTrue(date.getText().toString().contains("2025-03-04"));
        clickLink(date, null);
        // The neutral button clears the read date, stored as an empty string.
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals("", mm.getDateRead(k));
        d.finish();
        // Finishing after these edits leaves result code 6, after which the Emma row must show the
        // read label once it reloads.
        assertEquals(6, shadowOf(d).getResultCode());
        back(main, d, started);
        ListView list = main.findViewById(R.id.booklist);
        View row = list.getAdapter().getView(titles(main).indexOf("Emma"), null, list);
        // The row's read text fills in asynchronously, so the test polls until it is set.
        await(() -> ((TextView) row.findViewById(R.id.rowReadText)).length() > 0);
        assertEquals(ctx.getString(R.string.readPastTense), ((TextView) row.findViewById(R.id.rowReadText)).getText().toString());
    }

    @Test
    public void categoryLinkAndSwipe() throws Exception {
        MainActivity main = launch();
        // A swipe from x 600 to 100 gives result code 4 and opens Frankenstein; the reverse swipe
        // gives code 3 and returns to Emma.
        BookDetails d = swipe(main, details(main, "Emma"), lastStarted, 600, 100, 4, "Frankenstein");
        d = swipe(main, d, lastStarted, 100, 600, 3, "Emma");
        ViewGroup table = d.findViewById(R.id.bdTable);
        for (int i = 0; i < table.getChildCount(); i++) {
            TextView v = table.getChildAt(i).findViewById(R.id.bdTextRowValue);
            // Clicks the author link in each table value row that shows Jane Austen.
            if (v != null && v.getText().toString().contains("Jane Austen")) clickLink(v, "Jane Austen");
        }
        assertTrue(d.isFinishing());
        // The author link finishes with result code 5, after which MainActivity lists only that
        // author's book.
        assertEquals(5, shadowOf(d).getResultCode());
        back(main, d, lastStarted);
        await(() -> titles(main).size() == 1);
        assertEquals(List.of("Emma"), titles(main));
    }

    private BookDetails swipe(MainActivity main, BookDetails d, Intent started, int x0, int x1, int code, String title) throws Exception {
        long t0 = SystemClock.uptimeMillis();
        View base = d.findViewById(R.id.bdBaseView);
        // Down, move and up at y 300, 10 ms apart, with the move at the midpoint, for example 600,
        // 350, 100.
        base.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x0, 300, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, 300, 0));
        base.dispatchTouchEvent(MotionEvent.obtain(t0, t0 + 20, MotionEvent.ACTION_UP, x1, 300, 0));
        idle();
        assertEquals(code, shadowOf(d).getResultCode());
        back(main, d, started);
        // MainActivity reacts to the result by starting the next BookDetails, whose bookPrimaryKey
        // extra must belong to the expected title.
        lastStarted = shadowOf(main).getNextStartedActivity();
        assertEquals(key(title), lastStarted.getLongExtra("com.torbeto.cclibrary.bookPrimaryKey", -1));
        return open(BookDetails.class, lastStarted);
    }

    @Test
    public void deleteAsksFirst() throws Exception {
        BookDetails d = details(launch(), "Emma");
        File file = new File(FileManager.getStorageFolderForExtension(ctx, "epub"), "Jane Austen/Emma - Jane Austen.epub");
        menu(d, R.id.menu_deleteBook);
        // Choosing the menu item alone only asks; the file must still exist until the positive
        // button confirms.
        assertTrue(file.exists());
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(file.exists());
        assertEquals(-1, key("Emma"));
        // A deleted book finishes the details screen with result code 1.
        assertEquals(1, shadowOf(d).getResultCode());
    }

    @Test
    public void sendAndOpenInReaders() throws Exception {
        BookDetails d = details(launch(), "Emma");
        menu(d, R.id.menu_sendBookToApp);
        // The started activity wraps the real ACTION_SEND intent in its EXTRA_INTENT, as a chooser
        // does.
        Intent send = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("content://com.torbeto.calibreandroid.provider", send.getParcelableExtra(Intent.EXTRA_STREAM).toString().substring(0, 45));
        ComponentName one = reader("org.example.one");
        reader("org.example.two");
        menu(d, R.id.menu_openBook);
        ListView options = dialog().findViewById(android.R.id.list);
        // With two matching readers a choice list of two entries appears.
        assertEquals(2, options.getAdapter().getCount());
        ((CheckBox) dialog().findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
        // Ticks the remember box and picks the first reader before confirming, so it is saved as
        // the default for epub.
        options.getAdapter().getView(0, null, options).performClick();
        idle();
        button(AlertDialog.BUTTON_POSITIVE);
        Intent read = shadowOf(d).getNextStartedActivity();
        assertEquals(one, read.getComponent());
        assertTrue(read.getData().toString().startsWith("content://com.torbeto.calibreandroid.provider/"));
        assertEquals("org.example.one", AppSettings.getDefaultReader(ctx, "epub"));
        // Opening in a reader also records the book's key at the head of the
        // books-opened-by-reader list.
        assertEquals(key("Emma"), (long) AppSettings.getBooksOpenedByReader(ctx).get(0));
        menu(d, R.id.menu_openBook);
        // Once a default is saved, confirming the dialog goes straight to that reader.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(one, shadowOf(d).getNextStartedActivity().getComponent());
        menu(d, R.id.menu_clearDefaultReaderChoices);
        // After clearing default choices, both readers are offered again.
        assertEquals(2, ((ListView) dialog().findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void chooseFieldsAndTemplateTester() throws Exception {
        BookDetails d = details(launch(), "Emma");
        menu(d, R.id.menu_choose_book_details_items);
        ListView rows = (ListView) dialog().findViewById(R.id.bds_item).getParent().getParent();
        // Unchecks the Publisher row if it is checked; the adapter's last row is left out of the
        // scan.
        for (int i = 0; i < rows.getAdapter().getCount() - 1; i++) {
            CheckBox cb = rows.getAdapter().getView(i, null, rows).findViewById(R.id.bds_item);
            if (cb.getText().toString().equals(ctx.getString(R.string.publisher)) && cb.isChecked()) cb.performClick();
        }
        button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(AppSettings.getBookDetailsSelectedItems(ctx).contains(ctx.getString(R.string.internalKeyPublisher)));
        assertFalse(text(d.findViewById(R.id.bdTable)).contains("John Murray"));
        // Turns on the calibre file template preference and rebuilds the options menu before
        // choosing the template tester.
        ctx.getSharedPreferences("App settings", 0).edit().putBoolean(ctx.getString(R.string.pref_useCCFileTemplate), true).commit();
        d.invalidateOptionsMenu();
        menu(d, R.id.menu_template_tester);
        ((TextView) dialog().findViewById(R.id.templateTestEditbox)).setText("{authors}/{title}");
        // The template is evaluated as the text changes, so "{authors}/{title}" gives "Jane
        // Austen/Emma" for this book.
        assertEquals("Jane Austen/Emma", ((TextView) dialog().findViewById(R.id.templateTextResult)).getText().toString());
    }

    @Test
    public void openBookActivityOpensBook() throws Exception {
        ComponentName one = reader("org.example.one");
        Intent i = new Intent(ctx, OpenBookActivity.class).putExtra(ctx.getPackageName() + ".prikey", key("Emma"));
        OpenBookActivity a = Robolectric.buildActivity(OpenBookActivity.class, i).setup().get();
        idle();
        // With one registered reader a dialog still appears, and its positive button starts that
        // reader.
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(one, shadowOf(a).getNextStartedActivity().getComponent());
    }

    @Test
    public void missingBooksAndReadersFailCleanly() throws Exception {
        // No book key in the intent: the activity finishes at once and shows the retrieval error
        // toast.
        BookDetails none = Robolectric.buildActivity(BookDetails.class, new Intent(ctx, BookDetails.class)).setup().get();
        assertTrue(none.isFinishing());
        assertEquals(ctx.getString(R.string.errorRetrievingBookBetails), ShadowToast.getTextOfLatestToast());
        // Key 999 matches no fixture book, so OpenBookActivity finishes with the missing-file
        // toast.
        Intent i = new Intent(ctx, OpenBookActivity.class).putExtra(ctx.getPackageName() + ".prikey", 999L);
        assertTrue(Robolectric.buildActivity(OpenBookActivity.class, i).setup().get().isFinishing());
        assertEquals(ctx.getString(R.string.fileNotExist), ShadowToast.getTextOfLatestToast());
        BookDetails d = details(launch(), "Emma");
        menu(d, R.id.menu_openBook);
        // With no reader registered, the open menu shows a dialog with the no-reader title.
        assertEquals(ctx.getString(R.string.noReaderAppTitle), ((TextView) dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        reader("org.example.one");
        // A reader now exists but the file is gone, so confirming only shows a toast and starts
        // nothing.
        new File(FileManager.getStorageFolderForExtension(ctx, "epub"), "Jane Austen/Emma - Jane Austen.epub").delete();
        menu(d, R.id.menu_openBook);
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.bookFileGone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(d).getNextStartedActivity());
    }

    private void widget(Class<? extends ReaderWidgetProvider> provider, int xml, Class<? extends BaseWidgetConfigActivity> config,
                        Class<? extends RemoteViewsService> service, int id) throws Exception {
        // Advances the parser to the widget info element, whose initialLayout and configure
        // attributes describe the widget, and checks that configure names the expected config
        // activity.
        XmlResourceParser x = ctx.getResources().getXml(xml);
        while (x.next() != XmlResourceParser.START_TAG) ;
        String ns = "http://schemas.android.com/apk/res/android";
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(ctx, provider);
        info.initialLayout = x.getAttributeResourceValue(ns, "initialLayout", 0);
        assertEquals(config.getName(), x.getAttributeValue(ns, "configure"));
        // Binds the widget id to the provider so the config activity and the widget manager can
        // find it.
        shadowOf(AppWidgetManager.getInstance(ctx)).addBoundWidget(id, info);
        BaseWidgetConfigActivity c = Robolectric.buildActivity(config,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((NumberPicker) c.findViewById(R.id.readerWidgetCount)).setValue(3);
        c.findViewById(R.id.readerWidgetColor).performClick();
        View square = ShadowAlertDialog.getLatestAlertDialog().findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // Measures and lays out the picker at 800 by 1200 so the colour square has a real size
        // before it is touched.
        square.getRootView().measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        square.getRootView().layout(0, 0, 800, 1200);
        // Touches the square's top-right corner, its point of full saturation and brightness; the
        // assertion below expects a near-pure opaque red.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            square.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, square.getMeasuredWidth() - 1, 1, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        c.findViewById(R.id.readerWidgetOk).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());
        // The chosen count of 3 and the colour must be stored under this widget id.
        assertEquals(Integer.valueOf(3), AppSettings.getWidgetCountInfo(ctx).get(id));
        int colour = AppSettings.getWidgetColorInfo(ctx).get(id);
        assertTrue(android.graphics.Color.red(colour) > 250 && android.graphics.Color.blue(colour) < 5 && colour >>> 24 == 0xff);
        View list = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id).findViewById(R.id.readerWidgetView);
        assertEquals(colour, ((android.graphics.drawable.ColorDrawable) list.getBackground()).getColor());
        Intent bind = new Intent(ctx, service).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service, bind).create().get().onGetViewFactory(bind);
        factory.onDataSetChanged();
        // Five books were opened but the count of 3 limits the rows; the newest opened, Book 5,
        // comes first.
        assertEquals(3, factory.getCount());
        FrameLayout host = new FrameLayout(ctx);
        assertTrue(text(factory.getViewAt(0).apply(ctx, host)).contains("Book 5"));
        // FLAG_NO_CREATE returns the broadcast template the provider already registered, or null
        // if it made none.
        PendingIntent template = PendingIntent.getBroadcast(ctx, 0,
                new Intent(ctx, provider).setAction(ReaderWidgetProvider.READ_ACTION), PendingIntent.FLAG_NO_CREATE);
        // Fills in the item id of row 1, which is Book 4, and expects the provider to start
        // OpenBookActivity for it.
        template.send(ctx, 0, new Intent().putExtra(ReaderWidgetProvider.EXTRA_ITEM, factory.getItemId(1)));
        idle();
        Intent read = shadowOf(ctx).getNextStartedActivity();
        assertEquals(OpenBookActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(key("Book 4"), read.getLongExtra(ctx.getPackageName() + ".prikey", -2));
    }

    /**
     * Saves Book 1 to Book 5 with one-byte files, marks each as opened in a reader in that order,
     * then checks the list widget with id 7 and the stack widget with id 8.
     */
    @Test
    public void widgetsShowBooksOpenedInReader() throws Exception {
        for (int i = 1; i <= 5; i++) {
            save(new JSONObject().put("title", "Book " + i).put("authors", new JSONArray().put("A. Writer"))
                    .put("lpath", "w/book" + i + ".epub").put("uuid", "u" + i).put("user_metadata", new JSONObject()), null);
            AppSettings.addToBooksOpenedByReader(ctx, key("Book " + i));
        }
        widget(ReaderListWidgetProvider.class, R.xml.reader_list_widget_info, ReaderListWidgetConfigActivity.class, ReaderListWidgetService.class, 7);
        widget(ReaderStackWidgetProvider.class, R.xml.reader_stack_widget_info, ReaderStackWidgetConfigActivity.class, ReaderStackWidgetService.class, 8);
    }

    @Test
    public void bootSetsAlarmsAndNewsCleanupDeletesOldNews() throws Exception {
        // Auto-connect is enabled before boot; after the boot broadcast exactly two alarms must be
        // scheduled, each repeating daily.
        ctx.getSharedPreferences("App settings", 0).edit().putBoolean(ctx.getString(R.string.pref_enableAutoConnect), true).commit();
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(ctx.getPackageName()));
        idle();
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        PendingIntent newsAlarm = null;
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            assertEquals(AlarmManager.INTERVAL_DAY, a.interval);
            // Keeps the alarm whose saved intent targets DeleteNewsAlarmReceiver.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(DeleteNewsAlarmReceiver.class.getName())) newsAlarm = a.operation;
        }
        ctx.getSharedPreferences("App settings", 0).edit().putBoolean(ctx.getString(R.string.pref_deleteOlderNews), true).commit();
        String news = AppSettings.getNewsTag(ctx);
        // Every book carries the news tag; the third also has cc_delete_after_0, and the last has
        // another author.
        String[][] books = {{"Old news", "calibre", news}, {"Fresh news", "calibre", news}, {"Tagged news", "calibre", "cc_delete_after_0"},
                {"Old novel", "Jane Austen", news}};
        for (String[] b : books)
            save(new JSONObject().put("title", b[0]).put("authors", new JSONArray().put(b[1])).put("tags", new JSONArray().put(news).put(b[2]))
                    .put("lpath", "news/" + b[0] + ".epub").put("uuid", b[0]).put("user_metadata", new JSONObject()), null);
        // Backdates date_added_to_cc for Old news and Old novel only.
        mm.getDatabaseHandle().execSQL("UPDATE Books SET date_added_to_cc = '2020-01-01 10:00:00' WHERE id IN (?, ?)",
                new Object[]{key("Old news"), key("Old novel")});
        Thread.sleep(1100);
        newsAlarm.send();
        idle();
        // The receiver starts DeleteNewsAlarmService; Robolectric only records the start, so the
        // test builds the service and calls onHandleIntent itself.
        Intent service = shadowOf(ctx).getNextStartedService();
        assertEquals(DeleteNewsAlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(DeleteNewsAlarmService.class, service).create().get().onHandleIntent(service);
        // Expected outcome: Old news and Tagged news are removed, with the file of Old news gone
        // too, while Fresh news and Old novel stay.
        assertEquals(-1, key("Old news"));
        assertEquals(-1, key("Tagged news"));
        assertNotEquals(-1, key("Fresh news"));
        assertNotEquals(-1, key("Old novel"));
        assertFalse(new File(FileManager.getStorageFolderForExtension(ctx, "epub"), "news/Old news.epub").exists());
    }
}
