package config;

/**
 * Cache settings handed to a PageLoader.
 */
public class CacheConfig {
}
