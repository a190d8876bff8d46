// Stand-in written for this project for the unavailable com.danikula.videocache library.
package com.danikula.videocache.file;

/**
 * Maps an origin url to a path relative to the cache directory; it may contain '/'.
 */
public interface FileNameGenerator {
    String generate(String url);
}
