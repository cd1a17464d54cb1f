package di.factory;

import android.content.Context;

import app.di.ScopedProvider;
import javax.inject.Provider;

public final class ContextDepFactory implements ScopedProvider<PageReader> {
  private final Provider contextProvider;
  private final Provider dependencyProvider;

  public ContextDepFactory(Provider provider, Provider provider2) {
    this.contextProvider = provider;
    this.dependencyProvider = provider2;
  }

  public static ContextDepFactory create(Provider provider, Provider provider2) {
    return new ContextDepFactory(provider, provider2);
  }

  @Override
  public PageReader get() {
    return newInstance((Context) this.contextProvider.get(), this.dependencyProvider.get());
  }

  /**
   * The dependency arrives untyped and is cast here, so if the second provider yields anything
   * other than a PageLoader, get() fails with ClassCastException.
   */
  public static PageReader newInstance(Context context, Object obj) {
    return new PageReader(context, (PageLoader) obj);
  }
}
