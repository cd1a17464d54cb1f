/*
 * An immutable holder of a context and a PageLoader; DiAndIpcTest builds it through
 * ContextDepFactory, which draws the PageLoader from a provider.
 */
package di.factory;

import android.content.Context;

/**
 * Built by ContextDepFactory; keeps the context and the PageLoader it is given.
 */
public class PageReader {

    private final Context context;
    private final PageLoader pageLoader;

    public PageReader(Context context, PageLoader pageLoader) {
        this.context = context;
        this.pageLoader = pageLoader;
    }
}
