/*
 * Holds JavaScript variable bindings in a chain of scopes, each pointing to its parent, with
 * function scopes marking where var declarations land. declare places a name, initialize or
 * declareInitialized gives it its first value, and get and assign then look the name up from the
 * innermost scope outward, so inner bindings shadow outer ones. let, const, parameter and function
 * bindings stay uninitialized until initialize runs, and reading or assigning them before then
 * raises a ReferenceError.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class JsScope {

    private final JsScope parent;
    private final boolean functionBoundary;
    private final Map<String, Binding> bindings = new LinkedHashMap<>();

    public JsScope(JsScope parent, boolean functionBoundary) {
        this.parent = parent;
        // A scope with no parent is always a function boundary, which is what stops the
        // nearestFunctionScope walk at the root.
        this.functionBoundary = functionBoundary || parent == null;
    }

    public static JsScope global() {
        return new JsScope(null, true);
    }

    public JsScope childBlock() {
        return new JsScope(this, false);
    }

    public JsScope childFunction() {
        return new JsScope(this, true);
    }

    public void declare(String name, BindingKind kind) {
        BindingKind safeKind = Objects.requireNonNull(kind, "kind");
        // A var skips enclosing blocks and lands in the nearest function scope; every other kind
        // stays in this scope.
        JsScope owner = safeKind == BindingKind.VAR ? nearestFunctionScope() : this;
        String safeName = requireName(name);
        Binding existing = owner.bindings.get(safeName);
        if (existing != null) {
            // Redeclaring a var over a var, parameter or function keeps the existing binding and
            // its value. Any other clash, such as let after var, is a SyntaxError.
            if (safeKind == BindingKind.VAR && (existing.kind == BindingKind.VAR
                    || existing.kind == BindingKind.PARAMETER || existing.kind == BindingKind.FUNCTION)) return;
            throw JsRuntimeFault.syntaxError("Identifier has already been declared: " + safeName);
        }
        // Only var starts initialized, to undefined; all other kinds wait for initialize. Only
        // const is immutable.
        boolean initialized = safeKind == BindingKind.VAR;
        boolean mutable = safeKind != BindingKind.CONST;
        owner.bindings.put(safeName, new Binding(safeKind, mutable, initialized, JsUndefined.INSTANCE));
    }

    public void declareInitialized(String name, BindingKind kind, JsValue value) {
        declare(name, kind);
        // Recomputes the owner the same way declare did, so the lookup finds the binding that was
        // just declared or kept.
        JsScope owner = kind == BindingKind.VAR ? nearestFunctionScope() : this;
        Binding binding = owner.bindings.get(requireName(name));
        if (!binding.initialized) {
            initialize(name, value);
        } else {
            // A redeclared var, which declare left initialized, is overwritten here: var x = 1
            // followed by var x = 2 leaves 2.
            binding.value = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
        }
    }

    public void initialize(String name, JsValue value) {
        Resolved resolved = resolve(requireName(name));
        if (resolved == null)
            throw JsRuntimeFault.referenceError(name + " is not defined");
        // A second initialize of the same binding is rejected rather than overwriting it.
        if (resolved.binding.initialized)
            throw JsRuntimeFault.referenceError(name + " has already been initialized");
        resolved.binding.value = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
        resolved.binding.initialized = true;
    }

    public JsValue get(String name) {
        String safeName = requireName(name);
        Resolved resolved = resolve(safeName);
        if (resolved == null)
            throw JsRuntimeFault.referenceError(safeName + " is not defined");
        if (!resolved.binding.initialized)
            throw JsRuntimeFault.referenceError("Cannot access '" + safeName + "' before initialization");
        return resolved.binding.value;
    }

    public void assign(String name, JsValue value) {
        String safeName = requireName(name);
        Resolved resolved = resolve(safeName);
        if (resolved == null)
            throw JsRuntimeFault.referenceError(safeName + " is not defined");
        if (!resolved.binding.initialized)
            throw JsRuntimeFault.referenceError("Cannot access '" + safeName + "' before initialization");
        // Checked after initialization, so an uninitialized const reports a ReferenceError, not a
        // TypeError.
        if (!resolved.binding.mutable)
            throw JsRuntimeFault.typeError("Assignment to constant variable: " + safeName);
        resolved.binding.value = Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    }

    public boolean hasOwn(String name) {
        // Looks only at this scope, not at its parents.
        return bindings.containsKey(requireName(name));
    }

    /**
     * Collects the value of every initialized binding from this scope up to the global one,
     * innermost first and in declaration order within each scope; shadowed outer values are
     * included too.
     */
    public List<JsValue> reachableValues() {
        List<JsValue> values = new ArrayList<>();
        for (JsScope scope = this; scope != null; scope = scope.parent)
            for (Binding binding : scope.bindings.values())
                if (binding.initialized)
                    values.add(binding.value);
        return List.copyOf(values);
    }

    public JsScope parent() {
        return parent;
    }

    public boolean functionBoundary() {
        return functionBoundary;
    }

    private JsScope nearestFunctionScope() {
        JsScope scope = this;
        while (!scope.functionBoundary)
            scope = scope.parent;
        return scope;
    }

    private Resolved resolve(String name) {
        for (JsScope scope = this; scope != null; scope = scope.parent) {
            Binding binding = scope.bindings.get(name);
            if (binding != null)
                return new Resolved(scope, binding);
        }
        return null;
    }

    private static String requireName(String name) {
        String safeName = Objects.requireNonNull(name, "name");
        if (safeName.isBlank())
            throw new IllegalArgumentException("Binding name cannot be blank");
        return safeName;
    }

    public enum BindingKind {
        LET,
        CONST,
        VAR,
        PARAMETER,
        FUNCTION
    }

    private record Resolved(JsScope scope, Binding binding) {
    }

    private static final class Binding {
        private final BindingKind kind;
        private final boolean mutable;
        /**
         * After construction this changes only from false to true, in initialize.
         */
        private boolean initialized;
        private JsValue value;

        private Binding(BindingKind kind, boolean mutable, boolean initialized, JsValue value) {
            this.kind = kind;
            this.mutable = mutable;
            this.initialized = initialized;
            this.value = value;
        }
    }
}
