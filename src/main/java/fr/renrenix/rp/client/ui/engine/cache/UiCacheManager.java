package fr.renrenix.rp.client.ui.engine.cache;

import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.resource.UiResourceLoader;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParseResult;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;

import java.io.IOException;
import java.util.Objects;

/** Owns every engine-level cache and tracks an invalidation revision. */
public final class UiCacheManager {
  private final UiDocumentCache documents;
  private final StyleSheetCache styleSheets;
  private final UiScriptSourceCache scriptSources;
  private final UiCompiledScriptCache compiledScripts;
  /**
   * Counts invalidation requests. Both invalidate and invalidateAll increment it even when nothing
   * was cached.
   */
  private long revision;

  /** Convenience constructor binding all source caches directly to one resource loader. */
  public UiCacheManager(UiResourceLoader resources) {
    // Checking here gives a null argument a named failure before the three method references are
    // bound to it. The parsed-script cache comes from the three-argument constructor.
    this(
        new UiDocumentCache(Objects.requireNonNull(resources, "resources")::loadDocument),
        new StyleSheetCache(resources::loadStyleSheet),
        new UiScriptSourceCache(resources::loadScriptSource));
  }

  /** Creates the cache root from DOM and style-sheet caches plus a script-source cache without a loader. */
  public UiCacheManager(UiDocumentCache documents, StyleSheetCache styleSheets) {
    // A manager built this way fails every scriptSource call with IOException. compiledScript
    // still works because the caller supplies the source.
    this(
        documents,
        styleSheets,
        new UiScriptSourceCache(path -> {
          throw new IOException("No JavaScript source loader was configured");
        }),
        new UiCompiledScriptCache());
  }

  /** Creates the cache root from DOM, style-sheet, and inert JavaScript source caches. */
  public UiCacheManager(
      UiDocumentCache documents,
      StyleSheetCache styleSheets,
      UiScriptSourceCache scriptSources) {
    this(documents, styleSheets, scriptSources, new UiCompiledScriptCache());
  }

  /** Creates the cache root with explicit script-source and parsed-script caches. */
  public UiCacheManager(
      UiDocumentCache documents,
      StyleSheetCache styleSheets,
      UiScriptSourceCache scriptSources,
      UiCompiledScriptCache compiledScripts) {
    this.documents = Objects.requireNonNull(documents, "documents");
    this.styleSheets = Objects.requireNonNull(styleSheets, "styleSheets");
    this.scriptSources = Objects.requireNonNull(scriptSources, "scriptSources");
    this.compiledScripts = Objects.requireNonNull(compiledScripts, "compiledScripts");
  }

  /** Returns a copy of the cached HTML document. */
  public UiDocument document(UiResourcePath path) throws IOException {
    // These accessors take no manager lock. Each child cache locks itself, so a load may run
    // between the steps of an invalidate.
    return documents.get(path);
  }

  /** Returns the cached style sheet. */
  public StyleSheet styleSheet(UiResourcePath path) throws IOException {
    return styleSheets.get(path);
  }

  /** Returns the cached inert JavaScript program source. */
  public String scriptSource(UiResourcePath path) throws IOException {
    return scriptSources.get(path);
  }

  /** Returns the AST for the exact source snapshot, retaining it when unchanged. */
  public JsParseResult compiledScript(UiResourcePath path, JsSource source) {
    return compiledScripts.get(path, source);
  }

  /** Invalidates one source path in all caches. */
  public synchronized void invalidate(UiResourcePath path) {
    // The child invalidate methods do not call require, so one path is removed from all four
    // caches whatever its kind.
    UiResourcePath safePath = Objects.requireNonNull(path, "path");
    boolean documentRemoved = documents.invalidate(safePath);
    boolean styleRemoved = styleSheets.invalidate(safePath);
    boolean scriptRemoved = scriptSources.invalidate(safePath);
    boolean compiledScriptRemoved = compiledScripts.invalidate(safePath);
    // The increment happens under the same lock as revision(), so readers see the new value only
    // after all four removals.
    revision++;
    UiLog.debug(
        "Invalidated {} (HTML cached: {}, CSS cached: {}, JS source cached: {}, JS AST cached: {}, revision: {})",
        safePath,
        documentRemoved,
        styleRemoved,
        scriptRemoved,
        compiledScriptRemoved,
        revision);
  }

  /** Clears every cache and increments the revision. */
  public synchronized void invalidateAll() {
    // Each clear takes its own cache's lock. An entry loaded into an already cleared cache during
    // this call stays cached.
    int documentCount = documents.clear();
    int styleCount = styleSheets.clear();
    int scriptCount = scriptSources.clear();
    int compiledScriptCount = compiledScripts.clear();
    revision++;
    UiLog.info(
        "Invalidated all caches ({} HTML, {} CSS, {} JS sources, {} JS ASTs, revision: {})",
        documentCount,
        styleCount,
        scriptCount,
        compiledScriptCount,
        revision);
  }

  /** Returns a monotonically increasing invalidation revision. */
  public synchronized long revision() {
    // Only invalidate and invalidateAll change this, always by one, under the manager lock.
    return revision;
  }

  /** Returns the number of cached HTML documents. */
  public int documentCount() {
    return documents.size();
  }

  /** Returns the number of cached style sheets. */
  public int styleSheetCount() {
    return styleSheets.size();
  }

  /** Returns the number of cached JavaScript sources. */
  public int scriptSourceCount() {
    return scriptSources.size();
  }

  /** Returns the number of cached JavaScript ASTs. */
  public int compiledScriptCount() {
    return compiledScripts.size();
  }
}
