/*
 * Builds by hand the rows of a book list inside the view's linearLayoutChannels container,
 * clearing and refilling it with either one row per book or one row per category with its book
 * count. populateBookList is the entry point: it reads the view's tag to decide whether this is
 * the bookmarks page, sizes rows from display metrics captured in the constructor, and in category
 * mode groups the books and hands off to populateGenreList. Tapping a book row opens it through a
 * broadcast, while the right-hand icon either opens the book or confirms deletion of its local
 * file; tapping a category row starts CurrentGenreActivity. Shared state lives in static fields of
 * MainActivity, which these methods read (bookmarks) and write (pendingBook, repaintBooks,
 * repaintView, booksByCategory, inCategorySearch). After a deletion or a refreshBookList call, the
 * list is rebuilt through populateBookList on the main thread.
 */
package com.talmetro.schoolbook.bookshelf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.talmetro.schoolbook.CurrentGenreActivity;
import com.talmetro.schoolbook.MainActivity;
import com.talmetro.schoolbook.R;
import com.talmetro.schoolbook.q.Book;
import com.talmetro.schoolbook.s.BookPaths;
import com.talmetro.schoolbook.s.FavoriteBooks;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@SuppressWarnings({"Convert2Lambda", "unchecked"})
public class BookListBuilder {

    // Used for every view, resource, broadcast and dialog this class creates.
    private final Context context;
    // Set on each populateBookList call from the view's tag, and read later by onDeleteConfirmed,
    // so it reflects whichever list was built most recently.
    private boolean isBookmarksPage;
    // Both screen sizes are read once in the constructor, so any later change to the display
    // metrics does not reach them.
    private int screenWidth;
    private int screenHeight;

    // Asks a receiver to close the search UI before a refresh. Any exception from the broadcast is
    // printed and swallowed, so a refresh still goes ahead.
    private void sendCloseSearchView() {
        if (context != null) {
            try {
                context.sendBroadcast(new Intent("closeSearchView"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sent once the rebuilt list is on screen, so that the receiver can hide its loading
    // indicator.
    private void sendHideProgressBar() {
        context.sendBroadcast(new Intent("hideProgressBar"));

    }

    private void showToast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    // Handles both buttons of the delete dialog, with i as the button id. The positive button
    // removes the book's local file and rebuilds the list; the negative button only shows a toast.
    // Any other button id is ignored.
    private void onDeleteConfirmed(Book book, Map booksMap, View applicationView, DialogInterface dialogInterface, int i) {

        switch (i) {
            case DialogInterface.BUTTON_POSITIVE:

                // The file path comes from title, author, id and category, so it must match the
                // path that was used when the book was stored.
                String fullLocalizedSubjectPath = BookPaths.getLocalPath(
                        context,
                        book.getTitle(),
                        book.getAuthor(),
                        String.valueOf(book.getId()),
                        book.getCategory()
                );

                File subjectFile = new File(fullLocalizedSubjectPath);
                subjectFile.delete();
                // Posted to the main looper rather than shown directly, so the same helper works
                // from any thread.
                showToastOnUiThread("Підручник видалено");
                // The entry is dropped from the map only on the bookmarks page, so the rebuilt
                // list loses that row; on other pages the row stays and only its icon changes.
                if (isBookmarksPage && booksMap != null) booksMap.remove(book.getId());
                FavoriteBooks.setFavorite(book.getId(), false);
                // Always rebuilds in flat book mode, even if the list was showing categories
                // before.
                populateBookList(booksMap, applicationView, false);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                showToastOnUiThread("Ну ні - то ні :)");
                break;
        }
    }

    // Runs on the main thread via postDeleteFinished: it rebuilds the list first and only then
    // hides the progress bar.
    private void onDeleteFinished(Map booksMap, View applicationView) {
        populateBookList(booksMap, applicationView, false);
        sendHideProgressBar();
    }

    // Click handler for a row's right-hand icon. Membership in MainActivity.bookmarks chooses the
    // action, just as it chose the icon in populateBookList: a book that is not bookmarked is
    // opened, and a bookmarked one gets a delete confirmation.
    private void onBookClicked(Book book, Map booksMap, View applicationView, View view) {
        if (!MainActivity.bookmarks.containsKey(book.getId())) {

            openBookForReading(book);

            // Rebuilds straight away so that each row's icon matches the bookmarks map as it
            // stands at this moment.
            populateBookList(booksMap, applicationView, false);
        } else {

            // A single listener serves both buttons; onDeleteConfirmed tells them apart by button
            // id.
            DialogInterface.OnClickListener dialogClickListener = (dialogInterface, i) -> onDeleteConfirmed(book, booksMap, applicationView, dialogInterface, i);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("Дійсно видалити підручник?")
                    .setNegativeButton("Ні, тільки не це", dialogClickListener)
                    .setPositiveButton("Так, звичайно", dialogClickListener)
                    .setCancelable(false)
                    .show();
        }
    }

    // Click handler for a whole book row. It stores the list's map and view in MainActivity's
    // static fields before starting the open.
    private void rememberAndOpenBook(Map booksMap, View applicationView, Book book, View view) {
        MainActivity.repaintBooks = booksMap;
        MainActivity.repaintView = applicationView;
        openBookForReading(book);
    }

    // genreBooks travels as a Serializable extra, so every Book in it must be serializable too.
    private void openGenre(String genre, HashMap genreBooks, View applicationView) {
        Intent startGenre = new Intent(context.getApplicationContext(), CurrentGenreActivity.class);
        startGenre.putExtra("currentGenre", genre);
        startGenre.putExtra("currentGenreMap", genreBooks);
        context.startActivity(startGenre);
    }

    // Consumes every touch event by returning true, so the row's click listener does not fire by
    // itself. On ACTION_UP the click is raised through performClick on the touched view. Example:
    // DOWN turns the row blue, UP restores the normal background and fires rememberAndOpenBook,
    // and CANCEL only restores the colour.
    private boolean onLayoutTouch(RelativeLayout bodyLayout, View applicationView, MotionEvent event) {
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                bodyLayout.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBlueBackground));

                return true;

            case MotionEvent.ACTION_UP:

                bodyLayout.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBackground));
                applicationView.performClick();

                return true;

            case MotionEvent.ACTION_CANCEL:

                bodyLayout.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorBackground));

