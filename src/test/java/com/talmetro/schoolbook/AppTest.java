/*
 * Base for the app's Robolectric tests. Before each test it empties the shared external storage
 * folder, starts a MockWebServer and puts that server's URL in the system property BookPaths
 * reads, so downloads go to loopback. launch starts MainActivity and polls until its tabs show.
 * The static helpers read pages that MainActivity registers by key, flatten their rows to text,
 * and find book files through the loaded catalog.
 */
package com.talmetro.schoolbook;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talmetro.schoolbook.q.Book;
import com.talmetro.schoolbook.s.BookDatabase;
import com.talmetro.schoolbook.s.BookPaths;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

/** Launches the app as a user does, with the book server on loopback; helpers to read screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int KIB = 1024;
    // One shared storage for all tests, as on a phone: FileProvider keeps the roots it first read.
    private static File storage;
    Application app;
    MockWebServer server;

    /**
     * Files left by an earlier test are deleted but the folder itself stays, so its path is the
     * same for every test.
     */
    @Before
    public void startServer() throws Exception {
        if (storage == null) storage = Files.createTempDirectory("storage").toFile();
        for (File f : storage.listFiles()) deleteTree(f);
        // Environment.getExternalStorageDirectory now returns this folder, so BookPaths puts the
        // books folder inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        app = RuntimeEnvironment.getApplication();
        server = new MockWebServer();
        server.start();
        // server.url("/") ends with a slash, as buildRemoteUrl expects when it appends level and
        // id.
        System.setProperty("schoolbook.server", server.url("/").toString());
    }

    @After
    public void stopServer() throws Exception {
        // Cleared so code run after the test falls back to BookPaths.DEFAULT_SERVER.
        System.clearProperty("schoolbook.server");
        server.shutdown();
    }

    /**
     * Depth first, so each directory is already empty when it is deleted.
     */
    private static void deleteTree(File f) {
        if (f.isDirectory()) for (File child : f.listFiles()) deleteTree(child);
        f.delete();
    }

    /**
     * With grantStorage false, WRITE_EXTERNAL_STORAGE stays ungranted, for the permission tests.
     */
    MainActivity launch(boolean grantStorage) {
        if (grantStorage) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.tab_layout).getVisibility() == View.VISIBLE);
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /**
     * Polls for up to 10 seconds of wall time, running 10 ms of main-looper work and sleeping 5 ms
     * each round so background threads can finish; fails the test on timeout.
     */
    static void waitFor(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not met");
    }

    /**
     * The body is that many zero bytes; the download checks look only at its length.
     */
    void serve(int bytes) {
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[bytes])));
    }

    static View page(String key) {
        return MainActivity.fragmentViews.get(key);
    }

    /** The rows of a list: one RelativeLayout per book or subject. */
    static List<View> rows(View page) {
        ViewGroup list = page.findViewById(R.id.linearLayoutChannels);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            if (list.getChildAt(i) instanceof RelativeLayout) rows.add(list.getChildAt(i));
        return rows;
    }

    /**
     * Collects text depth first, a view's own text before its children's, so index 0 is the first
     * TextView in layout order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** The first text of each row: a book's title or a subject's name. */
    static List<String> titles(View page) {
        List<String> titles = new ArrayList<>();
        // A row without any TextView would throw here.
        for (View row : rows(page)) titles.add(texts(row).get(0));
        return titles;
    }

    /**
     * A row matches only when it holds both the book's title and its author among its texts.
     */
    static View row(View page, int bookId) {
        for (View row : rows(page))
            if (texts(row).contains(BookDatabase.booksById.get(bookId).getTitle())
                    && texts(row).contains(BookDatabase.booksById.get(bookId).getAuthor())) return row;
        throw new AssertionError("no row for book " + bookId);
    }

    static File bookFile(int id) {
        Book b = BookDatabase.booksById.get(id);
        // getBooksDir never reads its context, so null works here.
        return new File(BookPaths.getLocalPath(null, b.getTitle(), b.getAuthor(), String.valueOf(id), b.getCategory()));
    }

    static void writeFile(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
