/*
 * End-to-end tests of downloading, opening and deleting books through the app's screens, each run
 * against the loopback server and storage that AppTest sets up. They tap rows and icons, then wait
 * for toasts, dialogs, started intents and files to show the outcome. adCounter reads the counter
 * the app keeps in the default SharedPreferences, and each matched toast is reset so the next wait
 * sees only new ones.
 */
package com.talmetro.schoolbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;
import com.talmetro.schoolbook.s.BookPaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class BookFlowTest extends AppTest {
    private static final String SAVED = "Підручник збережено у каталог: ";
    private static final String INCOMPLETE = "Підручник завантажився не повністю. Спробуйте ще раз.";

    private static View searchPage() {
        return page("AllChannelsFragmentView");
    }

    /**
     * Per the tests below, the icon downloads a missing book and asks before deleting a present
     * one, while a tap on the row itself downloads or opens.
     */
    private static void tapIcon(View row) {
        row.findViewById(R.id.picture2ViewLayout).performClick();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Reset so a later wait cannot match this same toast again.
        ShadowToast.reset();
    }

    private int adCounter() {
        return PreferenceManager.getDefaultSharedPreferences(app).getInt("adCounter", 0);
    }

    /**
     * Checks the view intent only; its data is a content URI under the app's FileProvider
     * authority, not a file path.
     */
    private static void assertOpensPdf(Intent view) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("com.talmetro.schoolbook.provider", view.getData().getAuthority());
    }

    @Test
    public void firstDownloadIsFreeKeptMarkedOpenedAndListedOnTheDownloadedTab() throws Exception {
        MainActivity a = launch(true);
        // 600 KiB is above the 512 KiB minimum that the next test pins down.
        serve(600 * KIB);
        tapIcon(row(searchPage(), 701));

        waitForToast(SAVED + BookPaths.getBooksDir(a));
        // Book 701 is in class 7, so buildRemoteUrl asks for level/id.pdf under the server root.
        assertEquals("/7/701.pdf", server.takeRequest().getPath());
        assertEquals(600 * KIB, bookFile(701).length());
        assertOpensPdf(shadowOf(app).getNextStartedActivity());
        assertEquals(1, adCounter());
        // FavoriteBooks writes one id per line, so a single bookmark reads back as this.
        assertEquals("701\n", new String(Files.readAllBytes(MainActivity.bookmarksFile.toPath()), "UTF-8"));

        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // The downloaded tab is rebuilt when it is shown, so the new book appears there.
        waitFor(() -> titles(page("BookmarksFragment")).equals(Collections.singletonList("Алгебра")));
    }

    @Test
    public void onlyAFileOfAtLeast512KiBIsKeptAndTheTempFileGoes() throws Exception {
        launch(true);
        // Matches the name getTempPath gives, since only the extension differs.
        File temp = new File(bookFile(701).getPath().replaceAll("\\.pdf$", ".tmp"));
        // One byte under 512 KiB is rejected, and both the temp and the final file are gone.
        serve(512 * KIB - 1);
        row(searchPage(), 701).performClick();
        waitForToast(INCOMPLETE);
        assertFalse(bookFile(701).exists());
        assertFalse(temp.exists());

        // slowed down so the progress can be read while the data goes to the temp file
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[512 * KIB]))
                .throttleBody(64 * KIB, 50, TimeUnit.MILLISECONDS));
        // At 64 KiB per 50 ms, the 512 KiB arrive over about 400 ms, long enough to catch the
        // dialog between 0 and 100 percent.
        row(searchPage(), 701).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(() -> progress.getProgress() > 0 && progress.getProgress() < 100);
        // Mid-download the data sits only in the temp file; the .pdf appears once the download is
        // complete.
        assertTrue(temp.exists());
        assertFalse(bookFile(701).exists());
        waitFor(() -> !progress.isShowing());
        // Exactly 512 KiB is kept, and the temp file no longer exists.
        assertEquals(512 * KIB, bookFile(701).length());
        assertFalse(temp.exists());
    }

    @Test
    public void failedRequestAndNoNetworkEachToastAndKeepNothing() throws Exception {
        MainActivity a = launch(true);
        // The connection drops before any response, so the request fails instead of returning
        // short data.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        row(searchPage(), 701).performClick();
        waitForToast("Проблема при завантаженні підручника. Спробуйте ще раз.");
        assertFalse(bookFile(701).exists());

        // With no active network the app stops before sending any request.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        row(searchPage(), 702).performClick();
        waitForToast(a.getString(R.string.noInternet));
        // Only the disconnected request reached the server; the counter counted that attempt but
        // not the offline one.
        assertEquals(1, server.getRequestCount());
        assertEquals(1, adCounter());
    }

    @Test
    public void downloadedBookOpensInAViewerOrSendsToTheStore() throws Exception {
        MainActivity a = launch(true);
        // Any file at the book's path counts as downloaded; the open path never checks its size.
        writeFile(bookFile(701), "%PDF");
        row(searchPage(), 701).performClick();
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertOpensPdf(view);
        assertTrue(view.getData().getPath().endsWith(bookFile(701).getName()));
        // Opening a present file makes no request.
        assertEquals(0, server.getRequestCount());

        // With checks on, startActivity fails for an intent that no activity resolves, as the PDF
        // view does here; only the store search is registered.
        shadowOf(app).checkActivities(true);
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=application/pdf"));
        ResolveInfo storeApp = new ResolveInfo();
        storeApp.activityInfo = new ActivityInfo();
        storeApp.activityInfo.packageName = "app.store";
        storeApp.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, storeApp);
        row(searchPage(), 701).performClick();
        idle();
        assertEquals("Для відкриття підручника встановіть PDF переглядач із Play Маркет", ShadowToast.getTextOfLatestToast());
        // After its toast, the app falls back to the store search URI.
        assertEquals(store.getData(), shadowOf(app).getNextStartedActivity().getData());

        shadowOf(app).checkActivities(false);
        // A non-PDF path gets its MIME type from the extension, here zip.
        a.sendBroadcast(new Intent("openBookInPdf").putExtra("bookPath", BookPaths.getBooksDir(a) + "/audio.zip"));
        idle();
        assertEquals("application/zip", shadowOf(app).getNextStartedActivity().getType());
    }

    @Test
    public void deleteAsksAndOnlyYesDeletesUnmarksAndRebuilds() throws Exception {
        // Written before launch so MainActivity loads book 701 as a bookmark at start.
        writeFile(new File(app.getFilesDir(), "schoolbook_bookmarks"), "701\n");
        MainActivity a = launch(true);
        writeFile(bookFile(701), "%PDF");
        ((TabLayout) a.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Waits for the tab's rebuild, which follows its selection.
        waitFor(() -> titles(page("BookmarksFragment")).size() == 1);

        tapIcon(row(page("BookmarksFragment"), 701));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Дійсно видалити підручник?"));
        // No keeps the file and only shows a toast.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForToast("Ну ні - то ні :)");
        assertTrue(bookFile(701).exists());

        tapIcon(row(page("BookmarksFragment"), 701));
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Yes deletes the file, empties the bookmarks and their file, and rebuilds the tab so its
        // empty-state text shows.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Підручник видалено");
        assertFalse(bookFile(701).exists());
        assertTrue(MainActivity.bookmarks.isEmpty());
        assertEquals(0, MainActivity.bookmarksFile.length());
        assertTrue(rows(page("BookmarksFragment")).isEmpty());
        assertEquals(View.VISIBLE, page("BookmarksFragment").findViewById(R.id.textBookmarks).getVisibility());
    }

    @Test
    public void subjectScreenRoutesTapsThroughMainActivityToItsAdGatedDownloads() throws Exception {
        MainActivity a = launch(true);
        // Fakes the task list so any code that checks the top activity sees CurrentGenreActivity.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, CurrentGenreActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.level7, 0);
        idle();
        // After class 7 is picked from the drawer, the second row of the search page starts a
        // subject screen; that started intent is then built into a real activity.
        rows(searchPage()).get(1).performClick();
        CurrentGenreActivity genre = Robolectric.buildActivity(CurrentGenreActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        View list = genre.findViewById(R.id.genre_layout);

        // free, interstitial, interstitial: short files, so the book stays missing
        for (int i = 1; i <= 3; i++) {
            serve(KIB);
            // Each short file fails, yet each tap adds one request and one count.
            row(list, 702).performClick();
            waitForToast(INCOMPLETE);
            assertEquals(i, server.getRequestCount());
            assertEquals(i, adCounter());
        }
        // rewarded: kept, and MainActivity opens it
        serve(512 * KIB);
        row(list, 702).performClick();
        waitForToast(SAVED + BookPaths.getBooksDir(a));
        // The fourth attempt brings the counter to 4, and this file is kept.
        assertEquals(4, adCounter());
        assertOpensPdf(shadowOf(app).getNextStartedActivity());

        row(list, 702).performClick();
        idle();
        assertOpensPdf(shadowOf(app).getNextStartedActivity());
        // A second tap opens the kept file without a new request.
        assertEquals(4, server.getRequestCount());

        tapIcon(row(list, 702));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Підручник видалено");
        assertFalse(bookFile(702).exists());

        // no interstitial loaded at 4 (it failed, or has not reloaded): fetched all the same
        ReflectionHelpers.setField(genre, "interstitialAd", null);
        serve(KIB);
        row(list, 702).performClick();
        waitForToast(INCOMPLETE);
        assertEquals(5, server.getRequestCount());
    }

    @Test
    public void storagePermissionDialogThenDenialSnackbarsAndGrantOpensThePendingBook() throws Exception {
        // A leftover temp file created before launch; start-up leaves it in place.
        File temp = new File(BookPaths.getBooksDir(app), "broken.tmp");
        writeFile(temp, "x");
        MainActivity a = launch(false);
        assertTrue(temp.exists());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Права доступу", shadowOf(dialog).getTitle());
        // The negative answer still leads to a request for storage permission.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(a).getLastRequestedPermission().requestedPermissions);

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], true);
        // Denied while a rationale is still offered, so a snackbar explains why access is needed.
        a.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(texts(a.getWindow().getDecorView()).contains("Без доступу до пам'яті телефону неможливо відкрити або завантажити підручник"));

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(storage[0], false);
        // Denied with no rationale left, so the snackbar's Налаштування action opens the app's
        // details settings.
        a.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(texts(a.getWindow().getDecorView()).contains("Спочатку надайте доступ до пам'яті телефону"));
        for (View v : a.getWindow().getDecorView().getTouchables())
            if (texts(v).equals(Arrays.asList("Налаштування"))) v.performClick();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        writeFile(bookFile(701), "%PDF");
        while (shadowOf(app).getNextStartedActivity() != null) ;
        // The loop above drained the started intents, so none seen here can be stale; without
        // permission, this tap shows a new dialog and starts nothing.
        row(searchPage(), 701).performClick();
        idle();
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        shadowOf(app).grantPermissions(storage);
        // Granting opens the book that was tapped before it.
        a.onRequestPermissionsResult(1, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        assertOpensPdf(shadowOf(app).getNextStartedActivity());
    }
}