                return true;
        }
        // Other actions, such as ACTION_MOVE, are consumed too, so the gesture stays with this
        // listener until UP or CANCEL.
        return true;
    }

    // refreshBookList calls this from an AsyncTask thread. Views may only be changed on the UI
    // thread, so the rebuild is posted to the main looper.
    private void postDeleteFinished(Map booksMap, View applicationView) {
        new Handler(Looper.getMainLooper()).post(() -> onDeleteFinished(booksMap, applicationView));
    }

    private void showToastOnUiThread(String message) {
        new Handler(Looper.getMainLooper()).post(() -> showToast(message));
    }

    // Stores the book in MainActivity.pendingBook and broadcasts it as an extra. Putting the Book
    // in an intent extra requires Book to be Serializable or Parcelable.
    private void openBookForReading(Book book) {
        MainActivity.pendingBook = book;

        Intent readBook = new Intent("getBookAndRead");
        readBook.putExtra("bookObject", book);
        context.sendBroadcast(readBook);
    }

    // Null layouts are skipped, and any exception thrown while attaching the listener is printed
    // instead of propagated.
    private void attachTouchHighlight(RelativeLayout bodyLayout) {
        if (bodyLayout != null) {
            try {
                bodyLayout.setOnTouchListener((view, event) -> onLayoutTouch(bodyLayout, view, event));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public BookListBuilder(Context context) {
        this.context = context;

        // Resources.getSystem() gives the metrics of the whole system display, in pixels.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

    }

    // When getGenreForBooks is true, the books are grouped by category and populateGenreList draws
    // the rows. Otherwise there is one row per book, in the iteration order of mapOfBooks, with
    // class headers added on the bookmarks page.
    public void populateBookList(final Map<Integer, Book> mapOfBooks, View applicationView, boolean getGenreForBooks) {

        // Records in a static flag whether the list currently on screen is the category view.
        MainActivity.inCategorySearch = getGenreForBooks;

        /*
         * Fill listLayout with one row per book (or per genre)
         */
        LinearLayout listLayout = applicationView.findViewById(R.id.
                linearLayoutChannels);

        // Without this, every repeated call would append a second copy of the rows.
        listLayout.removeAllViews();


        Object tag = applicationView.getTag();
        // Only a view tagged "bookmarks_page" counts as the bookmarks page; a null tag or any
        // other tag means a normal list.
        if (tag != null && tag.toString().equals("bookmarks_page")) isBookmarksPage = true;
        else isBookmarksPage = false;

        int lastClass = 0;
        if (isBookmarksPage) {
            TextView bookmarksWarn = applicationView.findViewById(R.id.
                    textBookmarks);
            bookmarksWarn.setTextColor(ContextCompat.getColor(context, R.color.colorTextView));

            // The empty-bookmarks notice is driven by MainActivity.bookmarks, not by mapOfBooks.
            if (MainActivity.bookmarks.isEmpty()) {
                bookmarksWarn.setVisibility(View.VISIBLE);
            } else bookmarksWarn.setVisibility(View.GONE);
        }

        List<Book> books = new LinkedList<>(mapOfBooks.values());
        // The two icons are decoded once per call, and every row shares them.
        Bitmap bmpDownload = BitmapFactory.decodeResource(context.getResources(), R.drawable.download);
        Bitmap bmpDelete = BitmapFactory.decodeResource(context.getResources(), R.drawable.delete);
        // Worked example for a 1080x1920 portrait screen: text and row height are 320, picture
        // width is 154 and icon size is 108; the width is not under 900, so the icon stays 108.
        int height_textview = screenHeight / 6;
        int height_relativelayout = screenHeight / 6;
        int width_imageview = screenWidth / 7;
        int height_imageview2 = screenWidth / 10;

        if (screenWidth < 900)                //small mobile devices
            height_imageview2 = screenWidth / 7;

        // Landscape case. For example, 1920x1080 gives a row height of 216 and an icon of 108. A
        // landscape height of 600 (under 700) makes text height, picture width and icon size all
        // equal to the row height, which is 120.
        if (screenWidth > screenHeight) {
            //screen rotate mobile devices

            height_relativelayout = screenHeight / 5;
            height_imageview2 = screenHeight / 10;


            if (screenHeight < 700) {
                //very small screen rotate mobile devices
                height_textview = height_relativelayout;
                width_imageview = height_relativelayout;
                height_imageview2 = height_relativelayout;

            }

        }

        if (getGenreForBooks) {
            //GET GENRES FOR BOOKS
            Map<String, Set<Book>> genresMap = new TreeMap<>();
            // Same-category books collapse into one set entry only when Book's equals and hashCode
            // treat them as equal.
            for (Book book : books) {
                // Books are grouped by the value of getCategory().
                String genre = book.getCategory();
                // The existing set is copied, the book is added, and the copy replaces the old set
                // under the same category key.
                Set<Book> inGenre = genresMap.containsKey(genre) ? new HashSet<>(genresMap.get(genre)) :
                        new HashSet<>();
                inGenre.add(book);
                genresMap.put(genre, inGenre);
            }
            // The TreeMap keeps categories in natural String order; populateGenreList then sorts
            // them again with a Collator.
            MainActivity.booksByCategory = genresMap;
            populateGenreList(genresMap, applicationView);
        } else {
            for (Book book : books) {
                String title = book.getTitle();
                String author = book.getAuthor();
                String category = book.getCategory();

                if (isBookmarksPage) {

                    // a header row starts each new class number
                    int bookClass = Integer.parseInt(book.getLevel());
                    if (bookClass > lastClass) {
                        lastClass = bookClass;
                        TextView classNum = new TextView(context.getApplicationContext());
                        classNum.setTypeface(null, Typeface.BOLD);
                        classNum.setGravity(Gravity.CENTER);
                        classNum.setTextColor(ContextCompat.getColor(context, R.color.colorTextView));
                        classNum.setText(bookClass + " клас");
                        classNum.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGrey));
                        classNum.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 65));
                        listLayout.addView(classNum);
                    }
                }

                // getIdentifier returns 0 when no drawable named "pic" plus the book id exists.
                int imageResource = context.getResources().getIdentifier("pic" + book.getId(), "drawable", context.getApplicationInfo().packageName);
                // The delete icon marks books already in bookmarks; any other book gets the
                // download icon.
                Bitmap bmpImageOnRight = MainActivity.bookmarks.containsKey(book.getId()) ? bmpDelete : bmpDownload;

                RelativeLayout bodyLayout = new RelativeLayout(context.getApplicationContext());
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height_relativelayout);
                bodyLayout.setLayoutParams(bodyParams);
                bodyLayout.setClickable(true);
                bodyLayout.setFocusable(true);
                RelativeLayout.LayoutParams pictureParams = new RelativeLayout.LayoutParams(
                        width_imageview, height_textview);
                pictureParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT,
                        RelativeLayout.TRUE);
                pictureParams.addRule(RelativeLayout.CENTER_VERTICAL);
                pictureParams.setMargins(30, 20, 20, 20);
                // On screens shorter than 700 pixels the vertical margins are dropped so the
                // picture fits inside the shorter row.
                if (screenHeight < 700) pictureParams.setMargins(30, 0, 20, 0);
                ImageView pictureView = new ImageView(context.getApplicationContext());
                // The id must be set here, because the text block below is placed RIGHT_OF this
                // view by its id.
                pictureView.setId(R.id.pictureViewLayout);
                pictureView.setLayoutParams(pictureParams);
                Glide
                        .with(context.getApplicationContext())
                        .load(imageResource)
                        .into(pictureView);

                RelativeLayout.LayoutParams addFavoriteParams = new RelativeLayout.LayoutParams(
                        height_imageview2, height_imageview2);
                addFavoriteParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                addFavoriteParams.addRule(RelativeLayout.CENTER_VERTICAL);
                ImageView addFavoriteView = new ImageView(context);
                addFavoriteView.setId(R.id.picture2ViewLayout);
                addFavoriteView.setLayoutParams(addFavoriteParams);
                addFavoriteView.setPadding(0, 0, 20, 0);
                Glide
                        .with(context.getApplicationContext())
                        .load(bmpImageOnRight)
                        .into(addFavoriteView);
                addFavoriteView.setClickable(true);
                addFavoriteView.setFocusable(true);
                // The icon has its own listener, so a tap on it runs onBookClicked and not the
                // row's open handler.
                addFavoriteView.setOnClickListener(view -> onBookClicked(book, mapOfBooks, applicationView, view));

                /*
                 * LinearLayout
                 */
                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                        (int) (screenWidth * 0.7), RelativeLayout.LayoutParams.WRAP_CONTENT);
                linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                // The text block takes 70% of the screen width, is centred vertically, and sits
                // just right of the cover image.
                linearLayoutParams.addRule(RelativeLayout.RIGHT_OF, pictureView.getId());
                linearLayoutParams.setMargins(20, 0, 0, 0);
                LinearLayout textLayout = new LinearLayout(
                        context.getApplicationContext());
                textLayout.setOrientation(LinearLayout.VERTICAL);
                textLayout.setLayoutParams(linearLayoutParams);
                textLayout.setGravity(Gravity.START);

                /*
                 * Title LinearLayout
                 */
                TextView bookTitle = new TextView(context.getApplicationContext());
                bookTitle.setTypeface(null, Typeface.BOLD);
                bookTitle.setGravity(Gravity.START);
                bookTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                // Long titles are cut to three lines and authors to two, so that the rows keep
                // their fixed height.
                bookTitle.setMaxLines(3);

                bookTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextView));
                bookTitle.setText(title);

                // add title
                textLayout.addView(bookTitle);

                TextView authorTitle = new TextView(context.getApplicationContext());
                authorTitle.setGravity(Gravity.START);
                authorTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                authorTitle.setTextColor(Color.GRAY);
                authorTitle.setMaxLines(2);

                authorTitle.setText(author);

                // add author
                textLayout.addView(authorTitle);

                TextView categoryTitle = new TextView(context.getApplicationContext());
                categoryTitle.setTypeface(null, Typeface.BOLD);
                categoryTitle.setGravity(Gravity.START);
                categoryTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

                categoryTitle.setTextColor(ContextCompat.getColor(context, R.color.colorTextView));

                categoryTitle.setText(category);

                textLayout.addView(categoryTitle);


                bodyLayout.addView(pictureView);
                bodyLayout.addView(textLayout);
                bodyLayout.addView(addFavoriteView);


                View lineView = new View(context.getApplicationContext());
                lineView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2));
                lineView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGreyTV));


                // Each book row is followed by a 2-pixel divider line.
                listLayout.addView(bodyLayout);
                listLayout.addView(lineView);

                // Because attachTouchHighlight consumes all touches, this listener runs only
                // through performClick on ACTION_UP.
                bodyLayout.setOnClickListener(view -> rememberAndOpenBook(mapOfBooks, applicationView, book, view));

                //change color on touch
                attachTouchHighlight(bodyLayout);
            }
        }
    }

    // Draws one row per category, showing its name and book count. Each row opens
    // CurrentGenreActivity with that category's books, keyed by id.
    public void populateGenreList(final Map<String, Set<Book>> genreMap, View applicationView) {


        /*
         * Fill listLayout with one row per genre
         */
        LinearLayout listLayout = applicationView.findViewById(R.id.
                linearLayoutChannels);
        listLayout.removeAllViews();

        // Example on a 1080x1920 portrait screen: text height is 137 and row height 192. In
        // landscape at 1920x1080, the row height becomes 135.
        int height_textview = screenHeight / 14;
        int height_relativelayout = screenHeight / 10;

        if (screenWidth > screenHeight) {
            //screen rotate mobile devices
            height_relativelayout = screenHeight / 8;

            if (screenHeight < 700) {
                //very small screen rotate mobile devices
                height_textview = height_relativelayout;
            }
        }

        List<String> genres = new ArrayList<>(genreMap.keySet());
        // The collator follows the default locale's rules, so names in non-Latin alphabets sort
        // alphabetically instead of by raw code point.
        Collections.sort(genres, Collator.getInstance());

        for (String genreTitle : genres) {

            Set<Book> booksInGenre = genreMap.get(genreTitle);
            // Keys come from the map's own key set, so this skips only categories whose value is
            // null.
            if (booksInGenre != null) {

                String bookCount = String.valueOf(booksInGenre.size());

                // A raw HashMap keyed by book id. It is rebuilt for each category and goes into
                // the intent as a Serializable extra.
                final HashMap genreBooks = new HashMap();

                for (Book book : booksInGenre) {
                    genreBooks.put(book.getId(), book);
                }
                int textSize, marginLeft, marginRight;
                textSize = 21;
                marginLeft = 60;
                marginRight = 60;

                // Screens narrower than 700 pixels get 18dp text and 40-pixel margins instead of
                // 21dp and 60.
                if (screenWidth < 700) {
                    textSize = 18;
                    marginLeft = 40;
                    marginRight = 40;
                }

                /*
                 * RelativeLayout
                 */
                RelativeLayout bodyLayout = new RelativeLayout(context.getApplicationContext());
                LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, height_relativelayout);
                bodyLayout.setLayoutParams(bodyParams);
                bodyLayout.setClickable(true);
                bodyLayout.setFocusable(true);


                /*
                 * Genre TextView
                 */
                RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                        (int) (screenWidth * 0.7), height_textview);
                linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                linearLayoutParams.setMargins(marginLeft, 0, marginRight, 0);

                TextView genreTextView = new TextView(context.getApplicationContext());
                genreTextView.setText(genreTitle);
                genreTextView.setTypeface(null, Typeface.BOLD);
                genreTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                genreTextView.setGravity(Gravity.START);
                genreTextView.setLayoutParams(linearLayoutParams);
                genreTextView.setTextColor(ContextCompat.getColor(context, R.color.colorTextView));
                genreTextView.setGravity(Gravity.CENTER_VERTICAL);

                /*
                 * Number of books TextView
                 */
                RelativeLayout.LayoutParams bookCountParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, height_textview);
                bookCountParams.addRule(RelativeLayout.CENTER_VERTICAL);
                bookCountParams.setMargins(marginLeft, 0, marginRight, 0);
                TextView bookCountTextView = new TextView(context.getApplicationContext());
                bookCountTextView.setText(bookCount);
                bookCountTextView.setTypeface(null, Typeface.BOLD);
                bookCountTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
                bookCountTextView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                bookCountTextView.setLayoutParams(bookCountParams);
                bookCountTextView.setTextColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGreyLine));


                bodyLayout.addView(genreTextView);
                bodyLayout.addView(bookCountTextView);

                /*
                 * Line Layout
                 */
                View lineView = new View(context.getApplicationContext());
                lineView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, 2));
                lineView.setBackgroundColor(ContextCompat.getColor(context.getApplicationContext(), R.color.colorGreyTV));


                listLayout.addView(bodyLayout);
                listLayout.addView(lineView);

                // The clicked view is passed as openGenre's third argument.
                bodyLayout.setOnClickListener(v -> openGenre(genreTitle, genreBooks, v));

                //change color on touch
                attachTouchHighlight(bodyLayout);
            }
        }
    }

    // Closes the search view at once, then rebuilds the list and hides the progress bar. The
    // rebuild is handed to a background thread, which only posts it back to the main looper. A
    // null view skips the rebuild, but the close broadcast is still sent.
    public void refreshBookList(View applicationView, Map<Integer, Book> booksMap) {

        sendCloseSearchView();

        if (applicationView != null) {
            AsyncTask.execute(() -> postDeleteFinished(booksMap, applicationView));
        }
    }
}
