/*
 * Robolectric tests that launch MainActivity and check its start-up, the class levels in the
 * drawer, the toolbar search, the downloaded tab, the menu actions, back-press handling and
 * ad-gated downloads. The private helpers find views and act on the navigation menu and the search
 * view, then call idle() so the queued work has run before anything is asserted. Each test writes
 * files or preferences before launch(true), because the activity reads them when it starts. The ad
 * test also counts requests on the shared server field.
 */
package com.talmetro.schoolbook;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.talmetro.schoolbook.s.BookPaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class MainScreenTest extends AppTest {

    private static TabLayout tabs(MainActivity a) {
        return a.findViewById(R.id.tab_layout);
    }

    /**
     * Fires the drawer item as if it were tapped, then idles so the tab title and page reflect the
     * chosen level before the caller reads them.
     */
    private static void showLevel(MainActivity a, int itemId) {
        NavigationView nav = a.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /**
     * Clicks each touchable toolbar view whose texts include "Пошук" to expand the search action.
     * The assertion fails early if nothing expanded, rather than letting later queries type into a
     * collapsed view.
     */
    private static SearchView openSearch(MainActivity a) {
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        for (View v : toolbar.getTouchables()) if (texts(v).contains("Пошук")) v.performClick();
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
        assertFalse(search.isIconified());
        return search;
    }

    private static void query(SearchView search, String text) {
        // With submit false, only the text-change path runs, so these tests cover filtering as the
        // user types, not on submit.
        search.setQuery(text, false);
        idle();
    }

    /**
     * A .tmp and a .pdf are placed in the books directory before launch. Afterwards only the .tmp
     * is gone, so start-up removes leftover temp files and keeps finished books.
     */
    @Test
    public void startShowsTabsCatalogAndDrawerAndDeletesTempFiles() throws Exception {
        File temp = new File(BookPaths.getBooksDir(app), "broken.tmp");
        File book = new File(BookPaths.getBooksDir(app), "kept.pdf");
        writeFile(temp, "x");
        writeFile(book, "x");
        MainActivity a = launch(true);

        assertEquals(View.GONE, a.findViewById(R.id.initLayout).getVisibility());
        assertNotNull(a.getSupportActionBar());
        assertEquals("ПОШУК", tabs(a).getTabAt(0).getText());
        assertEquals("ЗАВАНТАЖЕНІ", tabs(a).getTabAt(1).getText());
        assertEquals(20, rows(page("AllChannelsFragmentView")).size());
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        // the drawer may slide open as frames are drawn
        waitFor(() -> {
            // computeScroll steps the drawer's settling slide on each check. Without it the open
            // state might never be reached while waiting.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        assertFalse(temp.exists());
        assertTrue(book.exists());
        // No dialog may appear on a normal start.
        assertNull(ShadowDialog.getLatestDialog());
        // ads: the banner shows once the ads have initialised
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
    }

    /**
     * Level 7 renames tab 0 to "7 клас" and lists its four subjects alphabetically. Row 1 is
     * Математика, with title then count 2, which matches the two books opened in the next test.
     */
    @Test
    public void drawerLevelListsItsSubjectsSortedWithCounts() {
        MainActivity a = launch(true);
        showLevel(a, R.id.level7);

        assertEquals("7 клас", tabs(a).getTabAt(0).getText());
        View page = page("AllChannelsFragmentView");
        assertEquals(Arrays.asList("Біологія", "Математика", "Фізика", "Хімія"), titles(page));
        assertEquals(Arrays.asList("Математика", "2"), texts(rows(page).get(1)));
    }

    @Test
    public void subjectRowOpensItsBooksAndUpGoesBack() {
        MainActivity a = launch(true);
        showLevel(a, R.id.level7);
        rows(page("AllChannelsFragmentView")).get(1).performClick();

        // Robolectric records started activities instead of running them, so the test builds
        // CurrentGenreActivity itself from the captured intent.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CurrentGenreActivity.class.getName(), intent.getComponent().getClassName());
        CurrentGenreActivity genre = Robolectric.buildActivity(CurrentGenreActivity.class, intent).setup().get();
        assertEquals("Математика", genre.getSupportActionBar().getTitle());
        // Compared as sets because the order of the books is not part of the check.
        assertEquals(new HashSet<>(Arrays.asList("Алгебра", "Геометрія")), new HashSet<>(titles(genre.findViewById(R.id.genre_layout))));
        assertEquals(View.VISIBLE, genre.findViewById(R.id.adView).getVisibility());
        // The toolbar's up item must finish the screen.
        shadowOf(genre).clickMenuItem(android.R.id.home);
        assertTrue(genre.isFinishing());
    }

    /**
     * The lowercase query still matches the two "Алгебра" titles. Clearing the query collapses the
     * search and restores both the tab title and the 20 catalog rows.
     */
    @Test
    public void searchFiltersBooksByTitleAndEmptyQueryRestoresTheCatalog() {
        MainActivity a = launch(true);
        SearchView search = openSearch(a);

        query(search, "алгебра");
        assertEquals(Arrays.asList("Алгебра", "Алгебра"), titles(page("AllChannelsFragmentView")));

        query(search, "");
        assertTrue(search.isIconified());
        assertEquals("ПОШУК", tabs(a).getTabAt(0).getText());
        assertEquals(20, rows(page("AllChannelsFragmentView")).size());
    }

    /**
     * The uppercase "ІСТЕР" finds books by author in the catalog. On the downloaded tab, the same
     * author in lowercase finds only the bookmarked match, so search applies to the tab being
     * shown.
     */
    @Test
    public void searchMatchesAuthorInAnyCaseWithinTheShownTab() throws Exception {
        writeFile(new File(app.getFilesDir(), "schoolbook_bookmarks"), "501\n705\n");
        MainActivity a = launch(true);
        SearchView search = openSearch(a);

        query(search, "ІСТЕР");
        assertEquals(Arrays.asList("Математика", "Алгебра"), titles(page("AllChannelsFragmentView")));
        query(search, "немає такого");
        assertTrue(rows(page("AllChannelsFragmentView")).isEmpty());

        tabs(a).getTabAt(1).select();
        // settle gives the tab switch real time to finish before search is opened again on the new
        // page.
        settle();
        search = openSearch(a);
        query(search, "істер");
        assertEquals(Arrays.asList("Математика"), titles(page("BookmarksFragment")));
    }

    @Test
    public void searchWithinAClassFiltersItsSubjects() {
        MainActivity a = launch(true);
        showLevel(a, R.id.level7);
        // "ія" keeps Біологія and Хімія and drops Математика and Фізика, so search inside a level
        // filters that level's subjects.
        query(openSearch(a), "ія");

        assertEquals(Arrays.asList("Біологія", "Хімія"), titles(page("AllChannelsFragmentView")));
    }

    @Test
    public void downloadedTabListsKnownBookmarksUnderClassHeaders() throws Exception {
        // an unknown id is dropped, and a line that is no number ends the reading
        writeFile(new File(app.getFilesDir(), "schoolbook_bookmarks"), "705\n703\n9999\n101\nabc\n501\n");
        MainActivity a = launch(true);
        tabs(a).getTabAt(1).select();
        settle();

        View page = page("BookmarksFragment");
        assertEquals(View.GONE, page.findViewById(R.id.textBookmarks).getVisibility());
        // Trace of the file: 705, 703 and 101 are read, 9999 is dropped, and reading stops at
        // "abc", so 501 never appears. The 1 клас group comes first although 101 was read after
        // 705 and 703, so groups follow class order, not file order. Each entry shows title,
        // author and subject.
        assertEquals(Arrays.asList("1 клас", "Буквар", "Вашуленко М. С.", "Українська мова",
                "7 клас", "Фізика", "Бар'яхтар В. Г.", "Фізика", "Біологія", "Остапченко Л. І.", "Біологія"),
                texts(page.findViewById(R.id.linearLayoutChannels)));
    }

    @Test
    public void menuItemsStartTheirIntentsAndDialogs() {
        MainActivity a = launch(true);
        Menu menu = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
        // The registered resolver lets the folder intent resolve in the test package manager, so
        // the open-folder item has an activity to start.
        Intent folder = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(BookPaths.getBooksDir(a)), "resource/folder");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "files.viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(folder, viewer);

        menu.performIdentifierAction(R.id.nav_open_folder, 0);
        assertEquals("resource/folder", shadowOf(app).getNextStartedActivity().getType());
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("com.talmetro.schoolbook"));
        menu.performIdentifierAction(R.id.nav_rate_app, 0);
        assertEquals("market://details?id=com.talmetro.schoolbook", shadowOf(app).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(R.id.nav_send, 0);
        // The started intent carries the mailto intent in EXTRA_INTENT, as a chooser does.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto", mail.getData().getScheme());
        menu.performIdentifierAction(R.id.nav_confident, 0);
        assertEquals("https", shadowOf(app).getNextStartedActivity().getData().getScheme());
        menu.performIdentifierAction(R.id.nav_disclamer, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.disclamer), shadowOf(dialog).getTitle());

        // Allows every permission check but turns System.exit into a SecurityException. The exit
        // item can then be observed without ending the test JVM. The empty checkPermission lets
        // the manager be installed and removed.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            menu.performIdentifierAction(R.id.exitbutton, 0);
            fail("no exit");
        } catch (SecurityException expected) {
            // isFinishing is already true when the exit is blocked, so finish runs before the exit
            // call.
            assertTrue(a.isFinishing());
        } finally {
            // Cleared in finally so later tests never run under this manager.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backClosesTheDrawerThenLeavesOnASecondPressWithinTwoSeconds() {
        MainActivity a = launch(true);
        DrawerLayout drawer = a.findViewById(R.id.main_drawer_layout);
        // the drawer may slide open as frames are drawn
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        // The first back closes the drawer and shows no toast. The second shows the toast.
        a.onBackPressed();
        // the drawer slides shut as frames are drawn
        waitFor(() -> {
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        });
        assertNull(ShadowToast.getTextOfLatestToast());
        a.onBackPressed();
        idle();
        assertEquals("Натисніть ще раз для закриття програми", ShadowToast.getTextOfLatestToast());
        // Advances the looper clock 2100 ms, past the two-second window. The third back therefore
        // only re-arms it, and the fourth, within the new window, finishes.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(2100));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /**
     * The counter starts at 2 and each tap on book 701 adds one. Whichever ad gates the tap, the
     * file is still fetched.
     */
    @Test
    public void adCounterPersistsAndEveryGatedDownloadIsFetched() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("adCounter", 2).commit();
        MainActivity a = launch(true);
        // interstitial at 2, rewarded at 3: each ends in the file being fetched and counted
        for (int expected = 3; expected <= 4; expected++) {
            serve(KIB);
            row(page("AllChannelsFragmentView"), 701).performClick();
            // Trace: the counter goes from 2 to 3 after 1 request, then from 3 to 4 after 2
            // requests.
            int requests = expected - 2;
            waitFor(() -> server.getRequestCount() == requests);
            assertEquals(expected, PreferenceManager.getDefaultSharedPreferences(app).getInt("adCounter", 0));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            // Cleared so the next round waits for its own toast, not this one.
            ShadowToast.reset();
        }
        // no interstitial loaded at 4 (it failed, or has not reloaded): fetched all the same
        ReflectionHelpers.setField(a, "interstitialAd", null);
        serve(KIB);
        row(page("AllChannelsFragmentView"), 701).performClick();
        waitFor(() -> server.getRequestCount() == 3);
    }

    /**
     * Runs idle 20 times with 10 ms sleeps, about 200 ms of real time, so work that needs
     * wall-clock time or several looper passes can finish.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
