package di.factory;

import android.content.Context;

import app.di.ScopedProvider;
import config.CacheConfig;
import javax.inject.Provider;

/**
 * Builds a new PageLoader on every get(); nothing here keeps or reuses the instance.
 */
public final class ThreeArgFactory implements ScopedProvider<PageLoader> {
  private final Provider cacheProvider;

  private final Provider configProvider;

  private final Provider contextProvider;

  public ThreeArgFactory(
      Provider provider,
      Provider provider2,
      Provider provider3) {
    this.contextProvider = provider;
    this.cacheProvider = provider2;
    this.configProvider = provider3;
  }

  public static ThreeArgFactory create(
      Provider provider,
      Provider provider2,
      Provider provider3) {
    return new ThreeArgFactory(provider, provider2, provider3);
  }

  @Override
  public PageLoader get() {
    // Providers are read in constructor order: the first gives the Context, and the second and
    // third give the two CacheConfig arguments, in that order.
    return newInstance(
        (Context) this.contextProvider.get(),
        (CacheConfig) this.cacheProvider.get(),
        (CacheConfig) this.configProvider.get());
  }

  public static PageLoader newInstance(
      Context context,
      CacheConfig cacheConfig,
      CacheConfig cacheConfig2) {
    return new PageLoader(context, cacheConfig, cacheConfig2);
  }
}
