/*
 * Hosts the book catalog screen. A splash layout stays up while a worker thread loads the catalog.
 * The UI thread then builds the toolbar, a two-tab pager, the grade drawer, ads and the broadcast
 * receivers that other screens use to open, repaint or close things. Search text filters either
 * the whole catalog, its category names or the bookmarks, depending on the selected tab and on
 * inCategorySearch. Opening a book uses the local file when one exists; otherwise a persisted
 * counter decides whether an interstitial, a rewarded ad or no ad comes before the download.
 * Shared state sits in public static fields, so it outlives this activity instance while the
 * process runs.
 */
package com.talmetro.schoolbook;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.talmetro.schoolbook.bookshelf.BookListBuilder;
import com.talmetro.schoolbook.bookshelf.TabPagerAdapter;
import com.talmetro.schoolbook.ui.bookshelf.fragments.CategoriesFragment;
import com.talmetro.schoolbook.ui.bookshelf.fragments.SearchFragment;
import com.talmetro.schoolbook.q.Book;
import com.talmetro.schoolbook.s.AesCipher;
import com.talmetro.schoolbook.s.BookDatabase;
import com.talmetro.schoolbook.s.BookPaths;
import com.talmetro.schoolbook.s.FavoriteBooks;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Also acts as the drawer's item listener, so a chosen grade in the navigation view reaches
 * onNavigationItemSelected here.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Null until setupNavigation runs after the catalog loads, which is why onBackPressed and
     * other early paths check it before use.
     */
    private DrawerLayout drawerLayout;
    /**
     * Tab 0 is the search tab and tab 1 the downloaded-books tab, matching the indices used in
     * onSearchQuery and refreshBookmarks.
     */
    private TabLayout tabLayout;
    /**
     * When true, search on tab 0 matches category names instead of book titles and authors.
     * Nothing in this class sets it to true; resetTabs and a tab reselect set it back to false.
     */
    public static boolean inCategorySearch = false;

    /**
     * A TreeMap keyed by book id, so bookmarked books iterate in ascending id order. It is created
     * in initViews and filled by loadBookmarks.
     */
    public static Map<Integer, Book> bookmarks;
    /**
     * Set in onCreateOptionsMenu. closeSearch collapses it only when both it and searchView exist.
     */
    private static MenuItem searchMenuItem;
    private BookListBuilder bookListBuilder;
    /**
     * True for 2000 ms after the first back press. A second press in that window exits.
     */
    private boolean exitPending;

    /**
     * The book waiting on an interstitial or a rewarded ad. The dismiss callbacks read it to start
     * the download, and so does a granted storage permission. Nothing here clears it, so it keeps
     * the last book stored.
     */
    public static Book pendingBook;

    /**
     * Null while a load is in flight, after a failed load, and right after loadRewardedAd starts.
     * openBookWithAds falls back to a direct download when it is null.
     */
    private RewardedAd rewardedAd;
    int bookOpenCount;
    private InterstitialAd interstitialAd;
    private boolean rewardLoaded;
    /**
     * Created once in onCreate and reused, so every counter update goes through the same editor.
     */
    private SharedPreferences.Editor prefsEditor;
    /**
     * Persisted under the key "adCounter". It picks the ad type in openBookWithAds and only grows
     * through countAdAndDownload.
     */
    private int adCounter;
    /**
     * Set by onRewardGranted and consumed in the rewarded ad's dismiss callback, which resets it
     * so the next book needs a fresh reward.
     */
    private boolean rewardEarned;

    /**
     * Height of the default display in pixels. Only the splash image padding uses it.
     */
    private int screenHeight;
    /**
     * Stays false until onDataLoaded finishes. Until then a back press only closes search and
     * never starts the exit prompt.
     */
    private boolean contentReady;

    /**
     * Category name to its books. filterCategories reads it; this class never assigns it.
     */
    public static Map<String, Set<Book>> booksByCategory;

    /**
     * Root views of the pager fragments under the keys "AllChannelsFragmentView" and
     * "BookmarksFragment". This class only reads the map.
     */
    public static Map<String, View> fragmentViews = new HashMap<>();
    private SearchView searchView;
    private TabPagerAdapter pagerAdapter;
    /**
     * Each receiver is kept in a field so onDestroy can unregister it. They stay null if the
     * catalog never finished loading.
     */
    private BroadcastReceiver bookReceiver;
    private BroadcastReceiver refreshReceiver;
    private BroadcastReceiver closeSearchReceiver;
    private BroadcastReceiver hideProgressReceiver;
    private BroadcastReceiver openBookReceiver;
    private BroadcastReceiver repaintReceiver;
    /**
     * Splash layout shown during the catalog load and hidden in onDataLoaded.
     */
    private LinearLayout initLayout;
    /**
     * Shown in onDataLoaded and hidden when a "hideProgressBar" broadcast arrives.
     */
    private LinearLayout progressLayout;

    /**
     * Plain text file in the app's private files directory, holding one book id per line.
     */
    public static File bookmarksFile;

    /**
     * repaintBooks and repaintView together are what repaintReceiver redraws. The receiver ignores
     * the broadcast unless both are non-null.
     */
    public static Map<Integer, Book> repaintBooks;
    public static View repaintView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The counter and editor are read before the view exists because only the ad logic needs
        // them, and it runs much later.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        adCounter = prefs.getInt("adCounter", 0);
        prefsEditor = prefs.edit();

        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, because every findViewById there depends on it.
        setContentView(R.layout.activity_main);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        initSdk();
        initViews();

    }

    /**
     * Finds the splash views, sizes the splash image, sets the cipher key and an empty bookmark
     * map, then hands catalog loading to a background thread so the UI thread stays free.
     */
    private void initViews() {

        initLayout = findViewById(R.id.initLayout);
        ImageView initImage = findViewById(R.id.initImage);
        progressLayout = findViewById(R.id.progressBar_layout);

        measureScreen();

        // For example, a screen 1920 px tall gives 1920 / 7 = 274 px of padding on each side of
        // the splash image.
        int padding = screenHeight / 7;
        initImage.setPadding(padding, padding, padding, padding);

        // In landscape the height-based padding would be too large, so a fixed 25 px replaces it.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            initImage.setPadding(25, 25, 25, 25);
        }

        initSdk();
        // The key is set here, before the background load is started on the next lines.
        AesCipher.key = getResources().getString(R.string.path);
        // The map must exist before loadBookmarks runs, or that method's null check skips every
        // stored id.
        bookmarks = new TreeMap<>();

        // AsyncTask.execute runs the method on the shared background executor. That method starts
        // its own thread and waits for it there, so the UI thread never blocks.
        AsyncTask.execute(this::loadDataInBackground);
    }

    /**
     * Runs off the UI thread. It waits for the loader thread and then posts onDataLoaded back to
     * the UI thread.
     */
    private void loadDataInBackground() {
        Thread dataLoadingThread = new Thread(this::loadCatalog);
        dataLoadingThread.start();
        try {
            // join() guarantees the catalog and bookListBuilder exist before onDataLoaded touches
            // them. If interrupted, onDataLoaded never runs and the splash layout stays visible.
            dataLoadingThread.join();
            runOnUiThread(this::onDataLoaded);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread once the catalog exists. Bookmarks need the loaded catalog to resolve
     * ids. Navigation comes before receivers because refreshBookmarks uses tabLayout and
     * bookListBuilder. Opening the drawer last prompts a grade choice.
     */
    private void onDataLoaded() {
        initLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadBookmarks();
        setupNavigation();
        initAds();
        contentReady = true;
        registerReceivers();
        // May show the storage permission dialog when the permission is missing.
        deleteTempFiles();
        drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Runs on the worker thread. The builder is created only after the database load returns.
     */
    private void loadCatalog() {
        new BookDatabase(this).load();
        bookListBuilder = new BookListBuilder(this);
    }

    /**
     * Reads the default display size into a Point; only its y value is kept.
     */
    private void measureScreen() {
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenHeight = size.y;
    }

    /**
     * Parses each line as an integer id and keeps only ids present in the catalog. For example, a
     * file with lines "12" and "40", where 40 is not in the catalog, gives bookmarks {12}. A
     * non-numeric line throws, which ends the loop while keeping ids already added.
     */
    private void loadBookmarks() {
        bookmarksFile = new File(getFilesDir(), "schoolbook_bookmarks");
        if (bookmarksFile.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(bookmarksFile));
                String line;
                while ((line = br.readLine()) != null) {
                    int key = Integer.valueOf(line);
                    if (bookmarks != null && BookDatabase.booksById != null && BookDatabase.booksById.containsKey(key))
                        bookmarks.put(key, BookDatabase.booksById.get(key));
                }
                br.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the toolbar, the pager with its tabs and the drawer. It runs once the catalog and
     * bookListBuilder exist.
     */
    private void setupNavigation() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above makes getSupportActionBar return a bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().show();

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setBackgroundColor(Color.WHITE);
        setupViewPager(viewPager);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        // Only reselection acts: tapping the already-selected tab again leaves category mode and
        // resets the search.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                inCategorySearch = false;
                closeSearch();
            }
        });

        drawerLayout = findViewById(R.id.main_drawer_layout);
        // The toggle links the toolbar's menu icon to the drawer. syncState sets the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        NavigationView navView = findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);
        tabLayout.setVisibility(View.VISIBLE);

    }

    /**
     * Every receiver is registered as not exported, so only broadcasts from this app reach them.
     * Senders must use these exact action strings.
     */
    private void registerReceivers() {

        repaintReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (repaintBooks == null || repaintView == null) return;
                // The false flag is passed unchanged to the builder. showLevel passes true on the
                // same call.
                bookListBuilder.populateBookList(repaintBooks, repaintView, false);
            }
        };
        IntentFilter ifilter = new IntentFilter("repaintChannelsReceiver");
        ContextCompat.registerReceiver(this, repaintReceiver, ifilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        bookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // When the genre screen is on top, the book is forwarded to it under
                // "getBookAndReadInGenreReceiver". Otherwise it opens here after the storage
                // permission check.
                Book book = (Book) intent.getSerializableExtra("bookObject");
                String topActivityName = getTopActivityName();
                // getTopActivityName returns an empty string on failure, so this test is false and
                // the book is handled here.
                if (topActivityName.contains("CurrentGenreActivity")) {
                    Intent mIntent = new Intent("getBookAndReadInGenreReceiver");
                    mIntent.putExtra("bookObject", book);
                    sendBroadcast(mIntent);
                } else {
                    if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        openBook(book);
                    } else {
                        // pendingBook is not set on this path. After a grant,
                        // onRequestPermissionsResult opens whatever book was last stored there.
                        showPermissionDialog();
                    }
                }
            }
        };
        IntentFilter bookFilter = new IntentFilter("getBookAndRead");
        ContextCompat.registerReceiver(this, bookReceiver, bookFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshBookmarks();
            }
        };
        IntentFilter refreshFilter = new IntentFilter("refreshCurrentTab");
        ContextCompat.registerReceiver(this, refreshReceiver, refreshFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        closeSearchReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                closeSearch();
            }
        };
        IntentFilter closeSearchFilter = new IntentFilter("closeSearchView");
        ContextCompat.registerReceiver(this, closeSearchReceiver, closeSearchFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        hideProgressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                hideProgress();
            }
        };
        IntentFilter hideProgressFilter = new IntentFilter("hideProgressBar");
        ContextCompat.registerReceiver(this, hideProgressReceiver, hideProgressFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        openBookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String bookpath = intent.getStringExtra("bookPath");
                // An id of 0, the default when the extra is missing, makes openBookFile skip the
                // favorite marking.
                int bookId = intent.getIntExtra("bookId", 0);
                if (!bookpath.isEmpty()) openBookFile(bookpath, bookId);
            }
        };
        IntentFilter bookOpenFilter = new IntentFilter("openBookInPdf");
        ContextCompat.registerReceiver(this, openBookReceiver, bookOpenFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Reads the class name of the top activity in the most recent task. Any exception gives an
     * empty string.
     */
    private String getTopActivityName() {
        String className;
        try {
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            className = activityManager.getRunningTasks(1).get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
            className = "";
        }
        return className;
    }

    /**
     * Registers the search fragment first and the downloaded fragment second. That order fixes the
     * tab indices 0 and 1 used throughout.
     */
    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        // Makes BookDatabase.books point to the same map object as booksById.
        BookDatabase.books = BookDatabase.booksById;
        SearchFragment searchFragment = new SearchFragment();
        CategoriesFragment categoriesFragment = new CategoriesFragment();
        pagerAdapter.addFragment(searchFragment, "ПОШУК");
        pagerAdapter.addFragment(categoriesFragment, "ЗАВАНТАЖЕНІ");
        pagerAdapter.notifyDataSetChanged();
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * Leaves category mode, restores the tab 0 title that showLevel replaces, and rebuilds the
     * first fragment's view by detaching and reattaching it. Any exception, such as a transaction
     * after state save, is printed and ignored.
     */
    private void resetTabs() {

        inCategorySearch = false;

        if (tabLayout != null) tabLayout.getTabAt(0).setText("ПОШУК");

        try {
            if (pagerAdapter != null) {
                FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
                fragTransaction.detach(pagerAdapter.getItem(0));
                // Two transactions: within one, the fragment's state manager folds a detach and
                // an attach into nothing, and the fragment would keep its filtered view.
                fragTransaction.commit();
                fragTransaction = getSupportFragmentManager().beginTransaction();
                fragTransaction.attach(pagerAdapter.getItem(0));
                fragTransaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An empty query closes the search, which rebuilds the full list through resetTabs. Otherwise
     * a book stays when its title or author contains the query, ignoring case. Removals go to a
     * LinkedHashMap copy while the source is iterated, which keeps the source order and avoids
     * concurrent modification. Example: books 1 "Algebra" and 2 "Geometry" by "Petrenko" with
     * query "ALG" leave only book 1.
     */
    private void filterBooks(String s, Map<Integer, Book> filteredMap, View fragmentView) {
        if (s.isEmpty()){
            closeSearch();
            return;
        }
        if (filteredMap != null) {
            Map<Integer, Book> localFilteredMap = new LinkedHashMap<>(filteredMap);
            for (Book book : filteredMap.values()) {
                int bookId = book.getId();
                String bookAuthor = book.getAuthor();
                if (!book.getTitle().toLowerCase().contains(s.toLowerCase()) &&
                        !bookAuthor.toLowerCase().contains(s.toLowerCase())) {
                    localFilteredMap.remove(bookId);
                }
            }
            bookListBuilder.populateBookList(localFilteredMap, fragmentView, false);
        }
    }

    /**
     * Keeps categories whose name contains the query, ignoring case, sorted by name through the
     * TreeMap. An empty query keeps every category, because every string contains "".
     */
    private void filterCategories(String s, View view) {
        Map<String, Set<Book>> genres = new TreeMap<>();
        for (String category : booksByCategory.keySet()) {
            if (category.toLowerCase().contains(s.toLowerCase())) {
                genres.put(category, booksByCategory.get(category));
            }
        }
        bookListBuilder.populateGenreList(genres, view);
    }

    /**
     * Hides each child and then the layout, but only while it is visible, so repeated broadcasts
     * do nothing.
     */
    private void hideProgress() {

        try {
            if (progressLayout != null && progressLayout.getVisibility() == View.VISIBLE) {
                for (int i = 0; i < progressLayout.getChildCount(); i++) {
                    progressLayout.getChildAt(i).setVisibility(View.GONE);
                }

                progressLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local path comes from title, author, id and category. An existing file opens directly,
     * with no ad and no change to adCounter.
     */
    private void openBook(Book book) {
        bookOpenCount++;
        String path = BookPaths.getLocalPath(this, book.getTitle(), book.getAuthor(),
                String.valueOf(book.getId()), book.getCategory());
        if (!BookPaths.fileExists(path)) {
            openBookWithAds(book);
        } else {
            openBookFile(path, book.getId());
        }
    }

    /**
     * When an interstitial exists, its dismiss callback set in loadInterstitialAd continues with
     * the download.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            downloadBook(pendingBook);
        }
    }

    /**
     * The dismiss callback is set again on every call, just before show, so it reads the current
     * rewardEarned and pendingBook.
     */
    private void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // The next rewarded ad loads either way; only an earned reward downloads the
                    // pending book, and each book needs its own reward.
                    loadRewardedAd();
                    if (rewardEarned) {
                        countAdAndDownload(pendingBook);
                        rewardEarned = false;
                    } else {
                        Snackbar.make(drawerLayout, "Для продовження необхідно переглянути рекламу до кінця", Snackbar.LENGTH_LONG).show();
                    }
                }
            });
            // Passes onRewardGranted as the reward listener, so rewardEarned flips only when the
            // user earns the reward.
            rewardedAd.show(MainActivity.this, MainActivity.this::onRewardGranted);
        }
    }

    private void onRewardGranted(RewardItem rewardItem) {
        // Only records the reward and marks the loaded rewarded ad as spent. The download starts
        // when the ad is dismissed.
        rewardLoaded = false;
        rewardEarned = true;
    }

    /**
     * With content ready and the drawer closed, the first press starts a 2000 ms window and shows
     * a message. A second press inside it exits. With the drawer open, the press only closes it.
     * super.onBackPressed runs only on the confirmed exit, so default back handling otherwise
     * never applies.
     */
    @Override
    public void onBackPressed() {
        if (contentReady && drawerLayout != null && !drawerLayout.isDrawerOpen(GravityCompat.START)) {
            if (exitPending) {
                super.onBackPressed();
                finish();
                return;
            }
            exitPending = true;
            // A Handler built with no arguments binds to the calling thread's looper, here the UI
            // thread.
            new Handler().postDelayed(this::resetExitFlag, 2000);
            showMessage("Натисніть ще раз для закриття програми");
        }
        closeSearch();
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        }
    }

    private void resetExitFlag() {
        exitPending = false;
    }

    /**
     * Only success is handled. After a failed load interstitialAd stays null, and
     * showInterstitialAd then downloads directly.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.interstAd), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                            @Override
                            public void onAdDismissedFullScreenContent() {
                                // After an interstitial closes, the pending book is counted and
                                // downloaded. The next interstitial is then preloaded so one is
                                // ready for the next download. A shown ad can't be shown again.
                                interstitialAd = null;
                                if (pendingBook != null) countAdAndDownload(pendingBook);
                                loadInterstitialAd();
                            }
                        });
                    }
                });
    }

    /**
     * Clears the current ad before loading, so openBookWithAds falls back to a direct download
     * until the new ad arrives. A spent ad is never shown twice.
     */
    private void loadRewardedAd() {
        rewardLoaded = false;
        rewardedAd = null;
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(this, getString(R.string.reward_ad), adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        rewardedAd = null;
                        rewardLoaded = false;
                    }

                    @Override
                    public void onAdLoaded(@NonNull RewardedAd ad) {
                        rewardedAd = ad;
                        rewardLoaded = true;
                    }
                });
    }

    /**
     * Starts the viewer only when some installed app handles the "resource/folder" type. Otherwise
     * nothing happens.
     */
    private void openDownloadFolder() {
        Uri uri = Uri.parse(BookPaths.getBooksDir(this));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "resource/folder");
        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
            startActivity(intent);
        }
    }

    /**
     * Checks the network first, then the book. Either failure shows a message through showMessage,
     * so the method can be called from ad callbacks. The task gets five strings in this order:
     * title, author, id, category, level.
     */
    private void downloadBook(Book book) {
        String message;

        if (isNetworkAvailable()) {
            if (book != null) {
                String title = book.getTitle();
                String author = book.getAuthor();
                String bookId = String.valueOf(book.getId());
                String category = book.getCategory();
                String level = book.getLevel();
                new BookDownloadTask(this).execute(title, author, bookId, category, level);
                return;
            } else {
                message = "Внутрішня проблема завантаження підручника";
            }
        } else {
            message = getResources().getString(R.string.noInternet);
        }
        showMessage(message);
    }

    /**
     * The dialog can't be dismissed except by its single button, which requests the permission
     * with request code 1.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Права доступу")
                .setMessage("Виключно для збереження та перегляду завантажених підручників необхідно надати додатку доступ до пам'яті телефону.")
                .setCancelable(false)
                .setNegativeButton("OK",
                        (dialog, id) -> requestStoragePermission(dialog, id));
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The id is ignored, so every id gives this non-cancelable horizontal progress dialog with a
     * range of 0 to 100. It is shown before it is returned.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Завантаження підручника...");
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.show();

        return progressDialog;
    }

    /**
     * Example with the persisted counter: 0 downloads free and becomes 1; 1 and 2 use an
     * interstitial; 3 uses a rewarded ad; 4 and 5 use an interstitial; 6 uses a rewarded ad again.
     * The counter only advances through countAdAndDownload.
     */
    private void openBookWithAds(Book book) {
        if (isNetworkAvailable()) {
            // First download has no ad; every third one uses a rewarded ad, the rest an interstitial
            if (adCounter == 0)
                countAdAndDownload(book);
            else if (adCounter >= 1 && adCounter % 3 != 0) {
                // While no interstitial is loaded, showInterstitialAd downloads at once, uncounted.
                pendingBook = book;
                showInterstitialAd();
            } else if (rewardedAd != null) {
                pendingBook = book;
                showRewardedAd();
            } else {
                // The counter is not advanced here, so it stays a multiple of 3. The next download
                // takes the rewarded branch again.
                loadRewardedAd();
                downloadBook(book);
            }
        } else {
            showMessage(getResources().getString(R.string.noInternet));
        }
    }

    /**
     * commit writes synchronously, so the new count is stored before the download starts. Example:
     * a counter of 2 becomes 3, and the next download takes the rewarded-ad branch.
     */
    private void countAdAndDownload(Book book) {
        adCounter++;
        prefsEditor.putInt("adCounter", adCounter);
        prefsEditor.commit();
        downloadBook(book);
    }

    /**
     * A missing ConnectivityManager or no active network both count as offline.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A book that is not yet bookmarked and has an id other than 0 is marked as a favorite. A
     * repaint broadcast then lets the visible list redraw.
     */
    private void openBookFile(String path, int bookId) {

        if (bookId != 0 && !bookmarks.containsKey(bookId))
            FavoriteBooks.setFavorite(bookId, true);
        sendBroadcast(new Intent("repaintChannelsReceiver"));

        if (path.endsWith(".pdf")) {
            try {
                File file = new File(path);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The content URI authority is the package name plus ".provider", which must match
                // the FileProvider declared for the app. The read grant flag lets the external
                // viewer open the file.
                Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                intent.setDataAndType(fileUri, "application/pdf");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showMessage("Для відкриття підручника встановіть PDF переглядач із Play Маркет");
                Uri uri = Uri.parse("market://search?q=application/pdf");
                Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intentMarket);
                } catch (ActivityNotFoundException f) {
                    showMessage("На пристрої не інстальовано Play Маркет. Встановіть PDF переглядач вручну");
                }
            }
        } else if (path.endsWith(".rar") || path.endsWith(".zip")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(path), "application/zip");
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                showMessage("Для відкриття архіву аудіофайлів встановіть архіватор із Play Маркет");
                Uri uri = Uri.parse("market://search?q=application/zip");
                Intent intentMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intentMarket);
                } catch (ActivityNotFoundException f) {
                    showMessage("На пристрої не інстальовано Play Маркет. Встановіть архіватор вручну");
                }
            }
        } else {
            // Any other extension shows the path in a message asking for a new download.
            showMessage("Проблема з відкриттям завантаженого файлу. Спробуйте завантажити його ще раз: " + path);
        }
    }

    /**
     * Action of the settings snackbar. It opens this app's system details screen, where the
     * permission can be granted by hand.
     */
    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    /**
     * Request code 1 must match the check in onRequestPermissionsResult.
     */
    private void requestStoragePermission(DialogInterface dialog, int which) {
        dialog.cancel();
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, @NonNull int[] grantResults) {

        if (requestCode == 1) {
            // Empty results count as a denial. On a grant the last pending book goes through
            // openBook again.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingBook != null) openBook(pendingBook);
            } else {
                Snackbar snackbar;
                // When a rationale may be shown, the user can still be asked, so a plain message
                // is enough. Otherwise the snackbar offers the settings screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    snackbar = Snackbar.make(drawerLayout,
                            "Без доступу до пам'яті телефону неможливо відкрити або завантажити підручник", Snackbar.LENGTH_LONG);
                } else {
                    snackbar = Snackbar.make(drawerLayout,
                            "Спочатку надайте доступ до пам'яті телефону", Snackbar.LENGTH_LONG).setAction(
                            "Налаштування", view -> openAppSettings(view));
                }
                snackbar.show();
            }
        }
    }

    /**
     * Each unregister has its own try block, so one failure does not skip the rest. The null
     * checks cover a catalog load that never finished.
     */
    @Override
    public void onDestroy() {
        try {
            if (bookReceiver != null) unregisterReceiver(bookReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (refreshReceiver != null) unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (closeSearchReceiver != null) unregisterReceiver(closeSearchReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (hideProgressReceiver != null) unregisterReceiver(hideProgressReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (openBookReceiver != null) unregisterReceiver(openBookReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (repaintReceiver != null) unregisterReceiver(repaintReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Deletes leftover ".tmp" files in the books directory. listFiles returns null when the
     * directory is missing or unreadable, and failed deletes are ignored. Without the permission,
     * the dialog is shown instead.
     */
    private void deleteTempFiles() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String pathString = BookPaths.getBooksDir(this) + "/";

            File dir = new File(pathString);

            File[] fileArray = dir.listFiles((dir1, filename) -> filename.endsWith(".tmp"));

            if (fileArray != null && fileArray.length > 0)
                for (File value : fileArray) value.delete();
        } else {
            showPermissionDialog();
        }
    }

    /**
     * Redraws the bookmark list only while tab 1 is selected. Otherwise the broadcast has no
     * effect.
     */
    private void refreshBookmarks() {
        int currentTab = tabLayout.getSelectedTabPosition();
        if (currentTab == 1) {
            View view = fragmentViews.get("BookmarksFragment");
            bookListBuilder.refreshBookList(view, bookmarks);
        }
    }

    /**
     * Posts the toast to the UI thread, so download and ad callbacks on other threads can call it.
     */
    private void showMessage(String message) {
        runOnUiThread(() -> showToast(message));
    }

    /**
     * The tabs are reset on every call, even when the search view is already collapsed.
     */
    private void closeSearch() {

        resetTabs();

        if (searchView != null && !searchView.isIconified() && searchMenuItem != null) {
            searchView.setIconified(true);
            searchMenuItem.collapseActionView();
            // If clearing the query fires onQueryTextChange, the empty text leads back here
            // through filterBooks. The isIconified guard stops that chain once the view has
            // collapsed.
            searchView.setQuery("", false);
            hideKeyboard(MainActivity.this);
            searchView.setIconified(true);
            searchMenuItem.collapseActionView();
        }
    }

    /**
     * Falls back to a new, unattached View when nothing has focus, so a view object always exists
     * to take a window token from.
     */
    private static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Both submit and every text change filter the current tab. Returning false lets the
     * SearchView run its default handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchMenuItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchMenuItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                onSearchQuery(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchQuery(s);
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tab 0 filters category names in category mode and the whole catalog otherwise. Tab 1 filters
     * the bookmarks. Any other position, such as -1 with no tab selected, does nothing.
     */
    private void onSearchQuery(String s) {
        Map<Integer, Book> currentCatalog;
        View fragmentView;
        int currentTab = tabLayout.getSelectedTabPosition();
        switch (currentTab) {
            case 0:
                if (inCategorySearch) {
                    fragmentView = fragmentViews.get("AllChannelsFragmentView");
                    filterCategories(s, fragmentView);
                } else {
                    currentCatalog = BookDatabase.booksById;
                    fragmentView = fragmentViews.get("AllChannelsFragmentView");
                    filterBooks(s, currentCatalog, fragmentView);
                }
                break;
            case 1:
                currentCatalog = bookmarks;
                fragmentView = fragmentViews.get("BookmarksFragment");
                filterBooks(s, currentCatalog, fragmentView);
                break;
        }
    }

    /**
     * Only the exit item returns true here. Every other item, handled or not, also goes on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        Intent intent;

        if (id == R.id.nav_open_folder) {
            openDownloadFolder();
        } else if (id == R.id.nav_share) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            // Shares a plain-text recommendation through the system chooser of send targets.
            intent.putExtra(Intent.EXTRA_TEXT, "Заціни крутий додаток із шкільними підручниками: https://play.google.com/store/apps/details?id=com.talmetro.schoolbook");
            intent.setType("text/plain");
            startActivity(intent);
        } else if (id == R.id.nav_rate_app) {

            // Tries the store app first and falls back to the web page when no app handles the
            // market URI.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            goToMarket.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" +
                                getPackageName()));
                startActivity(intent);
            }

        } else if (id == R.id.nav_send) {
            // The subject holds the app name, encoded so spaces and non-Latin letters survive in
            // the URI. The body is empty.
            String uriText = "mailto:support@schoolbook.example" +
                    "?subject=" + Uri.encode("Додаток " + getResources().getString(R.string.app_name)) +
                    "&body=" + Uri.encode("");
            Uri uri = Uri.parse(uriText);
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            sendIntent.setData(uri);
            sendIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent = Intent.createChooser(sendIntent, "Надіслати листа...");
            startActivity(intent);

        } else if (id == R.id.nav_disclamer) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.disclamerText)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setTitle(R.string.disclamer);
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.nav_confident) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://privacypolicies.com/privacy/view/YOUR_POLICY_ID"));
            startActivity(intent);
        }

        if (id == R.id.exitbutton) {
            exitApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * finishAffinity closes this task's activities, and System.exit ends the process. The static
     * maps and flags therefore start fresh on the next launch.
     */
    private void exitApp() {
        finishAffinity();
        System.exit(0);
    }

    /**
     * The banner and the full-screen ads are only requested after MobileAds initialization
     * completes.
     */
    private void initAds() {
        MobileAds.initialize(this, this::showBannerAd);
    }

    private void showBannerAd(InitializationStatus initializationStatus) {
        AdRequest bannerAdRequest = new AdRequest.Builder().build();
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(bannerAdRequest);
        mAdView.setVisibility(View.VISIBLE);
        // An interstitial that is already loaded is kept. The rewarded ad is always reloaded, and
        // that load clears the current one first.
        if (interstitialAd == null) loadInterstitialAd();
        loadRewardedAd();
    }

    /**
     * Any exception is printed and ignored, so startup continues.
     */
    private void initSdk() {
        try {
            c.a.b.a.c.a_2.a(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Public with a View parameter, the signature a layout onClick attribute needs. It resets the
     * search before opening the drawer.
     */
    public void openMenu(View view) {
        closeSearch();
        drawerLayout.openDrawer(GravityCompat.START);

    }

    /**
     * Expands the search view as if its icon were tapped.
     */
    public void openSearch(View view) {
        searchView.setIconified(false);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Items level1 to level11 map to grades 1 to 11. Every item closes the drawer and returns
        // true, marking it as selected.
        if (id == R.id.level1) {
            showLevel(1);
        } else if (id == R.id.level2) {
            showLevel(2);
        } else if (id == R.id.level3) {
            showLevel(3);
        } else if (id == R.id.level4) {
            showLevel(4);
        } else if (id == R.id.level5) {
            showLevel(5);
        } else if (id == R.id.level6) {
            showLevel(6);
        } else if (id == R.id.level7) {
            showLevel(7);
        } else if (id == R.id.level8) {
            showLevel(8);
        } else if (id == R.id.level9) {
            showLevel(9);
        } else if (id == R.id.level10) {
            showLevel(10);
        } else if (id == R.id.level11) {
            showLevel(11);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Keeps books whose level string equals the number exactly; for example, grade 5 matches level
     * "5". The HashMap gives no particular order. The tab 0 title changes until resetTabs restores
     * it.
     */
    private void showLevel(int level) {
        String lev = String.valueOf(level);
        Map<Integer, Book> levelFilteredMap = new HashMap<>();
        for (Book book : BookDatabase.booksById.values())
            if (book.getLevel().equals(lev))
                levelFilteredMap.put(book.getId(), book);
        tabLayout.getTabAt(0).setText(lev + " клас");
        View view = fragmentViews.get("AllChannelsFragmentView");
        bookListBuilder.populateBookList(levelFilteredMap, view, true);
    }

    /**
     * Uses the short duration. showMessage wraps this for calls off the UI thread.
     */
    private void showToast(String toastMessage) {
        Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
    }

}
