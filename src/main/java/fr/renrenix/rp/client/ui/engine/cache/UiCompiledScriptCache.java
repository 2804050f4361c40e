package fr.renrenix.rp.client.ui.engine.cache;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParseResult;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParser;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** Caches parsed JavaScript by resource path and full source text. */
public final class UiCompiledScriptCache {
  /**
   * Holds one entry per path. A new source text replaces the previous AST for that path.
   */
  private final Map<UiResourcePath, Entry> programs = new HashMap<>();

  /** Parses the source on miss and reuses the AST only while the resource text is identical. */
  public synchronized JsParseResult get(UiResourcePath path, JsSource source) {
    UiResourcePath safePath = Objects.requireNonNull(path, "path").require(UiResourcePath.Kind.JS);
    JsSource safeSource = Objects.requireNonNull(source, "source");
    Entry cached = programs.get(safePath);
    // The whole text is compared. Any change re-parses, and equal text from a different JsSource
    // object reuses the AST.
    if (cached != null && cached.sourceText().equals(safeSource.text())) {
      return cached.result();
    }
    // Parsing runs under the lock. Every miss, including a text change, overwrites the entry for
    // this path.
    JsParseResult result = JsParser.parse(safeSource);
    programs.put(safePath, new Entry(safeSource.text(), result));
    UiLog.debug("Cached JavaScript AST {}", safePath);
    return result;
  }

  /** Removes one cached AST and returns whether it existed. */
  public synchronized boolean invalidate(UiResourcePath path) {
    return programs.remove(Objects.requireNonNull(path, "path")) != null;
  }

  /** Removes all cached ASTs and returns how many were removed. */
  public synchronized int clear() {
    int removed = programs.size();
    programs.clear();
    return removed;
  }

  /** Returns the number of cached parsed scripts. */
  public synchronized int size() {
    return programs.size();
  }

  /**
   * Keeps the exact text the AST was parsed from, for the comparison in get.
   */
  private record Entry(String sourceText, JsParseResult result) {
    private Entry {
      Objects.requireNonNull(sourceText, "sourceText");
      Objects.requireNonNull(result, "result");
    }
  }
}
