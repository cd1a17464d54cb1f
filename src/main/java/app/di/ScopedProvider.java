/*
 * Marks a provider type as scoped; it adds no members.
 */
package app.di;

import javax.inject.Provider;

public interface ScopedProvider<T> extends Provider<T> {
}
