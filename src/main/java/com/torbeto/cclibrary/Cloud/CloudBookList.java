/*
 * Cloud-side book list that adds nothing to BookList.
 */
package com.torbeto.cclibrary.Cloud;

import com.torbeto.cclibrary.LocalData.Books.BookList;

public class CloudBookList extends BookList {
}
