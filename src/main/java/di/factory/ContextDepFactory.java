package di.factory;

import android.content.Context;

import app.di.ScopedProvider;
import javax.inject.Provider;

public final class ContextDepFactory implements ScopedProvider<PageReader> {
  private final Provider contextProvider;
  private final Provider pageLoaderProvider;

  public ContextDepFactory(Provider contextProvider, Provider pageLoaderProvider) {
    this.contextProvider = contextProvider;
    this.pageLoaderProvider = pageLoaderProvider;
  }

  public static ContextDepFactory create(Provider contextProvider, Provider pageLoaderProvider) {
    return new ContextDepFactory(contextProvider, pageLoaderProvider);
  }

  @Override
  public PageReader get() {
    return newInstance((Context) this.contextProvider.get(), this.pageLoaderProvider.get());
  }

  /**
   * The page loader arrives untyped and is cast here, so if the second provider yields anything
   * other than a PageLoader, get() fails with ClassCastException.
   */
  public static PageReader newInstance(Context context, Object pageLoader) {
    return new PageReader(context, (PageLoader) pageLoader);
  }
}
