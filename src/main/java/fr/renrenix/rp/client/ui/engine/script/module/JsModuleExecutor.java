/*
 * Runs compiled modules by recursing through their import declarations. Each call first runs every
 * imported module, binds the requested exports into a local map, then charges the budget and hands
 * the program to the interpreter. The namespaces map and the running set live as long as the
 * executor, so repeated imports reuse one result and import cycles fail.
 */
package fr.renrenix.rp.client.ui.engine.script.module;

import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.ast.JsImportSpecifier;
import fr.renrenix.rp.client.ui.engine.script.ast.JsStatement;
import fr.renrenix.rp.client.ui.engine.script.interpreter.JsInterpreter;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Runs modules of a compiled graph, each at most once, dependencies before dependents.
 */
public final class JsModuleExecutor {
    private final JsCompilationBundle.ModuleGraph graph;
    private final JsInterpreter interpreter;
    private final ScriptBudget budget;
    /**
     * Holds namespaces of modules that finished running; a module whose run throws is never stored
     * here, so a later call runs it again.
     */
    private final Map<UiResourcePath, JsObject> namespaces = new HashMap<>();
    private final Set<UiResourcePath> running = new HashSet<>();

    public JsModuleExecutor(JsCompilationBundle.ModuleGraph graph, JsInterpreter interpreter, ScriptBudget budget) {
        this.graph = Objects.requireNonNull(graph, "graph");
        this.interpreter = Objects.requireNonNull(interpreter, "interpreter");
        this.budget = Objects.requireNonNull(budget, "budget");
    }

    /** Runs the module if it has not run yet and returns its namespace. */
    public JsObject execute(UiResourcePath path) {
        JsObject done = namespaces.get(path);
        if (done != null) return done;
        JsCompilationBundle.Module module = graph.modules().get(path);
        if (module == null) throw JsRuntimeFault.syntaxError("Module was not compiled: " + path);
        // If A imports B and B imports A, execute(A) adds A, execute(B) adds B, and the nested
        // execute(A) finds A still present, so the cycle is refused.
        if (!running.add(path)) throw JsRuntimeFault.syntaxError("Circular module import: " + path);
        try {
            Map<String, JsValue> imports = new HashMap<>();
            for (JsStatement statement : module.program().statements()) {
                if (!(statement instanceof JsStatement.ImportDeclaration declaration)) continue;
                UiResourcePath target = module.imports().get(declaration.source());
                if (target == null) throw JsRuntimeFault.syntaxError("Unresolved module: " + declaration.source());
                // Dependencies run depth first, in the order their import declarations appear; an
                // import with no specifiers still runs its target.
                JsObject namespace = execute(target);
                for (JsImportSpecifier specifier : declaration.specifiers()) {
                    if (specifier.namespace()) {
                        imports.put(specifier.local(), namespace);
                    } else if (namespace.hasOwn(specifier.imported())) {
                        imports.put(specifier.local(), namespace.get(specifier.imported()));
                    } else {
                        throw JsRuntimeFault.syntaxError("Module " + target + " does not export " + specifier.imported());
                    }
                }
            }
            // This is charged only when a module is about to run, after its dependencies, so
            // cached namespace hits cost nothing.
            budget.reserve(ScriptBudget.Resource.MODULE, 1);
            JsObject namespace = interpreter.executeModule(module.program(), imports, interpreter.heap().object());
            namespaces.put(path, namespace);
            return namespace;
        } finally {
            // The path is cleared on success and on failure alike, so a fault does not leave it
            // marked as running.
            running.remove(path);
        }
    }
}
