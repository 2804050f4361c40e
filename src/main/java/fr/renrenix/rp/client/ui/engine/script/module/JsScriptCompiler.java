/*
 * Builds a compilation bundle from a document. The loader supplies the initial scripts, and each
 * one is parsed by the route its mode and origin select. Module scripts that parse without errors
 * and have a resource path seed a depth-first walk that loads, parses and records every reachable
 * import. Parse and module errors go into one list beside the loader's own diagnostics, and each
 * module records the paths its import sources resolved to.
 */
package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.cache.UiCacheManager;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.ast.JsStatement;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParseResult;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParser;
import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.source.JsSource;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parses the initial scripts of a document and walks the static imports of its module scripts.
 * Nothing is executed here.
 */
public final class JsScriptCompiler {
    /**
     * Consulted only for classic scripts that come from a resource path.
     */
    private final UiCacheManager caches;
    /**
     * Supplies the initial scripts, module path resolution, module source loading and the source
     * limits.
     */
    private final JsScriptLoader loader;

    public JsScriptCompiler(UiCacheManager caches, JsScriptLoader loader) {
        this.caches = Objects.requireNonNull(caches, "caches");
        this.loader = Objects.requireNonNull(loader, "loader");
    }

    public JsCompilationBundle compile(UiDocument document, UiResourcePath documentPath) {
        JsScriptBundle bundle = loader.load(document, documentPath);
        List<JsCompiledScriptUnit> scripts = new ArrayList<>();
        List<JsDiagnostic> diagnostics = new ArrayList<>();
        Map<UiResourcePath, JsCompilationBundle.Module> modules = new LinkedHashMap<>();
        // Every unit is kept, even one whose parse failed; its error diagnostics are what make the
        // bundle not executable.
        for (JsScriptUnit unit : bundle.scripts()) {
            JsParseResult parsed;
            if (unit.mode() == JsScriptUnit.Mode.MODULE) {
                parsed = JsParser.parseModule(unit.source());
            } else if (unit.resourcePath().isPresent()) {
                parsed = caches.compiledScript(unit.resourcePath().orElseThrow(), unit.source());
            } else {
                parsed = JsParser.parse(unit.source());
            }
            diagnostics.addAll(parsed.diagnostics());
            scripts.add(new JsCompiledScriptUnit(unit, parsed.program()));
            // Only a module script that parsed without errors can seed the graph; classic scripts
            // never do.
            if (unit.mode() != JsScriptUnit.Mode.MODULE || !parsed.executable()) continue;
            if (unit.resourcePath().isPresent()) {
                addModule(unit.resourcePath().orElseThrow(), parsed, 1, modules, diagnostics);
            } else {
                // An inline module has no path to resolve imports against.
                for (JsStatement.ImportDeclaration declaration : imports(parsed)) {
                    diagnostics.add(error("JSMOD001", "Inline module scripts cannot import modules", declaration.span()));
                }
            }
        }
        // Loader diagnostics and parse or module diagnostics stay in separate lists, matching the
        // two checks in executable().
        return new JsCompilationBundle(scripts, new JsCompilationBundle.ModuleGraph(modules), bundle.diagnostics(), diagnostics);
    }

    /**
     * Adds a parsed module, then loads each import it names, depth first. A module already in the
     * graph is not loaded again, so cycles end here and are refused by the executor.
     */
    private void addModule(UiResourcePath path, JsParseResult parsed, int depth,
                           Map<UiResourcePath, JsCompilationBundle.Module> modules, List<JsDiagnostic> diagnostics) {
        Map<String, UiResourcePath> resolved = new HashMap<>();
        List<JsStatement.ImportDeclaration> declarations = imports(parsed);
        // A placeholder with no imports goes in first, so a nested call that reaches this path
        // finds it in the graph and stops. The final put replaces it but keeps its first position
        // in insertion order.
        modules.put(path, new JsCompilationBundle.Module(path, parsed.program(), Map.of()));
        for (JsStatement.ImportDeclaration declaration : declarations) {
            UiResourcePath target;
            try {
                target = loader.resolveModule(path, declaration.source());
            } catch (IllegalArgumentException exception) {
                diagnostics.add(error("JSMOD002", "Unresolvable module '" + declaration.source() + "'", declaration.span()));
                continue;
            }
            // The mapping is recorded before the checks below, so an import of an already known
            // module still gets its entry.
            resolved.put(declaration.source(), target);
            if (modules.containsKey(target)) continue;
            // Initial modules start at depth 1. With a limit of 3, a module at depth 3 may not
            // load new modules, so each of its unseen imports gets JSMOD003.
            if (depth >= loader.limits().source().maxModuleDepth()) {
                diagnostics.add(error("JSMOD003", "Module imports exceed the depth limit", declaration.span()));
                continue;
            }
            // The count includes placeholders of modules still being walked. With a limit of 2, a
            // root and one loaded import leave no room for a third distinct module.
            if (modules.size() >= loader.limits().source().maxModules()) {
                diagnostics.add(error("JSMOD004", "Module graph exceeds the module limit", declaration.span()));
                continue;
            }
            JsSource source;
            try {
                source = loader.loadModule(path, declaration.source());
            } catch (IOException | IllegalArgumentException exception) {
                diagnostics.add(error("JSMOD005", "Unable to load module '" + declaration.source() + "'", declaration.span()));
                continue;
            }
            JsParseResult imported = JsParser.parseModule(source);
            diagnostics.addAll(imported.diagnostics());
            // A module with parse errors stays out of the graph; its diagnostics already make the
            // bundle non-executable.
            if (imported.executable()) addModule(target, imported, depth + 1, modules, diagnostics);
        }
        modules.put(path, new JsCompilationBundle.Module(path, parsed.program(), resolved));
    }

    /**
     * Collects import declarations from the program's statement list in source order.
     */
    private static List<JsStatement.ImportDeclaration> imports(JsParseResult parsed) {
        List<JsStatement.ImportDeclaration> result = new ArrayList<>();
        for (JsStatement statement : parsed.program().statements()) {
            if (statement instanceof JsStatement.ImportDeclaration declaration) result.add(declaration);
        }
        return result;
    }

    /**
     * Every module diagnostic built here has ERROR severity, so any of them makes executable()
     * false.
     */
    private static JsDiagnostic error(String code, String message, JsSourceSpan span) {
        return new JsDiagnostic(JsDiagnostic.Severity.ERROR, code, message, span);
    }
}
