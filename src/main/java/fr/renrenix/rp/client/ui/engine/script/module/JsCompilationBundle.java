package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.ast.JsProgram;
import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Parsed initial scripts plus every module reachable from them. Nothing runs unless both
 * diagnostic lists are free of errors.
 */
public record JsCompilationBundle(
        List<JsCompiledScriptUnit> scripts,
        ModuleGraph moduleGraph,
        List<ScriptLoadDiagnostic> loadDiagnostics,
        List<JsDiagnostic> compileDiagnostics
) {
    public JsCompilationBundle {
        scripts = List.copyOf(Objects.requireNonNullElse(scripts, List.of()));
        moduleGraph = Objects.requireNonNullElse(moduleGraph, new ModuleGraph(Map.of()));
        loadDiagnostics = List.copyOf(Objects.requireNonNullElse(loadDiagnostics, List.of()));
        compileDiagnostics = List.copyOf(Objects.requireNonNullElse(compileDiagnostics, List.of()));
    }

    public boolean executable() {
        return loadDiagnostics.stream().noneMatch(value -> value.severity() == ScriptLoadDiagnostic.Severity.ERROR)
                && compileDiagnostics.stream().noneMatch(value -> value.severity() == JsDiagnostic.Severity.ERROR);
    }

    /** Module programs by path, in discovery order. */
    public record ModuleGraph(Map<UiResourcePath, Module> modules) {
        public ModuleGraph {
            modules = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNullElse(modules, Map.of())));
        }
    }

    /** One module program; imports maps each import source text to the module it resolved to. */
    public record Module(UiResourcePath path, JsProgram program, Map<String, UiResourcePath> imports) {
        public Module {
            path = Objects.requireNonNull(path, "path");
            program = Objects.requireNonNull(program, "program");
            imports = Map.copyOf(Objects.requireNonNullElse(imports, Map.of()));
        }
    }
}
