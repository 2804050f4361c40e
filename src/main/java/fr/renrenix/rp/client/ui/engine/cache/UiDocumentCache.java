package fr.renrenix.rp.client.ui.engine.cache;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Parsed web-document cache with explicit invalidation. */
public final class UiDocumentCache {
  /** Loads and parses one cacheable document resource. */
  @FunctionalInterface
  public interface Loader {
    /** Returns the parsed document for one validated HTML path. */
    UiDocument load(UiResourcePath path) throws IOException;
  }

  private final Loader loader;
  /**
   * Templates are never returned themselves; callers only receive copies.
   */
  private final Map<UiResourcePath, UiDocument> templates = new HashMap<>();

  /** Creates an empty document cache backed by one loader. */
  public UiDocumentCache(Loader loader) {
    this.loader = Objects.requireNonNull(loader, "loader");
  }

  /** Returns an independent copy of the cached document, loading it only on a miss. */
  public synchronized UiDocument get(UiResourcePath path) throws IOException {
    // The key is the path returned by require(HTML), so lookups, stores and the loader see the
    // same value.
    UiResourcePath safePath = Objects.requireNonNull(path, "path").require(UiResourcePath.Kind.HTML);
    UiDocument template = templates.get(safePath);
    if (template == null) {
      // A null result throws NullPointerException and an IOException propagates. Nothing is
      // stored, so the next call retries.
      UiDocument loaded =
          Objects.requireNonNull(loader.load(safePath), "The document loader returned null for "
              + safePath);
      // The stored template is a copy, so later changes to the loader's returned instance cannot
      // reach it.
      template = loaded.deepCopy();
      templates.put(safePath, template);
      UiLog.debug("Cached HTML template {}", safePath);
    }
    // A fresh copy is returned on hits too, so one caller's edits never reach the template or
    // other callers.
    return template.deepCopy();
  }

  /** Removes one cached document template and returns whether it existed. */
  public synchronized boolean invalidate(UiResourcePath path) {
    return templates.remove(Objects.requireNonNull(path, "path")) != null;
  }

  /** Removes all cached document templates and returns how many were removed. */
  public synchronized int clear() {
    int removed = templates.size();
    templates.clear();
    return removed;
  }

  /** Returns the number of cached document templates. */
  public synchronized int size() {
    return templates.size();
  }
}
