/*
 * A plain holder whose constructor stores the context and two CacheConfig objects in final fields,
 * so each instance is fixed once built. DiAndIpcTest relies on separate builds giving separate
 * instances.
 */
package di.factory;

import android.content.Context;

import config.CacheConfig;

/**
 * Built by ThreeArgFactory; keeps the context and the two cache settings it is given.
 */
public class PageLoader {

    private final Context context;
    private final CacheConfig cacheConfig;
    private final CacheConfig cacheConfig2;

    public PageLoader(Context context, CacheConfig cacheConfig, CacheConfig cacheConfig2) {
        this.context = context;
        this.cacheConfig = cacheConfig;
        this.cacheConfig2 = cacheConfig2;
    }
}
