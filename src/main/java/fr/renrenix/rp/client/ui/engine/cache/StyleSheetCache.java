package fr.renrenix.rp.client.ui.engine.cache;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Parsed style-sheet cache with explicit invalidation. */
public final class StyleSheetCache {
  /** Loads and parses one cacheable style resource. */
  @FunctionalInterface
  public interface Loader {
    /** Returns the parsed style sheet for one validated style path. */
    StyleSheet load(UiResourcePath path) throws IOException;
  }

  /**
   * Every call to get, invalidate, clear and size is synchronized on this instance, so the map
   * needs no other guard.
   */
  private final Loader loader;
  private final Map<UiResourcePath, StyleSheet> styleSheets = new HashMap<>();

  /** Creates an empty style-sheet cache backed by one loader. */
  public StyleSheetCache(Loader loader) {
    this.loader = Objects.requireNonNull(loader, "loader");
  }

  /** Returns the cached style sheet, loading it only on a miss. */
  public synchronized StyleSheet get(UiResourcePath path) throws IOException {
    // The key is the path returned by require(CSS), so lookups, stores and the loader all see the
    // same value.
    UiResourcePath safePath = Objects.requireNonNull(path, "path").require(UiResourcePath.Kind.CSS);
    // The loader runs while the lock is held, so concurrent misses for one path load it only once,
    // and other calls wait meanwhile.
    StyleSheet styleSheet = styleSheets.get(safePath);
    if (styleSheet == null) {
      // A null result throws NullPointerException and an IOException propagates; in both cases
      // nothing is stored, so the next call loads again.
      styleSheet =
          Objects.requireNonNull(
              loader.load(safePath), "The style-sheet loader returned null for " + safePath);
      styleSheets.put(safePath, styleSheet);
      UiLog.debug("Cached CSS style sheet {}", safePath);
    }
    return styleSheet;
  }

  /** Removes one cached style sheet and returns whether it existed. */
  public synchronized boolean invalidate(UiResourcePath path) {
    return styleSheets.remove(Objects.requireNonNull(path, "path")) != null;
  }

  /** Removes all cached style sheets and returns how many were removed. */
  public synchronized int clear() {
    int removed = styleSheets.size();
    styleSheets.clear();
    return removed;
  }

  /** Returns the number of cached style sheets. */
  public synchronized int size() {
    return styleSheets.size();
  }
}
