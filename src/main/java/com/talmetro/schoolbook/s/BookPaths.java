package com.talmetro.schoolbook.s;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where a book lives: its file in the books folder on shared storage, and its address on the book
 * server. The server's base address is the system property "schoolbook.server", read on every
 * call, and ends with "/"; without it the default below is used.
 */
public class BookPaths {

    public static final String DEFAULT_SERVER = "https://schoolbook.example/books/";

    public static String getBooksDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "SchoolBook").getPath();
    }

    public static String getLocalPath(Context context, String title, String author, String id, String category) {
        return getBooksDir(context) + "/" + fileName(title, author, id, category) + ".pdf";
    }

    public static String getTempPath(Context context, String title, String author, String id, String category) {
        return getBooksDir(context) + "/" + fileName(title, author, id, category) + ".tmp";
    }

    // e.g. "Алгебра - Істер О. С. (Математика, 701)"
    private static String fileName(String title, String author, String id, String category) {
        return title + " - " + author + " (" + category + ", " + id + ")";
    }

    // e.g. <server>7/701.pdf, the server ending with "/"
    public static String buildRemoteUrl(String title, String author, String id, String category, String level) {
        return System.getProperty("schoolbook.server", DEFAULT_SERVER) + level + "/" + id + ".pdf";
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }
}
