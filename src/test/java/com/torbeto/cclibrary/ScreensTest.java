package com.torbeto.cclibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torbeto.calibreandroid.R;
import com.torbeto.cclibrary.LocalData.Books.FileManager;
import com.torbeto.cclibrary.LocalData.Books.MetadataManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application ctx = RuntimeEnvironment.getApplication();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainActivity launch() throws Exception {
        Intent launcher = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launcher).setup().get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().visible().get();
        for (int i = 0; i < 20; i++) idle();
        return main;
    }

    private void addBooks() throws Exception {
        JSONArray books = new JSONArray(new String(Files.readAllBytes(Paths.get("src/test/resources/calibre/metadata.json"))));
        for (int i = 0; i < books.length(); i++) {
            String lpath = books.getJSONObject(i).getString("lpath");
            File file = new File(FileManager.getStorageFolderForExtension(ctx, FileManager.getExtension(lpath)), lpath);
            file.getParentFile().mkdirs();
            Files.copy(Paths.get("src/test/resources/calibre", lpath), file.toPath());
            MetadataManager.getInitialInstance(ctx).saveBook(books.getJSONObject(i), false, false);
        }
    }

    @Test
    public void firstStartListsBooks() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; Data.showAllMessages = true;
        addBooks();
        MainActivity main = launch();
        ListView list = main.findViewById(R.id.booklist);
        assertEquals(2, list.getAdapter().getCount());
    }
}
