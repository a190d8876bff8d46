// Stand-in written for this project for the unavailable com.danikula.videocache library.
package com.danikula.videocache;

import java.io.File;

/**
 * Told how much of url is cached. cacheFile is the final cache file, which exists only once
 * percentsAvailable reaches 100.
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
