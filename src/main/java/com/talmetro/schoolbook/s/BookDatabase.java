/*
 * Loads the catalog into a map by id that other classes read through the static field. Call load
 * before any lookup; a failed read still publishes a map, partial or empty, never null.
 */
package com.talmetro.schoolbook.s;

import android.content.Context;

import com.talmetro.schoolbook.q.Book;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

/**
 * The book catalog, read from the asset books.json. Ids ascend with the class, so the TreeMap
 * keeps the books in class order.
 */
public class BookDatabase {

    public static Map<Integer, Book> booksById;
    public static Map<Integer, Book> books;

    private final Context context;

    public BookDatabase(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh map and swaps it into booksById only at the end; a repeated id overwrites the
     * earlier entry.
     */
    public void load() {
        Map<Integer, Book> catalog = new TreeMap<>();
        try (InputStream in = context.getAssets().open("books.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
            // The whole asset is buffered first because JSONArray parses a String, decoded here as
            // UTF-8.
            JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Book book = new Book(o.getInt("id"), o.getString("title"), o.getString("author"),
                        o.getString("category"), o.getString("level"));
                catalog.put(book.getId(), book);
            }
        } catch (IOException | org.json.JSONException e) {
            // An error ends the loop but not the method, so the books parsed so far are still
            // published below.
            e.printStackTrace();
        }
        booksById = catalog;
    }
}
