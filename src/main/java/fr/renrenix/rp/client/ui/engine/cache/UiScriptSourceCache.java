package fr.renrenix.rp.client.ui.engine.cache;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Caches inert JavaScript source text, without executing any program. */
public final class UiScriptSourceCache {
  /** Loads one JavaScript resource. */
  @FunctionalInterface
  public interface Loader {
    /** Returns complete JavaScript source for one validated source path. */
    String load(UiResourcePath path) throws IOException;
  }

  private final Loader loader;
  /**
   * Only successful loads are stored. A failed or null load leaves no entry, so it is retried.
   */
  private final Map<UiResourcePath, String> sources = new HashMap<>();

  /**
   * Creates an empty source cache backed by one loader.
   */
  public UiScriptSourceCache(Loader loader) {
    this.loader = Objects.requireNonNull(loader, "loader");
  }

  /**
   * Returns the cached source, loading it only on a miss.
   */
  public synchronized String get(UiResourcePath path) throws IOException {
    // The key is the path returned by require(JS), shared by lookup, store and loader.
    UiResourcePath safePath = Objects.requireNonNull(path, "path")
        .require(UiResourcePath.Kind.JS);
    String source = sources.get(safePath);
    if (source == null) {
      // The loader runs under the lock, so concurrent misses load once. A null result throws
      // NullPointerException without storing anything.
      source = Objects.requireNonNull(
          loader.load(safePath),
          "The script-source loader returned null for " + safePath);
      sources.put(safePath, source);
      UiLog.debug("Cached inert JavaScript source {}", safePath);
    }
    // Strings are immutable, so the cached instance is returned directly, unlike documents.
    return source;
  }

  /**
   * Removes one cached source and returns whether it existed.
   */
  public synchronized boolean invalidate(UiResourcePath path) {
    return sources.remove(Objects.requireNonNull(path, "path")) != null;
  }

  /**
   * Removes every cached source and returns how many were removed.
   */
  public synchronized int clear() {
    int removed = sources.size();
    sources.clear();
    return removed;
  }

  /**
   * Returns the number of cached sources.
   */
  public synchronized int size() {
    return sources.size();
  }
}
