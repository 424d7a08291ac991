/*
 * Lists the books of one genre, passed in as a serialized map, and downloads or opens a book when
 * a broadcast asks for it. A book request goes from the book receiver through a storage permission
 * check to openBook, which broadcasts a path for files already on disk and otherwise sends the
 * book through an ad gate before BookDownloadTask starts. The ad gate uses adCounter, kept in
 * default SharedPreferences, to pick between no ad, an interstitial or a rewarded ad. pendingBook
 * is shared state that carries the requested book across the permission dialog and ad callbacks
 * until a download starts.
 */
package com.talmetro.schoolbook;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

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
import com.google.android.material.snackbar.Snackbar;
import com.talmetro.schoolbook.q.Book;
import com.talmetro.schoolbook.bookshelf.BookListBuilder;
import com.talmetro.schoolbook.s.BookPaths;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("EmptyMethod")
public class CurrentGenreActivity extends AppCompatActivity {
    private BroadcastReceiver bookReceiver;
    private BroadcastReceiver repaintReceiver;
    private InterstitialAd interstitialAd;
    private RewardedAd rewardedAd;
    private boolean rewardEarned, rewardReady;
    /**
     * Book waiting on a permission answer or an ad dismissal; it is read again later, not cleared
     * after use.
     */
    private Book pendingBook;
    private View genreLayout;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Persisted count of counted downloads; it rises only through countAdAndOpen and decides which
     * ad, if any, comes before a download.
     */
    private int adCounter;
    private BookListBuilder bookListBuilder;
    int bookOpenCount;

