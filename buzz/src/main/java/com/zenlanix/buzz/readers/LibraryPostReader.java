package com.zenlanix.buzz.readers;

/**
 * The reader opened on the saved posts of the library.
 */
public class LibraryPostReader extends PostReader {
}
