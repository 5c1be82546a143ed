/*
 * Shared helpers for the Robolectric tests: they reset the MetadataManager singleton, copy fixture
 * books into app storage, start the app from its launcher intent, and drive the main looper while
 * polling for a condition. Most helpers idle the looper after acting, so posted work has run
 * before the next assertion. launch chains them: splash, the activity it starts, the first
 * dialog's positive button, then waiting for cover decoding to finish.
 */
package com.torbeto.cclibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.AbsListView;

import androidx.appcompat.app.AlertDialog;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public final class AppStart {
    /**
     * Clears the private static field "instance" by reflection, so getInitialInstance builds a
     * fresh manager bound to the current test's application.
     */
    public static MetadataManager resetMetadata() throws Exception {
        Field instance = MetadataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return MetadataManager.getInitialInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the fixture metadata.json, copies each book file named by its lpath into the storage
     * folder for its extension, then saves its metadata. The options go to Files.copy; without
     * REPLACE_EXISTING a file left from an earlier run makes the copy throw.
     */
    public static void addBooks(CopyOption... options) throws Exception {
        Application ctx = RuntimeEnvironment.getApplication();
        JSONArray books = new JSONArray(new String(Files.readAllBytes(Paths.get("src/test/resources/calibre/metadata.json"))));
        for (int i = 0; i < books.length(); i++) {
            String lpath = books.getJSONObject(i).getString("lpath");
            File file = new File(FileManager.getStorageFolderForExtension(ctx, FileManager.getExtension(lpath)), lpath);
            file.getParentFile().mkdirs();
            Files.copy(Paths.get("src/test/resources/calibre", lpath), file.toPath(), options);
            MetadataManager.getInitialInstance(ctx).saveBook(books.getJSONObject(i), false, false);
        }
    }

    public static SplashScreen splash() {
        Application ctx = RuntimeEnvironment.getApplication();
        // Uses the manifest's launcher intent, so the test starts the same activity a user would.
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
    }

    public static void idle() {
        // Ten rounds let work posted by already-run tasks also run, not just the first queue.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
    }

    public static Intent next(Activity a) throws Exception {
        // One-element array, because the lambda cannot assign a local variable.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
        return next[0];
    }

    public static void await(BooleanSupplier done) throws Exception {
        boolean ok = false;
        // At most 400 checks, 50 ms apart, so roughly 20 seconds plus idling time before the
        // assertion fails.
        for (int i = 0; i < 400 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(ok);
    }

    /** Waits until no AsyncTask runs and the main looper has run what they posted: a task ending between two tests runs before Robolectric has an application. */
    public static void settle() throws Exception {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> tasks.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    public static <T extends Activity> T open(Class<T> c, Intent intent) {
        // Fails early if the intent targets a different activity than the one the caller expects.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        T a = Robolectric.buildActivity(c, intent).setup().visible().get();
        idle();
        return a;
    }

    public static MainActivity launch() throws Exception {
        MainActivity main = open(MainActivity.class, next(splash()));
        button(AlertDialog.BUTTON_POSITIVE);
        AbsListView list = main.findViewById(R.id.booklist);
        // Waits until no visible row's holder still has a bitmapDecoder.
        await(() -> IntStream.range(0, list.getChildCount()).allMatch(i -> ((BookListAdapter.Holder) list.getChildAt(i).getTag(R.id.holder)).bitmapDecoder == null));
        return main;
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void button(int which) {
        // Acts on the most recent dialog shown anywhere in the app.
        dialog().getButton(which).performClick();
        idle();
    }

    public static void menu(Activity a, int id) {
        shadowOf(a).clickMenuItem(id);
        idle();
    }
}