    private void initSdk() {
        try {
            // Any exception is printed and swallowed so a failure here does not stop onCreate.
            c.a.b.a.c.a_2.a(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the dialog closes only through OK, which always leads to the
        // permission request.
        builder.setTitle("Права доступу")
                .setMessage("Виключно для збереження та перегляду завантажених підручників необхідно надати додатку доступ до пам'яті телефону.")
                .setCancelable(false)
                .setNegativeButton("OK", this::requestStoragePermission);
        builder.create().show();
    }

    /**
     * commit writes synchronously, so the new count is stored before the download starts and
     * survives a restart.
     */
    private void countAdAndOpen(Book book) {
        adCounter++;
        prefsEditor.putInt("adCounter", adCounter);
        prefsEditor.commit();
        downloadBook(book);
    }

    private void initAds() {
        // showBannerAd runs as the initialization listener, so banner, interstitial and rewarded
        // requests are made only after the SDK is ready.
        MobileAds.initialize(this, this::showBannerAd);
    }

    private boolean isOnline() {
        // getSystemService may return null; the guard then reports offline rather than throwing.
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void requestStoragePermission(DialogInterface dialog, @SuppressWarnings("unused") int id) {
        dialog.cancel();
        // Request code 1 must match the check in onRequestPermissionsResult, which resumes
        // pendingBook.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    private void showBannerAd(@SuppressWarnings("unused") InitializationStatus initializationStatus) {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        AdView adView = findViewById(R.id.adView);
        adView.loadAd(adRequest);
        adView.setVisibility(View.VISIBLE);
        // An interstitial already held is kept; a rewarded request is always made and replaces any
        // earlier one.
        if (interstitialAd == null) {
            loadInterstitialAd();
        }
        loadRewardedAd();
    }

    @SuppressWarnings("SameParameterValue")
    private void showToast(String text) {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void openAppSettings(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI for this app opens its own details page in system settings.
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void onRewardEarned(@SuppressWarnings("unused") RewardItem rewardItem) {
        rewardReady = false;
        rewardEarned = true;
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The callback has no failure override, so a failed load leaves interstitialAd null and
        // showInterstitialAd downloads straight away.
        InterstitialAd.load(this, getString(R.string.interstAd), adRequest, new InterstitialLoadCallback());
    }

    private class InterstitialLoadCallback extends InterstitialAdLoadCallback {
        @Override
        public void onAdLoaded(InterstitialAd ad) {
            interstitialAd = ad;
            interstitialAd.setFullScreenContentCallback(new InterstitialCallback());
        }
    }

    private class InterstitialCallback extends FullScreenContentCallback {
        @Override
        public void onAdDismissedFullScreenContent() {
            // The stored book is counted and downloaded, then a new interstitial is requested for
            // the next show. A shown ad can't be shown again.
            interstitialAd = null;
            if (pendingBook != null) {
                countAdAndOpen(pendingBook);
            }
            loadInterstitialAd();
        }
    }

    private void loadRewardedAd() {
        // The previous ad is dropped before the request, so until the new one loads
        // openOrDownloadBook sees null and takes its direct-download branch.
        rewardReady = false;
        rewardedAd = null;
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        RewardedAd.load(this, getString(R.string.reward_ad), adRequest, new RewardedLoadCallback());
    }

    private class RewardedLoadCallback extends RewardedAdLoadCallback {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            // Clearing here keeps the direct-download branch in use until a later load succeeds.
            rewardedAd = null;
            rewardReady = false;
        }

        @Override
        public void onAdLoaded(RewardedAd ad) {
            rewardedAd = ad;
            rewardReady = true;
        }
    }

    private void showMessageOnUiThread(String message) {
        // Posting to the UI thread lets this be called from any thread, since Toast needs the main
        // looper here.
        this.runOnUiThread(() -> showToast(message));
    }

    private void openBook(Book book) {
        bookOpenCount++;
        String bookPath = BookPaths.getLocalPath(
                this,
                book.getTitle(),
                book.getAuthor(),
                String.valueOf(book.getId()),
                book.getCategory()
        );
        // A missing file goes through the ad gate to its download. An existing file is broadcast
        // by path and id so it gets opened.
        if (!BookPaths.fileExists(bookPath)) {
            // Not marked as read before the ad gate, so the counter and ad choice depend only on
            // adCounter.
            openOrDownloadBook(book);
        } else {
            Intent intent = new Intent("openBookInPdf");
            intent.putExtra("bookPath", bookPath);
            intent.putExtra("bookId", book.getId());
            this.sendBroadcast(intent);
        }
    }

    private void registerReceivers() {
        repaintReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both static fields must be set, else the broadcast is ignored; the list is
                // rebuilt from MainActivity's data, not from this activity's map.
                if (MainActivity.repaintBooks != null && MainActivity.repaintView != null) {
                    bookListBuilder.populateBookList(MainActivity.repaintBooks, MainActivity.repaintView, false);
                }
            }
        };
        IntentFilter repaintFilter = new IntentFilter("repaintChannelsReceiver");
        registerAppReceiver(repaintReceiver, repaintFilter);
        bookReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra gives null; with permission granted it is ignored, without it
                // null is stored and the later grant opens nothing.
                Book book = (Book) intent.getSerializableExtra("bookObject");
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    if (book != null) {
                        openBook(book);
                    }
                } else {
                    pendingBook = book;
                    showPermissionDialog();
                }
            }
        };
        IntentFilter bookFilter = new IntentFilter("getBookAndReadInGenreReceiver");
        registerAppReceiver(bookReceiver, bookFilter);
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the NOT_EXPORTED flag limits these receivers to broadcasts from this app;
        // older levels have no such overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        setSupportActionBar(toolbar);
        getSupportActionBar().show();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title comes from the launching intent; without the extra it is null.
        getSupportActionBar().setTitle(getIntent().getStringExtra("currentGenre"));
    }

    private void showInterstitialAd() {
        // Show the interstitial ad only if it has loaded; else download at once, uncounted
        if (interstitialAd != null) {
            interstitialAd.show(this);
        } else {
            // pendingBook is downloaded here without going through countAdAndOpen, so adCounter
            // stays the same and the same branch is chosen next time.
            downloadBook(pendingBook);
        }
    }

    private void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // A new rewarded ad is requested on every dismissal, whether or not
                            // the reward was earned.
                            loadRewardedAd();
                            if (rewardEarned) {
                                // rewardEarned is set by onRewardEarned during the show; only then
                                // is the book counted and downloaded, otherwise nothing downloads
                                // and only the snackbar appears.
                                countAdAndOpen(pendingBook);
                                rewardEarned = false;
                            } else {
                                Snackbar.make(genreLayout, "Для продовження необхідно переглянути рекламу до кінця", Snackbar.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            super.onAdShowedFullScreenContent();
                        }
                    });

            // With no rewarded ad loaded this method does nothing, so callers check rewardedAd
            // first.
            rewardedAd.show(this, this::onRewardEarned);
        }
    }

    private void downloadBook(Book currentBook) {
        if (isOnline()) {
            String currentBookTitle = currentBook.getTitle();
            String currentBookAuthor = currentBook.getAuthor();
            String currentBookId = String.valueOf(currentBook.getId());
            String currentBookCategory = currentBook.getCategory();
            // getLevel is passed as the fifth, URL parameter; the argument order must match the
            // indexes BookDownloadTask.doInBackground reads, and it parses the id with
            // Integer.parseInt.
            String currentBookUrl = currentBook.getLevel();
            BookDownloadTask downloader = new BookDownloadTask(this);
            downloader.execute(currentBookTitle, currentBookAuthor, currentBookId, currentBookCategory, currentBookUrl);
        } else {
            showMessageOnUiThread(getResources().getString(R.string.noInternet));
        }
    }

    private void openOrDownloadBook(Book currentBook) {
        if (isOnline()) {
            // Trace from a stored 0: the first download is counted with no ad (0 to 1); at 1 and 2
            // the interstitial path runs and its dismissal counts (to 2, then 3); at 3, since 3 %
            // 3 == 0, the rewarded path runs and an earned reward makes it 4.
            if (adCounter == 0) {
                countAdAndOpen(currentBook);
            } else if (adCounter < 1 || adCounter % 3 == 0) {
                // With no rewarded ad loaded the download goes ahead uncounted, so at 3 the next
                // request again tries the rewarded path.
                if (rewardedAd != null) {
                    pendingBook = currentBook;
                    showRewardedAd();
                } else {
                    loadRewardedAd();
                    downloadBook(currentBook);
                }
            } else {
                pendingBook = currentBook;
                // With an interstitial loaded, the book opens only from InterstitialCallback after
                // the ad runs, so pendingBook must be set before showing.
                showInterstitialAd();
            }
        } else {
            showMessageOnUiThread(getResources().getString(R.string.noInternet));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        //override Go Back
        this.onBackPressed();
        // Returning true marks up navigation as handled after the back action.
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The count is read before super.onCreate, so it is in place before any receiver or ad
        // callback can use it.
        adCounter = prefs.getInt("adCounter", 0);
        prefsEditor = prefs.edit();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_genres);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        initSdk();
        initAds();
        genreLayout = this.getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.genre_layout);
        genreLayout.setBackgroundColor(Color.WHITE);
        setupToolbar();
        HashMap<Integer, Book> currentGenreMap;
        //noinspection unchecked
        currentGenreMap = (HashMap<Integer, Book>) getIntent().getSerializableExtra("currentGenreMap");
        // The intent must carry currentGenreMap; a null value makes this copy constructor throw.
        Map<Integer, Book> bookMap = new HashMap<>(currentGenreMap);
        bookListBuilder = new BookListBuilder(CurrentGenreActivity.this);
        bookListBuilder.populateBookList(bookMap, genreLayout, false);
        // Receivers are registered last, so a broadcast cannot arrive before bookListBuilder and
        // genreLayout are set.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        // Each unregister has its own try, so a failure on the first still lets the second run and
        // super.onDestroy is reached.
        try {
            if (bookReceiver != null) {
                unregisterReceiver(bookReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (repaintReceiver != null) {
                unregisterReceiver(repaintReceiver);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only handle the storage permission request
        if (requestCode == 1) {
            // An empty result array, as when the request is interrupted, falls to the denial
            // branch.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (pendingBook != null) {
                    openBook(pendingBook);
                }
            } else {
                Snackbar s;
                // When it returns true, a plain message is shown; otherwise the snackbar offers a
                // button that opens app settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    s = Snackbar.make(genreLayout, "Без доступу до пам'яті телефону неможливо відкрити або завантажити підручник", Snackbar.LENGTH_LONG);
                } else {
                    s = Snackbar.make(genreLayout, "Спочатку надайте доступ до пам'яті телефону", Snackbar.LENGTH_LONG)
                            .setAction("Налаштування", this::openAppSettings);
                }
                s.show();
            }
        }
    }
}
