/*
 * Holds only the context it is built with; MainActivity exposes it through getLocalCache.
 */
package kr.co.sytarel.sma_g.service;

import android.content.Context;

/**
 * The app's local cache, which MainActivity makes before its script bridge.
 */
public class LocalCacheService {
    private final Context context;

    public LocalCacheService(Context context) {
        this.context = context;
    }
}
