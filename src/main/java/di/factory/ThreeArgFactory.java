/*
 * Creates a PageLoader on each get() call by taking a Context and two CacheConfig values from
 * untyped providers, casting them and passing them to newInstance, which runs the constructor.
 */
package di.factory;

import android.content.Context;

import app.di.ScopedProvider;
import config.CacheConfig;
import javax.inject.Provider;

public final class ThreeArgFactory implements ScopedProvider<PageLoader> {
  private final Provider cacheProvider;

  private final Provider configProvider;

  private final Provider contextProvider;

  public ThreeArgFactory(
      Provider contextProvider,
      Provider cacheProvider,
      Provider configProvider) {
    this.contextProvider = contextProvider;
    this.cacheProvider = cacheProvider;
    this.configProvider = configProvider;
  }

  public static ThreeArgFactory create(
      Provider contextProvider,
      Provider cacheProvider,
      Provider configProvider) {
    return new ThreeArgFactory(contextProvider, cacheProvider, configProvider);
  }

  @Override
  public PageLoader get() {
    // If a provider yields another type, the cast throws ClassCastException. The cacheProvider
    // value becomes the second constructor argument and the configProvider value the third, so
    // swapping the providers swaps the two configs.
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
