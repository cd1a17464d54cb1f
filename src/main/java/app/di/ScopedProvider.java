package app.di;

import inject.Provider;

public interface ScopedProvider extends Provider {
}
