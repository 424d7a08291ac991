package com.talmetro.schoolbook.s;

import com.talmetro.schoolbook.MainActivity;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Marks books downloaded or not: MainActivity.bookmarks holds them, and MainActivity.bookmarksFile
 * keeps their ids, one decimal id a line, for loadBookmarks at the next start.
 */
public class FavoriteBooks {

    public static void setFavorite(int id, boolean favorite) {
        if (favorite) {
            if (BookDatabase.booksById.containsKey(id)) MainActivity.bookmarks.put(id, BookDatabase.booksById.get(id));
        } else {
            MainActivity.bookmarks.remove(id);
        }
        try (Writer writer = new FileWriter(MainActivity.bookmarksFile)) {
            for (Integer key : MainActivity.bookmarks.keySet()) writer.write(key + "\n");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
