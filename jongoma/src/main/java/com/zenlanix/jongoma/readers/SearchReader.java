package com.zenlanix.jongoma.readers;

/**
 * The reader opened on the search results.
 */
public class SearchReader extends PostReader {
}
