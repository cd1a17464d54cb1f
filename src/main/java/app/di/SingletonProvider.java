/*
 * Caches the first successful result of a wrapped provider so later get calls return that same
 * object. The delegate runs under this instance's lock, and a reentrant call that stored a
 * different object fails.
 */
package app.di;

import dagger.internal.Preconditions;
import javax.inject.Provider;

public final class SingletonProvider implements Provider {
    /**
     * Sentinel unlike any delegate result, so a null result is cached too.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Provider delegate;
    private volatile Object value = UNINITIALIZED;

    private SingletonProvider(Provider delegate) {
        this.delegate = delegate;
    }

    public static Provider wrap(Provider provider) {
        Preconditions.checkNotNull(provider);
        // An already-caching provider is returned as-is rather than wrapped again.
        if (provider instanceof SingletonProvider) {
            return provider;
        }
        return new SingletonProvider(provider);
    }

    // Fails when a recursive call has already stored a different instance.
    public static Object resolveReentrant(Object current, Object created) {
        boolean initialized = current != UNINITIALIZED;
        if (initialized && current != created) {
            throw new IllegalStateException("Scoped provider was invoked recursively returning"
                    + " different results: " + current + " & " + created + ". This is likely due"
                    + " to a circular dependency.");
        }
        return created;
    }

    @Override
    public Object get() {
        Object result = value;
        if (result == UNINITIALIZED) {
            synchronized (this) {
                // Re-read under the lock because another thread may have stored a value after the
                // unlocked check.
                result = value;
                if (result == UNINITIALIZED) {
                    result = delegate.get();
                    // Passes the field, not result, because delegate.get may have re-entered this
                    // method and already set it.
                    value = resolveReentrant(value, result);
                    // The value is cached, so the delegate is no longer needed.
                    delegate = null;
                }
            }
        }
        return result;
    }
}
