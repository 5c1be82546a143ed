package com.torbeto.cclibrary.LocalData.Books;

import java.util.ArrayList;

/** A list of local books, as the adapters and the library queries use it. */
public class BookList extends ArrayList<Book> {
    public BookList() {
        super();
    }

    public BookList(int capacity) {
        super(capacity);
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        super.removeRange(fromIndex, toIndex);
    }
}
