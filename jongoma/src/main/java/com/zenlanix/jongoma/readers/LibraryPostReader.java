package com.zenlanix.jongoma.readers;

/**
 * The reader opened on the saved posts of the library.
 */
public class LibraryPostReader extends PostReader {
}
