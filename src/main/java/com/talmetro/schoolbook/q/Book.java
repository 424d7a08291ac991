package com.talmetro.schoolbook.q;

import java.io.Serializable;

/**
 * One textbook of the catalog. It travels as an Intent extra, so it is Serializable.
 */
public class Book implements Serializable {

    private final int id;
    private final String title;
    private final String author;
    // The subject, e.g. "Математика".
    private final String category;
    // The class, "1" to "11".
    private final String level;

    public Book(int id, String title, String author, String category, String level) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.category = category;
        this.level = level;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getCategory() {
        return category;
    }

    public String getLevel() {
        return level;
    }
}
