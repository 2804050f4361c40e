/*
 * Runs parsed JavaScript by walking its syntax tree against a chain of JsScope objects rooted in
 * one global scope, and charges the shared ScriptBudget for every statement, expression node and
 * loop iteration. Return, throw, break and continue travel as cheap RuntimeException subclasses
 * that loop, function, try and entry-point code catch, and the host entry points turn any that
 * escape into JsRuntimeFault. Before a statement list runs, let/const names are declared, function
 * declarations are bound to ready function objects and var names are hoisted. Array and string
 * receivers get built-in methods built on each property read, and async functions run their body
 * one top-level statement at a time, suspending at a direct await and resuming through callbacks
 * on the promise runtime. All public methods except close and the execute overloads that delegate
 * call requireOpen first and fail once the interpreter is closed.
 */
package fr.renrenix.rp.client.ui.engine.script.interpreter;

import fr.renrenix.rp.client.ui.engine.script.ast.JsCatchClause;
import fr.renrenix.rp.client.ui.engine.script.ast.JsExportSpecifier;
import fr.renrenix.rp.client.ui.engine.script.ast.JsExpression;
import fr.renrenix.rp.client.ui.engine.script.ast.JsFunctionParameter;
import fr.renrenix.rp.client.ui.engine.script.ast.JsObjectProperty;
import fr.renrenix.rp.client.ui.engine.script.ast.JsProgram;
import fr.renrenix.rp.client.ui.engine.script.ast.JsStatement;
import fr.renrenix.rp.client.ui.engine.script.ast.JsVariableDeclarator;
import fr.renrenix.rp.client.ui.engine.script.eventloop.UiEventLoop;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParseResult;
import fr.renrenix.rp.client.ui.engine.script.parser.JsParser;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsArray;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsPromise;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsPromiseRuntime;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsScope;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsStandardLibrary;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsString;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * JavaScript interpreter for the supported screen subset, evaluating on a
 * budgeted heap.
 */
public final class JsInterpreter implements AutoCloseable {
    /**
     * Shared with the heap built in the constructor; it meters statements, expressions and loop
     * iterations through charge(1), and it also tracks call depth and pushed value slots around
     * every invocation and construction.
     */
    private final ScriptBudget budget;
    private final JsHeap heap;
    /**
     * Root of every scope chain: primitives, error constructors, standard-library values, Promise
     * and host globals all live here as CONST bindings, and module scopes and top-level program
     * code chain to or run in it.
     */
    private final JsScope globals = JsScope.global();
    /**
     * Names of the user functions now on the Java call stack, pushed by UserFunction.call,
     * AsyncUserFunction.call and AsyncExecution.resume; push adds at the head, so recordFault
     * copies frames with the innermost first.
     */
    private final ArrayDeque<String> functionStack = new ArrayDeque<>();
    /**
     * Holds the first fault recorded since it was last cleared; recordFault never overwrites it,
     * the entry points reset it to null on entry and on success, and executeTry resets it when a
     * catch clause handles the fault.
     */
    private JsRuntimeTrace lastFaultTrace;
    /**
     * Current nesting of evaluate calls; it is raised on entry and lowered in a finally block, so
     * it returns to its earlier value even when a fault unwinds through several levels.
     */
    private int evaluationDepth;
    private boolean closed;
    /**
     * Stays null until installPromiseRuntime runs; async functions check it on every call and
     * fault while it is null.
     */
    private JsPromiseRuntime promises;

    /**
     * The heap is built from the same budget before installPrimitives runs, and the globals field
     * is already set by its initializer, so the error constructors and library values can be bound
     * during construction.
     */
    public JsInterpreter(ScriptBudget budget) {
        this.budget = Objects.requireNonNull(budget, "budget");
        // Heap allocations and interpreter work are charged against one shared budget object.
        this.heap = new JsHeap(budget);
        installPrimitives();
    }

    public JsHeap heap() {
        requireOpen();
        return heap;
    }

    public JsScope globalScope() {
        requireOpen();
        return globals;
    }

    /**
     * Binds a host value as a CONST global; a Java null becomes undefined, and what happens when
     * the name is already bound is decided by JsScope.declareInitialized.
     */
    public void defineGlobal(String name, JsValue value) {
        requireOpen();
        globals.declareInitialized(name, JsScope.BindingKind.CONST, safe(value));
    }

    public JsValue getGlobal(String name) {
        requireOpen();
        return globals.get(name);
    }

    /**
     * Source-mapped diagnostic from the most recent uncaught runtime fault.
     * Successful evaluation clears the trace.
     */
    public Optional<JsRuntimeTrace> lastFaultTrace() {
        requireOpen();
        return Optional.ofNullable(lastFaultTrace);
    }

    /**
     * Parses and then delegates, so a source with parse errors fails with a SyntaxError fault
     * before any statement runs.
     */
    public JsValue execute(String sourceName, String source) {
        return execute(JsParser.parse(sourceName, source));
    }

    public JsValue execute(JsParseResult result) {
        Objects.requireNonNull(result, "result");
        // Only a parse result marked executable is run; the fault carries no detail about which
        // parse errors were found.
        if (!result.executable()) {
            throw JsRuntimeFault.syntaxError("JavaScript source contains parse errors");
        }
        return execute(result.program());
    }

    public JsValue execute(JsProgram program) {
        requireOpen();
        Objects.requireNonNull(program, "program");
        // A turn is opened only when the budget has no active turn; when this runs inside an
        // already open turn, owned is null and the outer opener stays responsible for closing it.
        ScriptBudget.TurnScope owned = openTurnIfNeeded(ScriptBudget.TurnKind.STARTUP);
        // Cleared so that a trace left by an earlier run is not reported for this one.
        lastFaultTrace = null;
        try {
            // Hoisting happens in the global scope itself, so top-level let, const, var and
            // function declarations become global bindings visible to later executions.
            prepareStatementList(globals, program.statements());
            executeStatementList(globals, JsUndefined.INSTANCE, program.statements());
            // A run that finishes normally leaves no trace, even if a fault was recorded and then
            // handled by a try/catch along the way.
            lastFaultTrace = null;
            // The program's completion value is not kept; the caller always gets undefined on
            // success.
            return JsUndefined.INSTANCE;
        } catch (ThrowCompletion completion) {
            // Fallback trace at the program span; when a throw statement already recorded its own
            // span and message, recordFault keeps that earlier entry and this call has no effect.
            recordFault(JsRuntimeFault.error("Uncaught JavaScript value"), program.span());
            // The guest value is reported only by its string form, so a thrown object is not
            // handed back to the host.
            throw JsRuntimeFault.error("Uncaught: " + JsValues.toJavaString(completion.value));
        } catch (ReturnCompletion completion) {
            // Return, break and continue that reach the top level without a function or loop to
            // catch them are reported as SyntaxError faults.
            throw JsRuntimeFault.syntaxError("Illegal return statement");
        } catch (BreakCompletion completion) {
            throw JsRuntimeFault.syntaxError("Illegal break statement");
        } catch (ContinueCompletion completion) {
            throw JsRuntimeFault.syntaxError("Illegal continue statement");
        } finally {
            // Only a turn opened by this call is closed here, whether the run succeeded or failed.
            if (owned != null) {
                owned.close();
            }
        }
    }

    /**
     * Evaluates a parsed screen module in a lexical scope chained to the global
     * scope, with only exported bindings materialized in the returned namespace.
     */
    public JsObject executeModule(JsProgram program, Map<String, JsValue> imports, JsObject namespace) {
        requireOpen();
        Objects.requireNonNull(program, "program");
        // A null imports map is treated as empty; Map.copyOf takes a snapshot and rejects null
        // keys or values with a NullPointerException.
        Map<String, JsValue> safeImports = Map.copyOf(Objects.requireNonNullElse(imports, Map.of()));
        JsObject safeNamespace = Objects.requireNonNull(namespace, "namespace");
        ScriptBudget.TurnScope owned = openTurnIfNeeded(ScriptBudget.TurnKind.STARTUP);
        lastFaultTrace = null;
        // Module bindings live in their own scope whose parent is the global scope, so module code
        // reads globals but its declarations do not become globals.
        JsScope moduleScope = new JsScope(globals, true);
        try {
            // Imports are bound as CONST before any module statement runs, so module code can read
            // them but not reassign them.
            for (Map.Entry<String, JsValue> entry : safeImports.entrySet()) {
                moduleScope.declareInitialized(entry.getKey(), JsScope.BindingKind.CONST, entry.getValue());
            }
            List<JsStatement> executable = new ArrayList<>();
            // Builds the list of statements to run: imports are dropped because their bindings
            // came from the imports map, an export with a declaration contributes only that
            // declaration, and an export list alone contributes nothing.
            for (JsStatement statement : program.statements()) {
                if (statement instanceof JsStatement.ImportDeclaration) {
                    continue;
                }
                if (statement instanceof JsStatement.ExportDeclaration exported) {
                    if (exported.declaration() != null) {
                        executable.add(exported.declaration());
                    }
                    continue;
                }
                executable.add(statement);
            }
            // Hoisting runs over the filtered list, so exported function declarations are callable
            // from the first statement on, like any other declaration.
            prepareStatementList(moduleScope, executable);
            executeStatementList(moduleScope, JsUndefined.INSTANCE, executable);
            // Exports are read only after the whole module has run, so each export takes the
            // binding's final value; for example let n = 1 exported and later set to 2 exports 2.
            for (JsStatement statement : program.statements()) {
                if (statement instanceof JsStatement.ExportDeclaration exported) {
                    if (exported.declaration() instanceof JsStatement.VariableDeclaration declaration) {
                        for (JsVariableDeclarator declarator : declaration.declarations()) {
                            // Each declarator of an exported variable declaration becomes its own
                            // export under the same name.
                            defineModuleExport(safeNamespace, declarator.name(), moduleScope.get(declarator.name()));
                        }
                    } else if (exported.declaration() instanceof JsStatement.FunctionDeclaration functionDeclaration) {
                        defineModuleExport(safeNamespace, functionDeclaration.name(), moduleScope.get(functionDeclaration.name()));
                    } else if (exported.declaration() instanceof JsStatement.AsyncFunctionDeclaration asyncFunctionDeclaration) {
                        defineModuleExport(safeNamespace, asyncFunctionDeclaration.name(), moduleScope.get(asyncFunctionDeclaration.name()));
                    } else {
                        // An export list maps each local binding to its exported name, so export {
                        // a as b } defines b from the module's a.
                        for (JsExportSpecifier specifier : exported.specifiers()) {
                            defineModuleExport(safeNamespace, specifier.exported(), moduleScope.get(specifier.local()));
                        }
                    }
                }
            }
            // The same object the caller passed in is returned, now holding the exports.
            return safeNamespace;
        } catch (ThrowCompletion completion) {
            // Unlike execute, no fallback trace is recorded here; a trace exists only if a throw
            // statement or an evaluated expression recorded one on the way out.
            throw JsRuntimeFault.error("Uncaught: " + JsValues.toJavaString(completion.value));
        } catch (ReturnCompletion completion) {
            throw JsRuntimeFault.syntaxError("Illegal return statement in module");
        } catch (BreakCompletion completion) {
            throw JsRuntimeFault.syntaxError("Illegal break statement");
        } catch (ContinueCompletion completion) {
            throw JsRuntimeFault.syntaxError("Illegal continue statement");
        } finally {
            if (owned != null) {
                owned.close();
            }
        }
    }

    private static void defineModuleExport(JsObject namespace, String name, JsValue value) {
        // Any existing own property with the name counts as a duplicate, including one the
        // namespace had before this call.
        if (namespace.hasOwn(name)) {
            throw JsRuntimeFault.syntaxError("Duplicate module export: " + name);
        }
        namespace.defineProperty(name, new JsProperty(safe(value), false, true, false));
    }

    /** Invokes a guest function in a callback turn. */
    public JsValue call(JsValue callable, JsValue thisValue, List<JsValue> arguments) {
        requireOpen();
        // Runs as a CALLBACK turn when no turn is open, otherwise inside the caller's turn.
        ScriptBudget.TurnScope owned = openTurnIfNeeded(ScriptBudget.TurnKind.CALLBACK);
        lastFaultTrace = null;
        try {
            // A null this becomes undefined, a null or empty argument list becomes an empty list,
            // and null elements become undefined.
            JsValue result = invoke(callable, safe(thisValue), safeArguments(arguments));
            lastFaultTrace = null;
            return result;
        } catch (ThrowCompletion completion) {
            // Only guest throws are converted here; a JsRuntimeFault raised during the call passes
            // through unchanged with whatever trace it recorded.
            throw JsRuntimeFault.error("Uncaught: " + JsValues.toJavaString(completion.value));
        } finally {
            if (owned != null) {
                owned.close();
            }
        }
    }

    /** Invokes a guest function and reports the outcome as a fulfilled or rejected invocation. */
    public JsPromiseRuntime.Invocation callForPromise(JsValue callable, JsValue thisValue, List<JsValue> arguments) {
        requireOpen();
        ScriptBudget.TurnScope owned = openTurnIfNeeded(ScriptBudget.TurnKind.CALLBACK);
        lastFaultTrace = null;
        try {
            // Same invocation path as call, but both failure kinds are turned into a rejected
            // result instead of reaching the caller.
            JsValue result = invoke(callable, safe(thisValue), safeArguments(arguments));
            lastFaultTrace = null;
            return JsPromiseRuntime.Invocation.fulfilled(result);
        } catch (ThrowCompletion completion) {
            return JsPromiseRuntime.Invocation.rejected(completion.value);
        } catch (JsRuntimeFault fault) {
            // A runtime fault is rejected with a plain error object carrying the fault kind's
            // display name and its message.
            return JsPromiseRuntime.Invocation.rejected(faultValue(fault));
        } finally {
            if (owned != null) {
                owned.close();
            }
        }
    }

    /** Enables Promise and async functions for one live screen interpreter. */
    public JsPromiseRuntime installPromiseRuntime(UiEventLoop eventLoop) {
        requireOpen();
        // Installing twice returns the first runtime and ignores the new event loop argument.
        if (promises != null) {
            return promises;
        }
        // The runtime receives callForPromise as its way of running guest callbacks, so promise
        // reactions run under the interpreter's budget and report failures as rejections.
        promises = new JsPromiseRuntime(heap, Objects.requireNonNull(eventLoop, "eventLoop"), this::callForPromise);
        // Promise becomes a CONST global only now, so code run before installation sees no Promise
        // binding.
        globals.declareInitialized("Promise", JsScope.BindingKind.CONST, promises.constructor());
        return promises;
    }

    public Optional<JsPromiseRuntime> promiseRuntime() {
        requireOpen();
        return Optional.ofNullable(promises);
    }

    @Override
    public void close() {
        // Repeat calls do nothing; the first call closes the heap and flips closed so later public
        // accessors throw IllegalStateException.
        if (closed) {
            return;
        }
        heap.close();
        closed = true;
    }

    /**
     * Installs undefined, NaN and Infinity, then five error constructors, then every value from
     * the standard library, all as CONST globals in that order.
     */
    private void installPrimitives() {
        globals.declareInitialized("undefined", JsScope.BindingKind.CONST, JsUndefined.INSTANCE);
        globals.declareInitialized("NaN", JsScope.BindingKind.CONST, JsNumber.NAN);
        globals.declareInitialized("Infinity", JsScope.BindingKind.CONST, JsNumber.POSITIVE_INFINITY);
        installErrorConstructor("Error");
        installErrorConstructor("TypeError");
        installErrorConstructor("ReferenceError");
        installErrorConstructor("RangeError");
        installErrorConstructor("SyntaxError");
        new JsStandardLibrary(heap).globals().forEach(
                (name, value) -> globals.declareInitialized(name, JsScope.BindingKind.CONST, value));
    }

    /**
     * Each error constructor is a native function that ignores its receiver and returns a fresh
     * plain object; for example calling TypeError('bad') yields an object with name TypeError and
     * message bad, and calling it with no argument gives an empty message.
     */
    private void installErrorConstructor(String name) {
        globals.declareInitialized(name, JsScope.BindingKind.CONST, heap.nativeFunction(name, 1,
                (ignored, arguments) -> errorObject(name, arguments.isEmpty() ? "" : JsValues.toJavaString(arguments.get(0)))));
    }

    /**
     * Error values are plain objects with only name and message properties; no prototype link is
     * set up here.
     */
    private JsObject errorObject(String name, String message) {
        JsObject error = heap.object();
        error.set("name", heap.string(name));
        error.set("message", heap.string(message));
        return error;
    }

    /**
     * Returns the turn this call opened, or null when a turn was already active so that the caller
     * does not close someone else's turn.
     */
    private ScriptBudget.TurnScope openTurnIfNeeded(ScriptBudget.TurnKind kind) {
        return budget.snapshot().activeTurn() == null ? budget.openTurn(kind) : null;
    }

    /**
     * Statements run in order; any completion or fault thrown by one statement leaves the rest of
     * the list unexecuted.
     */
    private void executeStatementList(JsScope scope, JsValue thisValue, List<JsStatement> statements) {
        for (JsStatement statement : statements) {
            executeStatement(scope, thisValue, statement);
        }
    }

    /**
     * Dispatches on the statement's runtime type; the charge comes first, so even an empty
     * statement costs one unit.
     */
    private void executeStatement(JsScope scope, JsValue thisValue, JsStatement statement) {
        budget.charge(1);
        if (statement instanceof JsStatement.Empty) {
            return;
        }
        if (statement instanceof JsStatement.Expression expression) {
            evaluate(scope, thisValue, expression.expression());
            return;
        }
        if (statement instanceof JsStatement.Block block) {
            executeBlock(scope, thisValue, block);
            return;
        }
        if (statement instanceof JsStatement.VariableDeclaration declaration) {
            executeVariableDeclaration(scope, thisValue, declaration);
            return;
        }
        if (statement instanceof JsStatement.If branch) {
            // The chosen branch runs in the same scope; a branch that is a block still gets its
            // own child scope through executeBlock.
            if (JsValues.truthy(evaluate(scope, thisValue, branch.condition()))) {
                executeStatement(scope, thisValue, branch.whenTrue());
            } else if (branch.whenFalse() != null) {
                executeStatement(scope, thisValue, branch.whenFalse());
            }
            return;
        }
        if (statement instanceof JsStatement.While loop) {
            executeWhile(scope, thisValue, loop);
            return;
        }
        if (statement instanceof JsStatement.DoWhile doWhileLoop) {
            executeDoWhile(scope, thisValue, doWhileLoop);
            return;
        }
        if (statement instanceof JsStatement.For forLoop) {
            executeFor(scope, thisValue, forLoop);
            return;
        }
        if (statement instanceof JsStatement.ForOf forOfLoop) {
            executeForOf(scope, thisValue, forOfLoop);
            return;
        }
        // Break and continue carry no target, so the nearest enclosing loop executor catches them;
        // shared instances are thrown because they hold no state.
        if (statement instanceof JsStatement.Break) {
            throw BreakCompletion.INSTANCE;
        }
        if (statement instanceof JsStatement.Continue) {
            throw ContinueCompletion.INSTANCE;
        }
        if (statement instanceof JsStatement.Return returned) {
            // The return value is evaluated before unwinding begins, so faults in it surface at
            // the return expression.
            throw new ReturnCompletion(returned.value() == null
                    ? JsUndefined.INSTANCE : evaluate(scope, thisValue, returned.value()));
        }
        if (statement instanceof JsStatement.Throw thrown) {
            JsValue value = evaluate(scope, thisValue, thrown.value());
            // The trace is recorded at the throw statement before unwinding; because recordFault
            // keeps the first entry, this span is what the entry points later report if nothing
            // catches the value.
            recordFault(JsRuntimeFault.error("Thrown: " + JsValues.toJavaString(value)), thrown.span());
            throw new ThrowCompletion(value);
        }
        if (statement instanceof JsStatement.FunctionDeclaration) {
            // Hoisted into scope before the statement list runs.
            return;
        }
        // Its binding was created by prepareStatementList together with the AsyncUserFunction, so
        // nothing remains to do when the statement is reached.
        if (statement instanceof JsStatement.AsyncFunctionDeclaration) {
            return;
        }
        if (statement instanceof JsStatement.ImportDeclaration || statement instanceof JsStatement.ExportDeclaration) {
            // Module statements are accepted only by executeModule, which strips them before
            // running the body.
            throw JsRuntimeFault.syntaxError("Module declaration outside module execution");
        }
        if (statement instanceof JsStatement.Try guarded) {
            executeTry(scope, thisValue, guarded);
            return;
        }
        throw JsRuntimeFault.syntaxError("Invalid JavaScript statement");
    }

    /**
     * A fresh child scope per block keeps let, const and nested function declarations from leaking
     * out; the block's own declarations are prepared before its first statement runs.
     */
    private void executeBlock(JsScope parent, JsValue thisValue, JsStatement.Block block) {
        JsScope scope = parent.childBlock();
        prepareStatementList(scope, block.statements());
        executeStatementList(scope, thisValue, block.statements());
    }

    /**
     * Used for catch bodies so the catch parameter and the body's declarations share a single
     * scope.
     */
    private void executeBlockInExistingScope(JsScope scope, JsValue thisValue, JsStatement.Block block) {
        prepareStatementList(scope, block.statements());
        executeStatementList(scope, thisValue, block.statements());
    }

    private void executeVariableDeclaration(
            JsScope scope,
            JsValue thisValue,
            JsStatement.VariableDeclaration declaration) {
        // let and const were predeclared earlier by prepareStatementList or by
        // predeclareVariableDeclaration, so only initialization remains; var may still need
        // declaring here.
        JsScope.BindingKind kind = bindingKind(declaration.kind());
        for (JsVariableDeclarator declarator : declaration.declarations()) {
            // A var not already present in this scope is declared on the spot; this covers var
            // declarations reached without a prior hoisting pass over this scope.
            if (kind == JsScope.BindingKind.VAR && !scope.hasOwn(declarator.name())) {
                scope.declare(declarator.name(), kind);
            }
            JsValue value = declarator.initializer() == null
                    ? JsUndefined.INSTANCE : evaluate(scope, thisValue, declarator.initializer());
            if (kind == JsScope.BindingKind.VAR) {
                // A var without an initializer keeps the current value, so var a = 5; var a;
                // leaves a at 5.
                if (declarator.initializer() != null) {
                    scope.assign(declarator.name(), value);
                }
            } else {
                // let and const always initialize, with undefined when there is no initializer, so
                // let x; reads as undefined afterwards.
                scope.initialize(declarator.name(), value);
            }
        }
    }

    /**
     * Each iteration is charged once on top of the charges for the condition and body, so even an
     * empty body cannot loop for free.
     */
    private void executeWhile(JsScope scope, JsValue thisValue, JsStatement.While loop) {
        for (;;) {
            budget.charge(1);
            if (!JsValues.truthy(evaluate(scope, thisValue, loop.condition()))) {
                return;
            }
            try {
                // The body runs in the loop's scope; a block body gets a new child scope each
                // iteration through executeBlock.
                executeStatement(scope, thisValue, loop.body());
            } catch (ContinueCompletion ignored) {
                // Continue the loop.
            } catch (BreakCompletion ignored) {
                return;
            }
        }
    }

    private void executeDoWhile(JsScope scope, JsValue thisValue, JsStatement.DoWhile loop) {
        // The body runs before the first condition check, so it executes at least once.
        do {
            budget.charge(1);
            try {
                executeStatement(scope, thisValue, loop.body());
            } catch (ContinueCompletion ignored) {
                // The condition is still evaluated after continue.
            } catch (BreakCompletion ignored) {
                return;
            }
        } while (JsValues.truthy(evaluate(scope, thisValue, loop.condition())));
    }

    private void executeFor(JsScope parent, JsValue thisValue, JsStatement.For loop) {
        // The initializer's bindings live in a child scope of the surrounding scope, so a let or
        // var declared in the header does not appear in the outer scope.
        JsScope initial = parent.childBlock();
        List<String> lexicalNames = List.of();
        if (loop.initializer() instanceof JsStatement.VariableDeclaration declaration) {
            // Declaration and initialization are split so the names exist before the initializer
            // expression runs; for var the executor then finds the name already present and just
            // assigns it.
            predeclareVariableDeclaration(initial, declaration);
            executeVariableDeclaration(initial, thisValue, declaration);
            if (declaration.kind() != JsStatement.VariableKind.VAR) {
                // Only let and const names are copied between iterations; var headers keep one
                // shared binding for the whole loop.
                lexicalNames = declaration.declarations().stream().map(JsVariableDeclarator::name).toList();
            }
        } else if (loop.initializer() instanceof JsStatement.Expression expression) {
            evaluate(initial, thisValue, expression.expression());
        }
        JsScope iteration = initial;
        for (;;) {
            budget.charge(1);
            // A missing condition means the loop runs until a break, return, throw or budget fault
            // ends it.
            if (loop.condition() != null
                    && !JsValues.truthy(evaluate(iteration, thisValue, loop.condition()))) {
                return;
            }
            try {
                executeStatement(iteration, thisValue, loop.body());
            } catch (ContinueCompletion ignored) {
                // Lexical declarations are copied before the update expression.
            } catch (BreakCompletion ignored) {
                return;
            }
            if (!lexicalNames.isEmpty()) {
                // Each loop iteration receives an independent lexical binding
                // environment initialized from the completed body iteration.
                JsScope next = cloneIteration(initial.parent(), iteration, lexicalNames);
                if (loop.update() != null) {
                    evaluate(next, thisValue, loop.update());
                }
                iteration = next;
            } else if (loop.update() != null) {
                // With var or expression headers the update runs in the same scope every
                // iteration, so closures created in the body all see the final value.
                evaluate(iteration, thisValue, loop.update());
            }
        }
    }

    /**
     * Copies each listed name as a LET binding holding the previous iteration's current value,
     * even when the header declared it const.
     */
    private JsScope cloneIteration(JsScope parent, JsScope previous, List<String> names) {
        JsScope next = new JsScope(parent, false);
        for (String name : names) {
            next.declareInitialized(name, JsScope.BindingKind.LET, previous.get(name));
        }
        return next;
    }

    private void executeForOf(JsScope scope, JsValue thisValue, JsStatement.ForOf loop) {
        // The iterable is read into a list once before the first iteration, so pushing onto an
        // array inside the loop does not add iterations.
        List<JsValue> values = iterableValues(evaluate(scope, thisValue, loop.iterable()));
        for (JsValue value : values) {
            budget.charge(1);
            // A fresh child scope per value gives each iteration its own let or const binding that
            // closures created in the body can keep.
            JsScope iteration = scope.childBlock();
            if (loop.binding() instanceof JsStatement.VariableDeclaration declaration) {
                // Only the first declarator is used as the loop binding.
                JsVariableDeclarator declarator = declaration.declarations().get(0);
                if (declaration.kind() == JsStatement.VariableKind.VAR) {
                    // A var binding lives in the enclosing scope and is reassigned for every
                    // value, so it keeps the last value after the loop ends.
                    if (!scope.hasOwn(declarator.name())) {
                        scope.declare(declarator.name(), JsScope.BindingKind.VAR);
                    }
                    scope.assign(declarator.name(), value);
                } else {
                    iteration.declareInitialized(
                            declarator.name(),
                            bindingKind(declaration.kind()),
                            value);
                }
            } else if (loop.binding() instanceof JsExpression expression) {
                // An expression binding such as obj.key is resolved in the iteration scope and
                // written once per value.
                resolveReference(iteration, thisValue, expression).set(value);
            }
            try {
                executeStatement(iteration, thisValue, loop.body());
            } catch (ContinueCompletion ignored) {
                // Continue to the next iterable value.
            } catch (BreakCompletion ignored) {
                return;
            }
        }
    }

    /**
     * Only arrays and strings are iterable here; any other value, plain objects included, raises a
     * TypeError.
     */
    private List<JsValue> iterableValues(JsValue iterable) {
        if (iterable instanceof JsArray array) {
            // Array elements are read by index from 0 to length minus one through getIndex, with
            // no special handling for holes.
            List<JsValue> values = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                values.add(array.getIndex(index));
            }
            return values;
        }
        if (iterable instanceof JsString string) {
            List<JsValue> values = new ArrayList<>();
            // Strings are split by code point, so a surrogate pair stays together; for example "a"
            // followed by one emoji yields two values, not three.
            string.value().codePoints().forEach(codePoint ->
                    values.add(heap.string(new String(Character.toChars(codePoint)))));
            return values;
        }
        throw JsRuntimeFault.typeError("Value is not iterable");
    }

    private void executeTry(JsScope scope, JsValue thisValue, JsStatement.Try guarded) {
        // Each phase's abrupt exit is captured as a value instead of propagating, so the finally
        // block can run before the pending completion is rethrown.
        RuntimeException pending = captureCompletion(() -> executeBlock(scope, thisValue, guarded.body()));
        // Only throws and runtime faults enter the catch clause; return, break and continue pass
        // through try/catch and still run finally.
        if ((pending instanceof ThrowCompletion || pending instanceof JsRuntimeFault)
                && guarded.catchClause() != null) {
            JsValue caught = pending instanceof ThrowCompletion thrown
                    ? thrown.value : faultValue((JsRuntimeFault) pending);
            // The fault is now handled, so it must not be reported later as the run's uncaught
            // trace.
            lastFaultTrace = null;
            pending = captureCompletion(() -> executeCatch(scope, thisValue, guarded.catchClause(), caught));
        }
        if (guarded.finallyBlock() != null) {
            RuntimeException finalCompletion = captureCompletion(
                    () -> executeBlock(scope, thisValue, guarded.finallyBlock()));
            // An abrupt completion from finally replaces whatever was pending, so try { return 1 }
            // finally { return 2 } returns 2 and a throw inside finally discards a pending return.
            if (finalCompletion != null) {
                pending = finalCompletion;
            }
        }
        if (pending != null) {
            // When finally completes normally the earlier pending completion, if any, continues
            // unwinding.
            throw pending;
        }
    }

    private void executeCatch(JsScope parent, JsValue thisValue, JsCatchClause clause, JsValue caught) {
        JsScope scope = parent.childBlock();
        // A blank parameter stands for a catch clause without a binding, so the caught value is
        // dropped.
        if (!clause.parameter().isBlank()) {
            scope.declareInitialized(clause.parameter(), JsScope.BindingKind.LET, caught);
        }
        executeBlockInExistingScope(scope, thisValue, clause.body());
    }

    /**
     * Returns null on normal completion; exceptions that are neither completions nor runtime
     * faults are not caught here and skip any pending finally block.
     */
    private RuntimeException captureCompletion(Runnable action) {
        try {
            action.run();
            return null;
        } catch (Completion | JsRuntimeFault completion) {
            return completion;
        }
    }

    private JsValue faultValue(JsRuntimeFault fault) {
        // The fault kind's display name becomes the error object's name and the fault message
        // becomes its message.
        return errorObject(fault.kind().displayName(), fault.getMessage());
    }

    private JsValue evaluate(JsScope scope, JsValue thisValue, JsExpression expression) {
        evaluationDepth++;
        try {
            // The expression depth limit reuses the parser's maximum depth from the budget limits,
            // so runtime nesting is capped by the same number as parse nesting.
            if (evaluationDepth > budget.limits().source().maxParserDepth()) {
                throw JsRuntimeFault.rangeError(
                        "JavaScript expression exceeds the evaluation depth limit");
            }
            // Every expression node costs one unit, and nested nodes charge again through their
            // own evaluate calls.
            budget.charge(1);
            return evaluateUnchecked(scope, thisValue, expression);
        } catch (JsRuntimeFault fault) {
            // The innermost evaluate catches a fault first, and because recordFault keeps only the
            // first entry, the trace points at the deepest expression where the fault arose rather
            // than at an enclosing one.
            recordFault(fault, expression.span());
            throw fault;
        } finally {
            evaluationDepth--;
        }
    }

    /**
     * Dispatches on the expression's runtime type; sub-expressions are evaluated through evaluate
     * so each is charged and depth-checked.
     */
    private JsValue evaluateUnchecked(JsScope scope, JsValue thisValue, JsExpression expression) {
        if (expression instanceof JsExpression.Literal literal) {
            return literal(literal);
        }
        if (expression instanceof JsExpression.Identifier identifier) {
            return scope.get(identifier.name());
        }
        if (expression instanceof JsExpression.ThisValue) {
            return thisValue;
        }
        if (expression instanceof JsExpression.TemplateLiteral template) {
            return template(scope, thisValue, template);
        }
        if (expression instanceof JsExpression.ArrayLiteral array) {
            return array(scope, thisValue, array);
        }
        if (expression instanceof JsExpression.ObjectLiteral object) {
            return object(scope, thisValue, object);
        }
        if (expression instanceof JsExpression.Grouping grouping) {
            return evaluate(scope, thisValue, grouping.expression());
        }
        if (expression instanceof JsExpression.Member member) {
            // Property reads go through a Reference so that arrays and strings expose their
            // built-in methods.
            return resolveMember(scope, thisValue, member).get();
        }
        if (expression instanceof JsExpression.Index index) {
            return resolveIndex(scope, thisValue, index).get();
        }
        if (expression instanceof JsExpression.Call call) {
            return call(scope, thisValue, call);
        }
        if (expression instanceof JsExpression.Construct construct) {
            // The constructor and every argument are evaluated before the constructor is checked,
            // so argument side effects happen even when construction then fails.
            JsValue constructor = evaluate(scope, thisValue, construct.constructor());
            List<JsValue> arguments = new ArrayList<>(construct.arguments().size());
            for (JsExpression argument : construct.arguments()) {
                arguments.add(evaluate(scope, thisValue, argument));
            }
            if (!(constructor instanceof JsFunction function)) {
                throw JsRuntimeFault.typeError("Value is not a constructor");
            }
            // The call slot and argument value slots are held only while construct runs and are
            // released by try-with-resources whether it returns or throws.
            try (ScriptBudget.CallScope ignored = budget.enterCall();
                    ScriptBudget.ValueScope values = budget.pushValues(arguments.size() + 1)) {
                return safe(function.construct(arguments));
            }
        }
        if (expression instanceof JsExpression.Unary unary) {
            return unary(scope, thisValue, unary);
        }
        if (expression instanceof JsExpression.Binary binary) {
            return binary(scope, thisValue, binary);
        }
        if (expression instanceof JsExpression.Logical logical) {
            return logical(scope, thisValue, logical);
        }
        if (expression instanceof JsExpression.Conditional conditional) {
            return JsValues.truthy(evaluate(scope, thisValue, conditional.condition()))
                    ? evaluate(scope, thisValue, conditional.whenTrue())
                    : evaluate(scope, thisValue, conditional.whenFalse());
        }
        if (expression instanceof JsExpression.Assignment assignment) {
            return assignment(scope, thisValue, assignment);
        }
        if (expression instanceof JsExpression.Update update) {
            return update(scope, thisValue, update);
        }
        if (expression instanceof JsExpression.Function function) {
            // The current this is passed as lexicalThis, but with arrow set to false the function
            // uses the this of each call instead.
            return createFunction(scope, thisValue, function.name(), function.parameters(), function.body(),
                    null, false);
        }
        if (expression instanceof JsExpression.AsyncFunction asyncFunction) {
            return createAsyncFunction(scope, asyncFunction.name(), asyncFunction.parameters(), asyncFunction.body());
        }
        if (expression instanceof JsExpression.Await) {
            // An await outside the statement forms that AsyncExecution recognizes reaches ordinary
            // evaluation and is rejected here.
            throw JsRuntimeFault.syntaxError("await is only executable through an async continuation");
        }
        if (expression instanceof JsExpression.Arrow arrow) {
            // Arrows capture the current this; an expression body is kept as an expression and a
            // block body as a block, with the other one set to null.
            return createFunction(scope, thisValue, "", arrow.parameters(),
                    arrow.expressionBody() ? null : (JsStatement.Block) arrow.body(),
                    arrow.expressionBody() ? (JsExpression) arrow.body() : null, true);
        }
        if (expression instanceof JsExpression.Sequence sequence) {
            // Items are evaluated left to right and only the last value is kept; an empty sequence
            // yields undefined.
            JsValue value = JsUndefined.INSTANCE;
            for (JsExpression item : sequence.expressions()) {
                value = evaluate(scope, thisValue, item);
            }
            return value;
        }
        throw JsRuntimeFault.syntaxError("Invalid JavaScript expression");
    }

    private JsValue literal(JsExpression.Literal literal) {
        // The casts rely on the literal's kind matching the boxed type of its value: Boolean for
        // BOOLEAN, Double for NUMBER, String for STRING.
        return switch (literal.kind()) {
            case NULL -> JsNull.INSTANCE;
            case UNDEFINED -> JsUndefined.INSTANCE;
            case BOOLEAN -> JsBoolean.of((Boolean) literal.value());
            case NUMBER -> new JsNumber((Double) literal.value());
            case STRING -> heap.string((String) literal.value());
        };
    }

    private JsValue template(JsScope scope, JsValue thisValue, JsExpression.TemplateLiteral template) {
        // Segments hold one more entry than interpolations, with segment i before interpolation i;
        // for `a${x}b` the segments are a and b and the single interpolation is x.
        StringBuilder value = new StringBuilder(template.segments().get(0));
        for (int index = 0; index < template.interpolations().size(); index++) {
            value.append(JsValues.toJavaString(
                    evaluate(scope, thisValue, template.interpolations().get(index))));
            value.append(template.segments().get(index + 1));
            // The length check runs after each interpolation and its following segment, so a
            // template with no interpolations is not checked here.
            if (value.length() > budget.limits().collections().maxStringCharacters()) {
                throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
            }
        }
        return heap.string(value.toString());
    }

    private JsArray array(JsScope scope, JsValue thisValue, JsExpression.ArrayLiteral literal) {
        JsArray array = heap.array();
        for (JsExpression element : literal.elements()) {
            // Elements are evaluated left to right and appended one at a time.
            array.push(List.of(evaluate(scope, thisValue, element)));
        }
        return array;
    }

    private JsObject object(JsScope scope, JsValue thisValue, JsExpression.ObjectLiteral literal) {
        JsObject object = heap.object();
        for (JsObjectProperty property : literal.properties()) {
            // Properties are set in source order, so a later duplicate key overwrites an earlier
            // one.
            object.set(property.key(), evaluate(scope, thisValue, property.value()));
        }
        return object;
    }

    private JsValue call(JsScope scope, JsValue thisValue, JsExpression.Call call) {
        // Resolving the callee as a Reference supplies the receiver for method calls: obj.m() and
        // obj[k]() use obj as this, while a bare identifier or any other callee expression gets
        // undefined.
        Reference reference = tryResolveReference(scope, thisValue, call.callee());
        JsValue callee = reference == null
                ? evaluate(scope, thisValue, call.callee()) : reference.get();
        // An optional call with a null or undefined callee returns undefined before any argument
        // is evaluated.
        if (call.optional() && nullish(callee)) {
            return JsUndefined.INSTANCE;
        }
        List<JsValue> arguments = new ArrayList<>(call.arguments().size());
        for (JsExpression argument : call.arguments()) {
            arguments.add(evaluate(scope, thisValue, argument));
        }
        return invoke(callee, reference == null ? JsUndefined.INSTANCE : reference.thisValue(), arguments);
    }

    private JsValue invoke(JsValue callable, JsValue thisValue, List<JsValue> arguments) {
        // Only JsFunction values are callable; anything else raises a TypeError.
        if (!(callable instanceof JsFunction function)) {
            throw JsRuntimeFault.typeError("Value is not callable");
        }
        try (ScriptBudget.CallScope ignored = budget.enterCall();
                ScriptBudget.ValueScope values = budget.pushValues(arguments.size() + 2)) {
            // A null result from the function is turned into undefined.
            return safe(function.call(thisValue, arguments));
        }
    }

    private JsValue unary(JsScope scope, JsValue thisValue, JsExpression.Unary unary) {
        // typeof on a bare identifier reads the scope directly, not through evaluate, so an
        // unknown name gives "undefined" without recording a trace; other fault kinds are
        // rethrown.
        if (unary.operator() == JsExpression.UnaryOperator.TYPEOF
                && unary.operand() instanceof JsExpression.Identifier identifier) {
            try {
                return heap.string(JsValues.typeOf(scope.get(identifier.name())));
            } catch (JsRuntimeFault fault) {
                if (fault.kind() == JsRuntimeFault.Kind.REFERENCE_ERROR) {
                    return heap.string("undefined");
                }
                throw fault;
            }
        }
        if (unary.operator() == JsExpression.UnaryOperator.DELETE) {
            Reference reference = tryResolveReference(scope, thisValue, unary.operand());
            // delete on something that is not a reference returns true; identifiers return false
            // and properties report the object's own delete result.
            return JsBoolean.of(reference == null || reference.delete());
        }
        JsValue operand = evaluate(scope, thisValue, unary.operand());
        return switch (unary.operator()) {
            case PLUS -> new JsNumber(JsValues.toNumber(operand));
            case MINUS -> new JsNumber(-JsValues.toNumber(operand));
            case NOT -> JsBoolean.of(!JsValues.truthy(operand));
            // The operand is reduced to a 32-bit integer first, so ~5 is -6 and ~3.7 is -4.
            case BITWISE_NOT -> new JsNumber(~toInt32(operand));
            case TYPEOF -> heap.string(JsValues.typeOf(operand));
            case VOID -> JsUndefined.INSTANCE;
            // Unreachable, since DELETE returns earlier; the case exists only so the switch covers
            // every operator.
            case DELETE -> throw new IllegalStateException("handled above");
        };
    }

    private JsValue binary(JsScope scope, JsValue thisValue, JsExpression.Binary binary) {
        // Both operands are always evaluated, left before right, before the operator is applied.
        JsValue left = evaluate(scope, thisValue, binary.left());
        JsValue right = evaluate(scope, thisValue, binary.right());
        return applyBinary(binary.operator(), left, right);
    }

    private JsValue applyBinary(JsExpression.BinaryOperator operator, JsValue left, JsValue right) {
        return switch (operator) {
            case ADD -> JsValues.add(heap, left, right);
            case SUBTRACT -> number(JsValues.toNumber(left) - JsValues.toNumber(right));
            case MULTIPLY -> number(JsValues.toNumber(left) * JsValues.toNumber(right));
            case DIVIDE -> number(JsValues.toNumber(left) / JsValues.toNumber(right));
            // Java's floating remainder takes the sign of the dividend, so -7 % 3 gives -1.
            case REMAINDER -> number(JsValues.toNumber(left) % JsValues.toNumber(right));
            case EXPONENT -> number(Math.pow(JsValues.toNumber(left), JsValues.toNumber(right)));
            case EQUAL -> JsBoolean.of(JsValues.looseEquals(left, right));
            case NOT_EQUAL -> JsBoolean.of(!JsValues.looseEquals(left, right));
            case STRICT_EQUAL -> JsBoolean.of(JsValues.strictEquals(left, right));
            case STRICT_NOT_EQUAL -> JsBoolean.of(!JsValues.strictEquals(left, right));
            case LESS -> JsBoolean.of(relational(left, right, Relational.LESS));
            case LESS_EQUAL -> JsBoolean.of(relational(left, right, Relational.LESS_EQUAL));
            case GREATER -> JsBoolean.of(relational(left, right, Relational.GREATER));
            case GREATER_EQUAL -> JsBoolean.of(relational(left, right, Relational.GREATER_EQUAL));
            // Only own properties are checked, and the right side must be an object, otherwise a
            // TypeError is raised.
            case IN -> JsBoolean.of(hasProperty(right, propertyName(left)));
            // Only the right side's callability is checked; instanceOf then returns false for
            // every value.
            case INSTANCEOF -> instanceOf(left, right);
            case BITWISE_AND -> number(toInt32(left) & toInt32(right));
            case BITWISE_OR -> number(toInt32(left) | toInt32(right));
            case BITWISE_XOR -> number(toInt32(left) ^ toInt32(right));
            // Shift counts use only their low five bits, so 1 << 33 shifts by 1 and gives 2.
            case SHIFT_LEFT -> number(toInt32(left) << (toInt32(right) & 0x1f));
            case SHIFT_RIGHT -> number(toInt32(left) >> (toInt32(right) & 0x1f));
            // The shifted bits are read as an unsigned 32-bit value, so -1 >>> 0 gives 4294967295.
            case SHIFT_UNSIGNED_RIGHT -> number(
                    Integer.toUnsignedLong(toInt32(left) >>> (toInt32(right) & 0x1f)));
        };
    }

    private JsValue logical(JsScope scope, JsValue thisValue, JsExpression.Logical logical) {
        JsValue left = evaluate(scope, thisValue, logical.left());
        // The result is an operand value, not a boolean: 0 || 'x' gives 'x', and null ?? 0 gives 0
        // while false ?? 0 gives false.
        return switch (logical.operator()) {
            case AND -> JsValues.truthy(left) ? evaluate(scope, thisValue, logical.right()) : left;
            case OR -> JsValues.truthy(left) ? left : evaluate(scope, thisValue, logical.right());
            case NULLISH -> nullish(left) ? evaluate(scope, thisValue, logical.right()) : left;
        };
    }

    private JsValue assignment(JsScope scope, JsValue thisValue, JsExpression.Assignment assignment) {
        // The target is resolved before the right side is evaluated, so the object and index parts
        // of a member or index target are evaluated first.
        Reference reference = resolveReference(scope, thisValue, assignment.target());
        if (assignment.operator() == JsExpression.AssignmentOperator.ASSIGN) {
            JsValue value = evaluate(scope, thisValue, assignment.value());
            reference.set(value);
            return value;
        }
        // Compound operators read the old value before evaluating the right side; with x = 5, x +=
        // 2 reads 5, evaluates 2 and stores 7.
        JsValue previous = reference.get();
        if (assignment.operator() == JsExpression.AssignmentOperator.NULLISH
                && !nullish(previous)) {
            return previous;
        }
        JsValue right = evaluate(scope, thisValue, assignment.value());
        JsValue value = assignment.operator() == JsExpression.AssignmentOperator.NULLISH
                ? right : applyAssignment(assignment.operator(), previous, right);
        reference.set(value);
        return value;
    }

    /**
     * Applies the operation behind a compound assignment with the same rules as applyBinary; plain
     * assignment and ??= never reach this switch.
     */
    private JsValue applyAssignment(JsExpression.AssignmentOperator operator, JsValue left, JsValue right) {
        return switch (operator) {
            case ADD -> JsValues.add(heap, left, right);
            case SUBTRACT -> number(JsValues.toNumber(left) - JsValues.toNumber(right));
            case MULTIPLY -> number(JsValues.toNumber(left) * JsValues.toNumber(right));
            case DIVIDE -> number(JsValues.toNumber(left) / JsValues.toNumber(right));
            case REMAINDER -> number(JsValues.toNumber(left) % JsValues.toNumber(right));
            case EXPONENT -> number(Math.pow(JsValues.toNumber(left), JsValues.toNumber(right)));
            case BITWISE_AND -> number(toInt32(left) & toInt32(right));
            case BITWISE_OR -> number(toInt32(left) | toInt32(right));
            case BITWISE_XOR -> number(toInt32(left) ^ toInt32(right));
            case SHIFT_LEFT -> number(toInt32(left) << (toInt32(right) & 0x1f));
            case SHIFT_RIGHT -> number(toInt32(left) >> (toInt32(right) & 0x1f));
            case SHIFT_UNSIGNED_RIGHT -> number(
                    Integer.toUnsignedLong(toInt32(left) >>> (toInt32(right) & 0x1f)));
            case ASSIGN, NULLISH -> throw new IllegalStateException("handled by assignment");
        };
    }

    private JsValue update(JsScope scope, JsValue thisValue, JsExpression.Update update) {
        Reference reference = resolveReference(scope, thisValue, update.target());
        JsValue previous = reference.get();
        // The old value is converted to a number first, so s = '3'; s++ stores 4 and returns the
        // number 3.
        double oldNumber = JsValues.toNumber(previous);
        JsValue next = number(update.operator() == JsExpression.UpdateOperator.INCREMENT
                ? oldNumber + 1.0 : oldNumber - 1.0);
        reference.set(next);
        // Prefix returns the new value, postfix the converted old value.
        return update.prefix() ? next : number(oldNumber);
    }

    private UserFunction createFunction(JsScope closure, JsValue lexicalThis, String name,
            List<JsFunctionParameter> parameters, JsStatement.Block body, JsExpression expressionBody,
            boolean arrow) {
        // Anonymous functions and expression-bodied arrows close over the given scope directly; no
        // name binding is added.
        if (name == null || name.isBlank() || body == null) {
            return new UserFunction(heap, name, parameters, body, expressionBody, closure, lexicalThis, arrow);
        }
        // A named function with a block body gets an intermediate scope holding its own name as
        // CONST, so the body can call itself by name even if an outer binding with that name
        // changes.
        JsScope namedScope = closure.childBlock();
        UserFunction function = new UserFunction(
                heap, name, parameters, body, expressionBody, namedScope, lexicalThis, arrow);
        namedScope.declareInitialized(name, JsScope.BindingKind.CONST, function);
        return function;
    }

    private AsyncUserFunction createAsyncFunction(
            JsScope closure,
            String name,
            List<JsFunctionParameter> parameters,
            JsStatement.Block body) {
        // Async functions get the same self-name scope whenever they are named.
        if (name == null || name.isBlank()) {
            return new AsyncUserFunction(heap, name, parameters, body, closure);
        }
        JsScope namedScope = closure.childBlock();
        AsyncUserFunction function = new AsyncUserFunction(heap, name, parameters, body, namedScope);
        namedScope.declareInitialized(name, JsScope.BindingKind.CONST, function);
        return function;
    }

    private Reference resolveReference(JsScope scope, JsValue thisValue, JsExpression expression) {
        Reference reference = tryResolveReference(scope, thisValue, expression);
        // Calls, literals and other non-reference targets cannot be assigned to and raise a
        // ReferenceError.
        if (reference == null) {
            throw JsRuntimeFault.referenceError("Invalid assignment target");
        }
        return reference;
    }

    /**
     * Returns null for expressions that are not places; identifiers are looked up lazily on get or
     * set, while member and index forms evaluate their object, and index its key, right away.
     */
    private Reference tryResolveReference(JsScope scope, JsValue thisValue, JsExpression expression) {
        if (expression instanceof JsExpression.Grouping grouping) {
            return tryResolveReference(scope, thisValue, grouping.expression());
        }
        if (expression instanceof JsExpression.Identifier identifier) {
            return new ScopeReference(scope, identifier.name());
        }
        if (expression instanceof JsExpression.Member member) {
            return resolveMember(scope, thisValue, member);
        }
        if (expression instanceof JsExpression.Index index) {
            return resolveIndex(scope, thisValue, index);
        }
        return null;
    }

    private Reference resolveMember(JsScope scope, JsValue thisValue, JsExpression.Member member) {
        JsValue object = evaluate(scope, thisValue, member.object());
        // An optional member on a null or undefined base short-circuits to a reference that reads
        // undefined and rejects writes.
        if (member.optional() && nullish(object)) {
            return UndefinedReference.INSTANCE;
        }
        return propertyReference(object, member.property());
    }

    private Reference resolveIndex(JsScope scope, JsValue thisValue, JsExpression.Index index) {
        JsValue object = evaluate(scope, thisValue, index.object());
        // The key expression is skipped entirely when the optional chain short-circuits.
        if (index.optional() && nullish(object)) {
            return UndefinedReference.INSTANCE;
        }
        // Keys become strings, so a[1] and a['1'] address the same property.
        String property = propertyName(evaluate(scope, thisValue, index.index()));
        return propertyReference(object, property);
    }

    private Reference propertyReference(JsValue receiver, String property) {
        // Objects get full references, strings get read-only references with built-in methods, and
        // null or undefined bases raise a TypeError naming the value.
        if (receiver instanceof JsObject object) {
            return new ObjectReference(object, property);
        }
        if (receiver instanceof JsString string) {
            return new StringReference(string, property);
        }
        if (nullish(receiver)) {
            throw JsRuntimeFault.typeError(
                    "Cannot read properties of " + JsValues.toJavaString(receiver));
        }
        // Any other primitive, such as a number or boolean, yields a reference that reads
        // undefined and rejects writes.
        return new PrimitiveReference(receiver, property);
    }

    private JsValue intrinsicProperty(JsObject object, String property) {
        // An own property always wins, so assigning arr.map = f replaces the built-in for that
        // array.
        if (object.hasOwn(property)) {
            return object.get(property);
        }
        if (object instanceof JsArray array) {
            // For arrays without an own property of that name, only the intrinsic table is
            // consulted, and names missing from it read as undefined.
            return arrayIntrinsic(array, property);
        }
        return object.get(property);
    }

    /**
     * Each read builds a new native function, and the receiver is checked when it is called rather
     * than when it is read; for example const f = arr.push; f(1) calls with an undefined receiver
     * and raises a TypeError.
     */
    private JsValue arrayIntrinsic(JsArray array, String property) {
        return switch (property) {
            case "push" -> heap.nativeFunction("push", 1,
                    (receiver, arguments) -> requireArray(receiver, "push").push(arguments));
            case "pop" -> heap.nativeFunction("pop", 0,
                    (receiver, arguments) -> requireArray(receiver, "pop").pop());
            case "forEach" -> heap.nativeFunction("forEach", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "forEach");
                JsValue callback = requireCallback(arguments, "forEach");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                // The length is captured once, so elements appended by the callback are not
                // visited, and indexes without an own entry are skipped.
                int length = target.length();
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    if (target.hasOwn(Integer.toString(index))) {
                        invoke(callback, callbackThis,
                                List.of(target.getIndex(index), number(index), target));
                    }
                }
                return JsUndefined.INSTANCE;
            });
            case "map" -> heap.nativeFunction("map", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "map");
                JsValue callback = requireCallback(arguments, "map");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                JsArray result = heap.array();
                int length = target.length();
                // The result starts at the source length, so a hole in the source stays a hole at
                // the same index.
                result.setLength(length);
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    if (!target.hasOwn(Integer.toString(index))) {
                        continue;
                    }
                    result.setIndex(index, invoke(callback, callbackThis,
                            List.of(target.getIndex(index), number(index), target)));
                }
                return result;
            });
            case "filter" -> heap.nativeFunction("filter", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "filter");
                JsValue callback = requireCallback(arguments, "filter");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                JsArray result = heap.array();
                int length = target.length();
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    if (!target.hasOwn(Integer.toString(index))) {
                        continue;
                    }
                    JsValue value = target.getIndex(index);
                    if (JsValues.truthy(invoke(callback, callbackThis,
                            List.of(value, number(index), target)))) {
                        // Accepted values are appended one after another, so the result has no
                        // holes.
                        result.push(List.of(value));
                    }
                }
                return result;
            });
            case "find" -> heap.nativeFunction("find", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "find");
                JsValue callback = requireCallback(arguments, "find");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                int length = target.length();
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    // Unlike forEach and map, find visits every index and passes getIndex's result
                    // for holes too.
                    JsValue value = target.getIndex(index);
                    if (JsValues.truthy(invoke(callback, callbackThis,
                            List.of(value, number(index), target)))) {
                        return value;
                    }
                }
                return JsUndefined.INSTANCE;
            });
            case "findIndex" -> heap.nativeFunction("findIndex", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "findIndex");
                JsValue callback = requireCallback(arguments, "findIndex");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                int length = target.length();
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    if (JsValues.truthy(invoke(callback, callbackThis,
                            List.of(target.getIndex(index), number(index), target)))) {
                        return number(index);
                    }
                }
                // Returns -1 when no element is accepted, including for an empty array.
                return number(-1.0);
            });
            case "some" -> heap.nativeFunction("some", 1,
                    (receiver, arguments) -> arrayPredicate(requireArray(receiver, "some"), arguments, false));
            case "every" -> heap.nativeFunction("every", 1,
                    (receiver, arguments) -> arrayPredicate(requireArray(receiver, "every"), arguments, true));
            case "includes" -> heap.nativeFunction("includes", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "includes");
                JsValue searched = arguments.isEmpty() ? JsUndefined.INSTANCE : arguments.get(0);
                // A negative start counts back from the end; with length 5, a start of -2 begins
                // at index 3.
                int start = normalizeStart(arguments.size() > 1 ? arguments.get(1) : JsNumber.ZERO,
                        target.length());
                for (int index = start; index < target.length(); index++) {
                    budget.charge(1);
                    JsValue value = target.getIndex(index);
                    // Strict equality plus a special case for NaN, so [NaN].includes(NaN) is true
                    // even though NaN === NaN is false.
                    if (JsValues.strictEquals(value, searched)
                            || value instanceof JsNumber first
                                    && searched instanceof JsNumber second
                                    && Double.isNaN(first.value())
                                    && Double.isNaN(second.value())) {
                        return JsBoolean.TRUE;
                    }
                }
                return JsBoolean.FALSE;
            });
            case "join" -> heap.nativeFunction("join", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "join");
                // A missing or undefined separator falls back to a comma.
                String separator = arguments.isEmpty() || arguments.get(0) == JsUndefined.INSTANCE
                        ? "," : JsValues.toJavaString(arguments.get(0));
                StringBuilder joined = new StringBuilder();
                for (int index = 0; index < target.length(); index++) {
                    budget.charge(1);
                    if (index > 0) {
                        joined.append(separator);
                    }
                    JsValue value = target.getIndex(index);
                    // null and undefined elements contribute an empty string, so [1, null,
                    // 3].join() gives 1,,3.
                    if (!nullish(value)) {
                        joined.append(JsValues.toJavaString(value));
                    }
                    // The length limit is checked after each element, so an oversized result fails
                    // before the full string is built.
                    if (joined.length() > budget.limits().collections().maxStringCharacters()) {
                        throw JsRuntimeFault.rangeError(
                                "String exceeds the runtime character limit");
                    }
                }
                return heap.string(joined.toString());
            });
            case "slice" -> heap.nativeFunction("slice", 2, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "slice");
                int length = target.length();
                int start = normalizeStart(arguments.isEmpty() ? JsNumber.ZERO : arguments.get(0), length);
                // A missing or undefined end means the array length; other ends are normalized
                // like start, so [a, b, c, d].slice(1, -1) copies indexes 1 and 2.
                int end = arguments.size() < 2 || arguments.get(1) == JsUndefined.INSTANCE
                        ? length : normalizeStart(arguments.get(1), length);
                JsArray result = heap.array();
                // When end is not past start the loop does no work and the result is empty.
                for (int index = start, output = 0; index < Math.max(start, end); index++, output++) {
                    budget.charge(1);
                    if (target.hasOwn(Integer.toString(index))) {
                        result.setIndex(output, target.getIndex(index));
                    } else {
                        // A hole in the source is kept by only extending the result's length at
                        // that position.
                        result.setLength(output + 1);
                    }
                }
                return result;
            });
            case "splice" -> heap.nativeFunction("splice", 2, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "splice");
                int oldLength = target.length();
                int start = normalizeStart(argument(arguments, 0), oldLength);
                // Without a count everything from start to the end is removed; a given count is
                // clamped to between zero and the elements remaining.
                int deleteCount = arguments.size() < 2
                        ? oldLength - start
                        : clampDeleteCount(arguments.get(1), oldLength - start);
                List<JsValue> items = arguments.size() <= 2
                        ? List.of() : List.copyOf(arguments.subList(2, arguments.size()));
                // The new length is computed in long and checked before anything is changed, so a
                // rejected splice leaves the array untouched.
                long prospective = oldLength - (long) deleteCount + items.size();
                if (prospective > budget.limits().collections().maxArrayLength()) {
                    throw JsRuntimeFault.rangeError("Array exceeds the runtime length limit");
                }
                JsArray removed = heap.array();
                // The removed array is sized first so holes inside the deleted range stay holes in
                // it.
                removed.setLength(deleteCount);
                for (int index = 0; index < deleteCount; index++) {
                    budget.charge(1);
                    int source = start + index;
                    if (target.hasOwn(Integer.toString(source))) {
                        removed.setIndex(index, target.getIndex(source));
                    }
                }
                int delta = items.size() - deleteCount;
                // When shrinking, elements after the deleted range move left in ascending order
                // and the length is cut afterwards; for example [1, 2, 3, 4].splice(1, 2, 'x')
                // moves 4 from index 3 to 2, sets the length to 3 and then writes x at index 1,
                // giving [1, 'x', 4].
                if (delta < 0) {
                    for (int source = start + deleteCount; source < oldLength; source++) {
                        budget.charge(1);
                        copyArraySlot(target, source, source + delta);
                    }
                    target.setLength((int) prospective);
                } else if (delta > 0) {
                    // When growing, the length is raised first and elements are moved right from
                    // the end backwards, so no slot is overwritten before it has been copied.
                    target.setLength((int) prospective);
                    for (int source = oldLength - 1; source >= start + deleteCount; source--) {
                        budget.charge(1);
                        copyArraySlot(target, source, source + delta);
                    }
                }
                for (int index = 0; index < items.size(); index++) {
                    // Inserted items are written last, over the slots opened or kept by the shift.
                    target.setIndex(start + index, items.get(index));
                }
                return removed;
            });
            case "reverse" -> heap.nativeFunction("reverse", 0, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "reverse");
                // Swaps pairs from both ends inward; when one side is a hole, the other side
                // becomes a hole after the swap.
                for (int left = 0, right = target.length() - 1; left < right; left++, right--) {
                    budget.charge(1);
                    boolean hasLeft = target.hasOwn(Integer.toString(left));
                    boolean hasRight = target.hasOwn(Integer.toString(right));
                    JsValue leftValue = target.getIndex(left);
                    JsValue rightValue = target.getIndex(right);
                    if (hasRight) target.setIndex(left, rightValue); else target.deleteIndex(left);
                    if (hasLeft) target.setIndex(right, leftValue); else target.deleteIndex(right);
                }
                return target;
            });
            case "sort" -> heap.nativeFunction("sort", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "sort");
                JsValue comparator = argument(arguments, 0);
                // The comparator must be undefined or a function; anything else raises a TypeError
                // before the array is read.
                if (comparator != JsUndefined.INSTANCE && !(comparator instanceof JsFunction)) {
                    throw JsRuntimeFault.typeError("Array.sort comparator is not callable");
                }
                List<JsValue> values = new ArrayList<>();
                int undefinedCount = 0;
                for (int index = 0; index < target.length(); index++) {
                    if (target.hasOwn(Integer.toString(index))) {
                        JsValue value = target.getIndex(index);
                        // undefined values are set aside and holes are dropped, so both end up
                        // after the sorted values.
                        if (value == JsUndefined.INSTANCE) undefinedCount++; else values.add(value);
                    }
                }
                // Insertion sort keeps elements that compare equal in their original order; each
                // comparison is charged, so the worst case costs about n squared over two units.
                for (int index = 1; index < values.size(); index++) {
                    JsValue value = values.get(index);
                    int cursor = index - 1;
                    while (cursor >= 0 && compareForSort(values.get(cursor), value, comparator) > 0) {
                        values.set(cursor + 1, values.get(cursor));
                        cursor--;
                    }
                    values.set(cursor + 1, value);
                }
                int output = 0;
                for (JsValue value : values) target.setIndex(output++, value);
                for (int index = 0; index < undefinedCount; index++) target.setIndex(output++, JsUndefined.INSTANCE);
                while (output < target.length()) target.deleteIndex(output++);
                return target;
            });
            case "flat" -> heap.nativeFunction("flat", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "flat");
                // Depth defaults to 1 when undefined and is capped at 128.
                int depth = normalizeFlatDepth(argument(arguments, 0), 1);
                JsArray result = heap.array();
                appendFlat(result, target, depth);
                return result;
            });
            case "flatMap" -> heap.nativeFunction("flatMap", 1, (receiver, arguments) -> {
                JsArray target = requireArray(receiver, "flatMap");
                JsValue callback = requireCallback(arguments, "flatMap");
                JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
                JsArray result = heap.array();
                int length = target.length();
                for (int index = 0; index < length; index++) {
                    budget.charge(1);
                    if (!target.hasOwn(Integer.toString(index))) continue;
                    JsValue mapped = invoke(callback, callbackThis,
                            List.of(target.getIndex(index), number(index), target));
                    // Only array results are flattened, and only one level deep; other results are
                    // appended as they are.
                    if (mapped instanceof JsArray nested) {
                        appendFlat(result, nested, 1);
                    } else {
                        result.push(List.of(mapped));
                    }
                }
                return result;
            });
            case "reduce" -> heap.nativeFunction("reduce", 1,
                    (receiver, arguments) -> reduceArray(requireArray(receiver, "reduce"), arguments, false));
            case "reduceRight" -> heap.nativeFunction("reduceRight", 1,
                    (receiver, arguments) -> reduceArray(requireArray(receiver, "reduceRight"), arguments, true));
            // Names without an intrinsic entry read as undefined.
            default -> JsUndefined.INSTANCE;
        };
    }

    /**
     * Walks forward for reduce and backward for reduceRight; the callback receives accumulator,
     * value, index and the array, and its this is undefined.
     */
    private JsValue reduceArray(JsArray target, List<JsValue> arguments, boolean fromRight) {
        String method = fromRight ? "reduceRight" : "reduce";
        JsValue callback = requireCallback(arguments, method);
        int cursor = fromRight ? target.length() - 1 : 0;
        int step = fromRight ? -1 : 1;
        JsValue accumulator;
        if (arguments.size() > 1) {
            accumulator = arguments.get(1);
        } else {
            // Without an initial value the first present element from the chosen end seeds the
            // accumulator, skipping holes; [1, 2, 3].reduce((a, b) => a + b) starts at 1, then
            // yields 3 and 6.
            while (cursor >= 0 && cursor < target.length()
                    && !target.hasOwn(Integer.toString(cursor))) {
                cursor += step;
            }
            if (cursor < 0 || cursor >= target.length()) {
                // An empty array, or one with only holes, and no initial value raises a TypeError.
                throw JsRuntimeFault.typeError("Reduce of empty array with no initial value");
            }
            accumulator = target.getIndex(cursor);
            cursor += step;
        }
        // The length is re-read every step, so truncating the array inside the callback ends the
        // walk early.
        for (; cursor >= 0 && cursor < target.length(); cursor += step) {
            budget.charge(1);
            if (target.hasOwn(Integer.toString(cursor))) {
                accumulator = invoke(callback, JsUndefined.INSTANCE,
                        List.of(accumulator, target.getIndex(cursor), number(cursor), target));
            }
        }
        return accumulator;
    }

    private int compareForSort(JsValue left, JsValue right, JsValue comparator) {
        budget.charge(1);
        if (comparator instanceof JsFunction) {
            double result = JsValues.toNumber(
                    invoke(comparator, JsUndefined.INSTANCE, List.of(left, right)));
            // Only the sign of the comparator's result matters, and NaN counts as equal.
            return Double.isNaN(result) || result == 0.0 ? 0 : result < 0.0 ? -1 : 1;
        }
        // Without a comparator values compare by their string forms in UTF-16 order, so 10, 9, 1
        // sort as 1, 10, 9.
        return JsValues.toJavaString(left).compareTo(JsValues.toJavaString(right));
    }

    /**
     * Recursion is bounded by the depth argument, which each nested array lowers by one, and holes
     * in the input are skipped.
     */
    private void appendFlat(JsArray output, JsArray input, int depth) {
        for (int index = 0; index < input.length(); index++) {
            budget.charge(1);
            if (!input.hasOwn(Integer.toString(index))) continue;
            JsValue value = input.getIndex(index);
            if (depth > 0 && value instanceof JsArray nested) {
                appendFlat(output, nested, depth - 1);
            } else {
                output.push(List.of(value));
            }
        }
    }

    private int normalizeFlatDepth(JsValue raw, int fallback) {
        if (raw == JsUndefined.INSTANCE) return fallback;
        double value = JsValues.toNumber(raw);
        // NaN or a non-positive depth means no flattening, infinity means 128, and fractions are
        // floored, so 2.7 becomes 2.
        if (Double.isNaN(value) || value <= 0) return 0;
        if (value == Double.POSITIVE_INFINITY) return 128;
        return (int) Math.min(128, Math.floor(value));
    }

    /**
     * Returns a count between zero and maximum; with a maximum of 5, the value 2.9 gives 2 and
     * infinity gives 5.
     */
    private static int clampDeleteCount(JsValue raw, int maximum) {
        double value = JsValues.toNumber(raw);
        if (Double.isNaN(value) || value <= 0) return 0;
        if (value == Double.POSITIVE_INFINITY) return maximum;
        return (int) Math.min(maximum, Math.floor(value));
    }

    private static void copyArraySlot(JsArray array, int source, int target) {
        // A missing source slot deletes the target slot, so holes keep their relative position
        // when elements shift.
        if (array.hasOwn(Integer.toString(source))) {
            array.setIndex(target, array.getIndex(source));
        } else {
            array.deleteIndex(target);
        }
    }

    private static JsValue argument(List<JsValue> arguments, int index) {
        return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
    }

    private JsValue arrayPredicate(JsArray target, List<JsValue> arguments, boolean every) {
        String method = every ? "every" : "some";
        JsValue callback = requireCallback(arguments, method);
        JsValue callbackThis = arguments.size() > 1 ? arguments.get(1) : JsUndefined.INSTANCE;
        int length = target.length();
        for (int index = 0; index < length; index++) {
            budget.charge(1);
            if (!target.hasOwn(Integer.toString(index))) {
                continue;
            }
            boolean accepted = JsValues.truthy(invoke(callback, callbackThis,
                    List.of(target.getIndex(index), number(index), target)));
            // For every, the first rejected element returns false; for some, the first accepted
            // element returns true; otherwise every ends with true and some with false, which is
            // also the result for an empty array.
            if (every != accepted) {
                return JsBoolean.of(!every);
            }
        }
        return JsBoolean.of(every);
    }

    private static JsArray requireArray(JsValue receiver, String method) {
        if (receiver instanceof JsArray array) {
            return array;
        }
        throw JsRuntimeFault.typeError("Array." + method + " called on incompatible value");
    }

    private static JsValue requireCallback(List<JsValue> arguments, String method) {
        JsValue callback = arguments.isEmpty() ? JsUndefined.INSTANCE : arguments.get(0);
        if (!(callback instanceof JsFunction)) {
            throw JsRuntimeFault.typeError("Array." + method + " requires a callback");
        }
        return callback;
    }

    /**
     * Turns a relative index into a position between 0 and length: fractions truncate toward zero,
     * negatives count from the end, so with length 5, -2 gives 3, -9 gives 0, 7 gives 5 and NaN
     * gives 0.
     */
    private static int normalizeStart(JsValue raw, int length) {
        double number = JsValues.toNumber(raw);
        if (Double.isNaN(number)) {
            return 0;
        }
        if (number == Double.POSITIVE_INFINITY) {
            return length;
        }
        if (number == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        long integer = (long) (number < 0 ? Math.ceil(number) : Math.floor(number));
        if (integer < 0) {
            return (int) Math.max(0, length + integer);
        }
        return (int) Math.min(length, integer);
    }

    private String propertyName(JsValue value) {
        return JsValues.toJavaString(value);
    }

    /**
     * Backs the in operator; only own properties count, and non-object right sides raise a
     * TypeError.
     */
    private boolean hasProperty(JsValue value, String property) {
        if (value instanceof JsObject object) {
            return object.hasOwn(property);
        }
        throw JsRuntimeFault.typeError("Right-hand side of 'in' is not an object");
    }

    private JsValue instanceOf(JsValue left, JsValue right) {
        if (!(right instanceof JsFunction)) {
            throw JsRuntimeFault.typeError("Right-hand side of 'instanceof' is not callable");
        }
        return JsBoolean.FALSE;
    }

    private boolean relational(JsValue left, JsValue right, Relational operation) {
        // Two strings compare by UTF-16 order, so '10' < '9' is true; mixing a string with a
        // number compares numerically, so 10 < '9' is false.
        if (left instanceof JsString first && right instanceof JsString second) {
            int comparison = first.value().compareTo(second.value());
            return operation.test(comparison);
        }
        double leftNumber = JsValues.toNumber(left);
        double rightNumber = JsValues.toNumber(right);
        // Any NaN operand makes every relational operator false.
        if (Double.isNaN(leftNumber) || Double.isNaN(rightNumber)) {
            return false;
        }
        return operation.test(leftNumber < rightNumber ? -1 : leftNumber > rightNumber ? 1 : 0);
    }

    /**
     * Truncates toward zero, then keeps the low 32 bits of the long through the narrowing cast;
     * NaN and infinities give 0, 2147483648 gives -2147483648 and 4294967297 gives 1.
     */
    private static int toInt32(JsValue value) {
        double number = JsValues.toNumber(value);
        if (!Double.isFinite(number) || number == 0) {
            return 0;
        }
        long integer = (long) (number < 0 ? Math.ceil(number) : Math.floor(number));
        return (int) integer;
    }

    private static JsNumber number(double value) {
        return new JsNumber(value);
    }

    /**
     * Compares by identity with the null and undefined singletons only.
     */
    private static boolean nullish(JsValue value) {
        return value == JsNull.INSTANCE || value == JsUndefined.INSTANCE;
    }

    /**
     * Prepares one statement list in three passes: direct let and const names are declared, direct
     * function declarations get a ready function object bound as FUNCTION so they can be called
     * before their statement, and then var names are hoisted. Declarations inside nested blocks
     * are prepared when that block runs.
     */
    private void prepareStatementList(JsScope scope, List<JsStatement> statements) {
        for (JsStatement statement : statements) {
            if (statement instanceof JsStatement.VariableDeclaration declaration
                    && declaration.kind() != JsStatement.VariableKind.VAR) {
                predeclareVariableDeclaration(scope, declaration);
            } else if (statement instanceof JsStatement.FunctionDeclaration function) {
                // The function's closure is this same scope, so it can see let, const and sibling
                // functions declared in the list.
                UserFunction value = createFunction(scope, JsUndefined.INSTANCE, function.name(),
                        function.parameters(), function.body(), null, false);
                scope.declareInitialized(function.name(), JsScope.BindingKind.FUNCTION, value);
            } else if (statement instanceof JsStatement.AsyncFunctionDeclaration asyncFunction) {
                AsyncUserFunction value = createAsyncFunction(
                        scope, asyncFunction.name(), asyncFunction.parameters(), asyncFunction.body());
                scope.declareInitialized(asyncFunction.name(), JsScope.BindingKind.FUNCTION, value);
            }
        }
        hoistVars(scope, statements);
    }

    /**
     * Declares the names without initializing them; executeVariableDeclaration later supplies the
     * values.
     */
    private void predeclareVariableDeclaration(
            JsScope scope,
            JsStatement.VariableDeclaration declaration) {
        JsScope.BindingKind kind = bindingKind(declaration.kind());
        for (JsVariableDeclarator declarator : declaration.declarations()) {
            scope.declare(declarator.name(), kind);
        }
    }

    /**
     * Walks nested blocks, branches, loops and try clauses, declaring every var name in the given
     * scope unless it is already an own binding there.
     */
    private void hoistVars(JsScope scope, List<JsStatement> statements) {
        for (JsStatement statement : statements) {
            hoistVars(scope, statement);
        }
    }

    private void hoistVars(JsScope scope, JsStatement statement) {
        if (statement instanceof JsStatement.VariableDeclaration declaration) {
            if (declaration.kind() == JsStatement.VariableKind.VAR) {
                for (JsVariableDeclarator declarator : declaration.declarations()) {
                    if (!scope.hasOwn(declarator.name())) {
                        scope.declare(declarator.name(), JsScope.BindingKind.VAR);
                    }
                }
            }
        } else if (!(statement instanceof JsStatement.FunctionDeclaration)
                && !(statement instanceof JsStatement.AsyncFunctionDeclaration)) {
            if (statement instanceof JsStatement.Block block) {
                hoistVars(scope, block.statements());
            } else if (statement instanceof JsStatement.If branch) {
                hoistVars(scope, branch.whenTrue());
                if (branch.whenFalse() != null) {
                    hoistVars(scope, branch.whenFalse());
                }
            } else if (statement instanceof JsStatement.While loop) {
                hoistVars(scope, loop.body());
            } else if (statement instanceof JsStatement.DoWhile doWhileLoop) {
                hoistVars(scope, doWhileLoop.body());
            } else if (statement instanceof JsStatement.For forLoop) {
                // Only a var header is hoisted; let and const headers belong to the loop's own
                // scope.
                if (forLoop.initializer()
                        instanceof JsStatement.VariableDeclaration initDeclaration
                        && initDeclaration.kind() == JsStatement.VariableKind.VAR) {
                    hoistVars(scope, initDeclaration);
                }
                hoistVars(scope, forLoop.body());
            } else if (statement instanceof JsStatement.ForOf forOfLoop) {
                if (forOfLoop.binding()
                        instanceof JsStatement.VariableDeclaration bindingDeclaration
                        && bindingDeclaration.kind() == JsStatement.VariableKind.VAR) {
                    hoistVars(scope, bindingDeclaration);
                }
                hoistVars(scope, forOfLoop.body());
            } else if (statement instanceof JsStatement.Try guarded) {
                // All three try clauses are scanned, so a var declared inside a catch body is
                // hoisted too.
                hoistVars(scope, guarded.body().statements());
                if (guarded.catchClause() != null) {
                    hoistVars(scope, guarded.catchClause().body().statements());
                }
                if (guarded.finallyBlock() != null) {
                    hoistVars(scope, guarded.finallyBlock().statements());
                }
            }
        }
    }

    private static JsScope.BindingKind bindingKind(JsStatement.VariableKind kind) {
        return switch (kind) {
            case LET -> JsScope.BindingKind.LET;
            case CONST -> JsScope.BindingKind.CONST;
            case VAR -> JsScope.BindingKind.VAR;
        };
    }

    /**
     * Turns a Java null into undefined so guest code never sees null references from the host.
     */
    private static JsValue safe(JsValue value) {
        return Objects.requireNonNullElse(value, JsUndefined.INSTANCE);
    }

    /**
     * Returns an immutable list with null elements replaced by undefined.
     */
    private static List<JsValue> safeArguments(List<JsValue> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return List.of();
        }
        List<JsValue> safe = new ArrayList<>(arguments.size());
        for (JsValue argument : arguments) {
            safe.add(safe(argument));
        }
        return List.copyOf(safe);
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("The JavaScript interpreter is closed");
        }
    }

    private void recordFault(JsRuntimeFault fault, JsSourceSpan span) {
        // The first recorded fault wins, so the trace points at where the failure started rather
        // than at the layers it unwound through.
        if (lastFaultTrace != null) {
            return;
        }
        // At most 64 frames are kept, innermost first.
        List<String> frames = functionStack.stream().limit(64).toList();
        lastFaultTrace = new JsRuntimeTrace(
                fault.kind(),
                fault.getMessage(),
                span.sourceName(),
                span.start().line(),
                span.start().column(),
                frames);
    }

    /**
     * Stands in for a short-circuited optional chain: reads give undefined, delete reports true,
     * and writes raise a TypeError.
     */
    private enum UndefinedReference implements Reference {
        INSTANCE;

        @Override
        public JsValue get() {
            return JsUndefined.INSTANCE;
        }

        @Override
        public void set(JsValue value) {
            throw JsRuntimeFault.typeError("Invalid optional-chain assignment");
        }

        @Override
        public boolean delete() {
            return true;
        }
    }

    /**
     * A guest async function: each call returns a promise at once and runs the body through an
     * AsyncExecution that can pause at direct awaits.
     */
    private final class AsyncUserFunction extends JsFunction {
        private final List<JsFunctionParameter> parameters;
        private final JsStatement.Block body;
        private final JsScope closure;

        private AsyncUserFunction(
                JsHeap owningHeap,
                String name,
                List<JsFunctionParameter> parameters,
                JsStatement.Block body,
                JsScope closure) {
            super(owningHeap, name, parameters.size());
            this.parameters = List.copyOf(parameters);
            this.body = Objects.requireNonNull(body, "body");
            this.closure = Objects.requireNonNull(closure, "closure");
        }

        @Override
        public JsValue call(JsValue thisValue, List<JsValue> arguments) {
            requireAlive();
            JsPromiseRuntime runtime = promises;
            // The promise runtime is read on every call, so async functions defined before
            // installPromiseRuntime work once it has been installed.
            if (runtime == null) {
                throw JsRuntimeFault.typeError("Async functions require the screen event loop");
            }
            // The returned promise exists before the body starts, so failures during parameter
            // binding or before the first await reject it instead of reaching the caller.
            JsPromise result = runtime.pending();
            functionStack.push(functionName());
            try {
                JsScope functionScope = closure.childFunction();
                JsValue effectiveThis = safe(thisValue);
                // Parameters are declared and initialized one at a time, so a default may refer to
                // earlier parameters; a default is used when the argument is missing or explicitly
                // undefined.
                for (int index = 0; index < parameters.size(); index++) {
                    JsFunctionParameter parameter = parameters.get(index);
                    functionScope.declare(parameter.name(), JsScope.BindingKind.PARAMETER);
                    JsValue value = index < arguments.size()
                            ? arguments.get(index) : JsUndefined.INSTANCE;
                    if (value == JsUndefined.INSTANCE && parameter.defaultValue() != null) {
                        value = evaluate(functionScope, effectiveThis, parameter.defaultValue());
                    }
                    functionScope.initialize(parameter.name(), value);
                }
                prepareStatementList(functionScope, body.statements());
                // The body runs synchronously up to its first direct await before call returns.
                new AsyncExecution(this, functionScope, effectiveThis, result).resume(0);
            } catch (ThrowCompletion thrown) {
                runtime.reject(result, thrown.value);
            } catch (ReturnCompletion returned) {
                runtime.resolve(result, returned.value);
            } catch (JsRuntimeFault fault) {
                runtime.reject(result, faultValue(fault));
            } finally {
                functionStack.pop();
            }
            return result;
        }

        @Override
        public void traceHeap(Consumer<JsValue> visitor) {
            super.traceHeap(visitor);
            // Values captured by the closure are reported to the heap visitor along with the
            // function's own references.
            for (JsValue value : closure.reachableValues()) {
                visitor.accept(value);
            }
        }
    }

    /**
     * NONE means the statement has no direct await and runs normally, SKIPPED means a ??= with a
     * non-nullish target is passed over, and SUSPENDED means a continuation was scheduled and the
     * current pass must stop.
     */
    private enum AwaitDisposition {
        NONE,
        SKIPPED,
        SUSPENDED
    }

    /**
     * Per-call state of an async function: the function scope, the this value and the result
     * promise that the final or failing statement settles.
     */
    private final class AsyncExecution {
        private final AsyncUserFunction owner;
        private final JsScope scope;
        private final JsValue thisValue;
        private final JsPromise result;

        private AsyncExecution(
                AsyncUserFunction owner,
                JsScope scope,
                JsValue thisValue,
                JsPromise result) {
            this.owner = owner;
            this.scope = scope;
            this.thisValue = thisValue;
            this.result = result;
        }

        private void resume(int statementIndex) {
            // The name is pushed only if it is not already on top, which covers both the first
            // synchronous pass, where call has already pushed it, and later resumptions from
            // promise callbacks, where the stack holds other frames or none.
            boolean pushed = functionStack.isEmpty()
                    || !functionStack.peek().equals(owner.functionName());
            if (pushed) {
                functionStack.push(owner.functionName());
            }
            try {
                List<JsStatement> statements = owner.body.statements();
                // Only top-level statements of the body can suspend; each resumption continues
                // from the statement after the await.
                for (int index = statementIndex; index < statements.size(); index++) {
                    JsStatement statement = statements.get(index);
                    AwaitDisposition disposition = suspendIfDirectAwait(statement, index + 1);
                    if (disposition == AwaitDisposition.SUSPENDED) {
                        return;
                    }
                    if (disposition != AwaitDisposition.SKIPPED) {
                        // An await nested anywhere else in a statement, such as inside an if or a
                        // loop, is rejected before the statement runs.
                        if (containsAwait(statement)) {
                            throw JsRuntimeFault.syntaxError(
                                    "This async subset requires await as a direct initializer, assignment, expression, return or throw value");
                        }
                        executeStatement(scope, thisValue, statement);
                    }
                }
                // Running off the end resolves the promise with undefined.
                promises.resolve(result, JsUndefined.INSTANCE);
            } catch (ReturnCompletion returned) {
                promises.resolve(result, returned.value);
            } catch (ThrowCompletion thrown) {
                promises.reject(result, thrown.value);
            } catch (JsRuntimeFault fault) {
                promises.reject(result, faultValue(fault));
            } finally {
                if (pushed) {
                    functionStack.pop();
                }
            }
        }

        /**
         * Recognizes five forms, each with the await as the whole value: a single-binding
         * declaration, an await expression statement, an assignment, a return value and a throw
         * value.
         */
        private AwaitDisposition suspendIfDirectAwait(JsStatement statement, int nextIndex) {
            if (statement instanceof JsStatement.VariableDeclaration declaration) {
                JsVariableDeclarator awaited = null;
                for (JsVariableDeclarator declarator : declaration.declarations()) {
                    if (declarator.initializer() instanceof JsExpression.Await) {
                        // A declaration that awaits must have exactly one declarator, so let a =
                        // 1, b = await p faults.
                        if (awaited != null || declaration.declarations().size() != 1) {
                            throw JsRuntimeFault.syntaxError(
                                    "Awaited declarations must contain exactly one binding");
                        }
                        awaited = declarator;
                    }
                }
                if (awaited != null) {
                    JsVariableDeclarator binding = awaited;
                    JsExpression.Await expression = (JsExpression.Await) binding.initializer();
                    // After the await, var names (already declared by hoisting) are assigned and
                    // let or const names are initialized, then execution continues with the next
                    // statement.
                    suspend(expression, value -> {
                        if (declaration.kind() == JsStatement.VariableKind.VAR) {
                            scope.assign(binding.name(), value);
                        } else {
                            scope.initialize(binding.name(), value);
                        }
                        resume(nextIndex);
                    });
                    return AwaitDisposition.SUSPENDED;
                }
            }
            if (statement instanceof JsStatement.Expression expression) {
                if (expression.expression() instanceof JsExpression.Await awaited) {
                    suspend(awaited, ignored -> resume(nextIndex));
                    return AwaitDisposition.SUSPENDED;
                }
                if (expression.expression() instanceof JsExpression.Assignment assignment
                        && assignment.value() instanceof JsExpression.Await assignedAwait) {
                    // The target is resolved, and for compound operators its old value read,
                    // before suspension; with x = 1, x += await p where p gives 2 stores 3 even if
                    // x changed while waiting.
                    Reference reference = resolveReference(scope, thisValue, assignment.target());
                    JsValue previous = assignment.operator() == JsExpression.AssignmentOperator.ASSIGN
                            ? JsUndefined.INSTANCE : reference.get();
                    if (assignment.operator() == JsExpression.AssignmentOperator.NULLISH
                            && !nullish(previous)) {
                        // The statement is skipped without evaluating the awaited expression.
                        return AwaitDisposition.SKIPPED;
                    }
                    suspend(assignedAwait, value -> {
                        // Plain = and ??= store the awaited value directly; other operators
                        // combine it with the value read before suspension.
                        if (assignment.operator() == JsExpression.AssignmentOperator.ASSIGN) {
                            reference.set(value);
                        } else if (assignment.operator() == JsExpression.AssignmentOperator.NULLISH) {
                            reference.set(value);
                        } else {
                            reference.set(applyAssignment(assignment.operator(), previous, value));
                        }
                        resume(nextIndex);
                    });
                    return AwaitDisposition.SUSPENDED;
                }
            }
            if (statement instanceof JsStatement.Return returned
                    && returned.value() instanceof JsExpression.Await awaited) {
                // return await settles the promise straight away and never resumes, so later
                // statements do not run.
                suspend(awaited, value -> promises.resolve(result, value));
                return AwaitDisposition.SUSPENDED;
            }
            if (statement instanceof JsStatement.Throw thrown
                    && thrown.value() instanceof JsExpression.Await awaited) {
                // throw await rejects the promise with the awaited value.
                suspend(awaited, value -> promises.reject(result, value));
                return AwaitDisposition.SUSPENDED;
            }
            return AwaitDisposition.NONE;
        }

        private void suspend(JsExpression.Await awaited, Consumer<JsValue> continuation) {
            // The awaited expression runs now, synchronously; only the continuation is deferred.
            JsValue value = evaluate(scope, thisValue, awaited.expression());
            // Wrapping through resolved means plain values and promises are both awaited through
            // then.
            JsPromise source = promises.resolved(value);
            // The list handed to each native callback holds the scope's reachable values, the
            // result promise and the awaited promise.
            List<JsValue> roots = new ArrayList<>(scope.reachableValues());
            roots.add(result);
            roots.add(source);
            JsFunction fulfilled = heap.nativeFunction("awaitFulfilled", 1, roots,
                    (ignored, arguments) -> {
                continuation.accept(argument(arguments, 0));
                return JsUndefined.INSTANCE;
            });
            JsFunction rejected = heap.nativeFunction("awaitRejected", 1, roots,
                    (ignored, arguments) -> {
                // A rejected await rejects the result promise directly, so no guest try/catch in
                // the body sees it.
                promises.reject(result, argument(arguments, 0));
                return JsUndefined.INSTANCE;
            });
            promises.then(source, fulfilled, rejected);
        }
    }

    /**
     * Syntactic scan for await in a statement; function expressions are not entered, since they
     * fall through to the default case in the expression scan.
     */
    private static boolean containsAwait(JsStatement statement) {
        if (statement instanceof JsStatement.Expression expressionStatement) {
            return containsAwait(expressionStatement.expression());
        }
        if (statement instanceof JsStatement.VariableDeclaration declaration) {
            return declaration.declarations().stream()
                    .anyMatch(declarator -> declarator.initializer() != null
                            && containsAwait(declarator.initializer()));
        }
        if (statement instanceof JsStatement.Block block) {
            return block.statements().stream().anyMatch(JsInterpreter::containsAwait);
        }
        if (statement instanceof JsStatement.If branch) {
            return containsAwait(branch.condition()) || containsAwait(branch.whenTrue())
                    || branch.whenFalse() != null && containsAwait(branch.whenFalse());
        }
        if (statement instanceof JsStatement.While loop) {
            return containsAwait(loop.condition()) || containsAwait(loop.body());
        }
        if (statement instanceof JsStatement.DoWhile doWhileLoop) {
            return containsAwait(doWhileLoop.body()) || containsAwait(doWhileLoop.condition());
        }
        if (statement instanceof JsStatement.For forLoop) {
            // Only a statement initializer is scanned in a for header, followed by its condition,
            // update and body.
            return forLoop.initializer() instanceof JsStatement init && containsAwait(init)
                    || forLoop.condition() != null && containsAwait(forLoop.condition())
                    || forLoop.update() != null && containsAwait(forLoop.update())
                    || containsAwait(forLoop.body());
        }
        if (statement instanceof JsStatement.ForOf forOfLoop) {
            return containsAwait(forOfLoop.iterable()) || containsAwait(forOfLoop.body());
        }
        if (statement instanceof JsStatement.Return returned) {
            return returned.value() != null && containsAwait(returned.value());
        }
        if (statement instanceof JsStatement.Throw thrown) {
            return containsAwait(thrown.value());
        }
        if (statement instanceof JsStatement.Try guarded) {
            return containsAwait(guarded.body())
                    || guarded.catchClause() != null && containsAwait(guarded.catchClause().body())
                    || guarded.finallyBlock() != null && containsAwait(guarded.finallyBlock());
        }
        return false;
    }

    /**
     * Member property names are plain strings, so only the object part of a member is scanned;
     * null sub-expressions fall into case null and count as no await.
     */
    private static boolean containsAwait(JsExpression expression) {
        if (expression instanceof JsExpression.Await) {
            return true;
        }
        return switch (expression) {
            case JsExpression.Grouping grouping -> containsAwait(grouping.expression());
            case JsExpression.TemplateLiteral template -> template.interpolations().stream()
                    .anyMatch(JsInterpreter::containsAwait);
            case JsExpression.ArrayLiteral array -> array.elements().stream()
                    .anyMatch(JsInterpreter::containsAwait);
            case JsExpression.ObjectLiteral object -> object.properties().stream()
                    .anyMatch(property -> containsAwait(property.value()));
            case JsExpression.Member member -> containsAwait(member.object());
            case JsExpression.Index index -> containsAwait(index.object())
                    || containsAwait(index.index());
            case JsExpression.Call call -> containsAwait(call.callee())
                    || call.arguments().stream().anyMatch(JsInterpreter::containsAwait);
            case JsExpression.Construct construct -> containsAwait(construct.constructor())
                    || construct.arguments().stream().anyMatch(JsInterpreter::containsAwait);
            case JsExpression.Unary unary -> containsAwait(unary.operand());
            case JsExpression.Binary binary -> containsAwait(binary.left())
                    || containsAwait(binary.right());
            case JsExpression.Logical logical -> containsAwait(logical.left())
                    || containsAwait(logical.right());
            case JsExpression.Conditional conditional -> containsAwait(conditional.condition())
                    || containsAwait(conditional.whenTrue()) || containsAwait(conditional.whenFalse());
            case JsExpression.Assignment assignment -> containsAwait(assignment.target())
                    || containsAwait(assignment.value());
            case JsExpression.Update update -> containsAwait(update.target());
            case JsExpression.Sequence sequence -> sequence.expressions().stream()
                    .anyMatch(JsInterpreter::containsAwait);
            case null, default -> false;
        };
    }

    /**
     * A guest function or arrow: each call gets a new function scope chained to the closure
     * captured at creation.
     */
    private final class UserFunction extends JsFunction {
        private final List<JsFunctionParameter> parameters;
        private final JsStatement.Block body;
        private final JsExpression expressionBody;
        private final JsScope closure;
        private final JsValue lexicalThis;
        private final boolean arrow;

        private UserFunction(
                JsHeap owningHeap,
                String name,
                List<JsFunctionParameter> parameters,
                JsStatement.Block body,
                JsExpression expressionBody,
                JsScope closure,
                JsValue lexicalThis,
                boolean arrow) {
            super(owningHeap, name, parameters.size());
            this.parameters = List.copyOf(parameters);
            this.body = body;
            this.expressionBody = expressionBody;
            this.closure = closure;
            this.lexicalThis = lexicalThis;
            this.arrow = arrow;
        }

        @Override
        public JsValue call(JsValue thisValue, List<JsValue> arguments) {
            requireAlive();
            // The name stays on the function stack only for the duration of the call, so fault
            // traces list exactly the active calls.
            functionStack.push(functionName());
            try {
                return callBody(thisValue, arguments);
            } finally {
                functionStack.pop();
            }
        }

        private JsValue callBody(JsValue thisValue, List<JsValue> arguments) {
            JsScope functionScope = closure.childFunction();
            // Arrows ignore the call's this and use the one captured at creation; other functions
            // use the passed this, with null turned into undefined.
            JsValue effectiveThis = arrow ? lexicalThis : safe(thisValue);
            for (int index = 0; index < parameters.size(); index++) {
                JsFunctionParameter parameter = parameters.get(index);
                // Parameters are declared and initialized in order, so function f(a, b = a) sees a
                // when b defaults; missing and undefined arguments both trigger the default.
                functionScope.declare(parameter.name(), JsScope.BindingKind.PARAMETER);
                JsValue value = index < arguments.size()
                        ? arguments.get(index) : JsUndefined.INSTANCE;
                if (value == JsUndefined.INSTANCE && parameter.defaultValue() != null) {
                    value = evaluate(functionScope, effectiveThis, parameter.defaultValue());
                }
                functionScope.initialize(parameter.name(), value);
            }
            if (body == null) {
                // Expression-bodied arrows return the expression's value directly with no hoisting
                // pass.
                return evaluate(functionScope, effectiveThis, expressionBody);
            }
            prepareStatementList(functionScope, body.statements());
            try {
                executeStatementList(functionScope, effectiveThis, body.statements());
                // A block body that finishes without return yields undefined; a guest throw is not
                // caught here and reaches the caller.
                return JsUndefined.INSTANCE;
            } catch (ReturnCompletion returned) {
                return returned.value;
            } catch (BreakCompletion ignored) {
                // A break or continue that escapes the body has no loop to target and becomes a
                // SyntaxError fault.
                throw JsRuntimeFault.syntaxError("Illegal break statement");
            } catch (ContinueCompletion ignored) {
                throw JsRuntimeFault.syntaxError("Illegal continue statement");
            }
        }

        @Override
        public void traceHeap(Consumer<JsValue> visitor) {
            super.traceHeap(visitor);
            for (JsValue value : closure.reachableValues()) {
                visitor.accept(value);
            }
            // lexicalThis is reported for every function, including non-arrows that never use it.
            visitor.accept(lexicalThis);
        }
    }

    /**
     * An assignable or callable place; thisValue supplies the receiver for a method call and is
     * undefined unless overridden.
     */
    private interface Reference {
        JsValue get();
        void set(JsValue value);
        boolean delete();

        default JsValue thisValue() {
            return JsUndefined.INSTANCE;
        }
    }

    /**
     * The identifier is looked up on every get and set, so a reference created before a binding
     * changes sees the later value.
     */
    private record ScopeReference(JsScope scope, String name) implements Reference {
        @Override
        public JsValue get() {
            return scope.get(name);
        }

        @Override
        public void set(JsValue value) {
            scope.assign(name, value);
        }

        @Override
        public boolean delete() {
            // Variables cannot be deleted; delete x returns false.
            return false;
        }
    }

    private final class ObjectReference implements Reference {
        private final JsObject object;
        private final String property;

        private ObjectReference(JsObject object, String property) {
            this.object = object;
            this.property = property;
        }

        @Override
        public JsValue get() {
            // Reads go through intrinsicProperty so arrays show their built-in methods unless an
            // own property shadows them.
            return intrinsicProperty(object, property);
        }

        @Override
        public void set(JsValue value) {
            object.set(property, value);
        }

        @Override
        public boolean delete() {
            return object.delete(property);
        }

        @Override
        public JsValue thisValue() {
            // Calls through this reference use the object as this.
            return object;
        }
    }

    /**
     * Numbers, booleans and other non-object primitives have no properties here: reads give
     * undefined, so (5).toFixed() raises not-callable, and writes raise a TypeError.
     */
    private static final class PrimitiveReference implements Reference {
        private final JsValue receiver;
        private final String property;

        private PrimitiveReference(JsValue receiver, String property) {
            this.receiver = receiver;
            this.property = property;
        }

        @Override
        public JsValue get() {
            return JsUndefined.INSTANCE;
        }

        @Override
        public void set(JsValue value) {
            throw JsRuntimeFault.typeError("Cannot assign property " + property + " on primitive value");
        }

        @Override
        public boolean delete() {
            return true;
        }

        @Override
        public JsValue thisValue() {
            // The primitive is still passed as this if the read value is somehow called.
            return receiver;
        }
    }

    private final class StringReference implements Reference {
        private final JsString string;
        private final String property;

        private StringReference(JsString string, String property) {
            this.string = string;
            this.property = property;
        }

        /**
         * Builds the requested string member on each read; length and numeric indexes count UTF-16
         * units, not code points.
         */
        @Override
        public JsValue get() {
            if ("length".equals(property)) {
                // The length counts UTF-16 units, so one emoji made of a surrogate pair has length
                // 2.
                return new JsNumber(string.value().length());
            }
            if ("toLowerCase".equals(property)) {
                return heap.nativeFunction("toLowerCase", 0, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "toLowerCase");
                    // Case conversion is charged in proportion to the string length, with a
                    // minimum of one unit; Locale.ROOT keeps the result independent of the host
                    // locale.
                    budget.charge(Math.max(1, target.value().length()));
                    return heap.string(target.value().toLowerCase(Locale.ROOT));
                });
            }
            if ("toUpperCase".equals(property)) {
                return heap.nativeFunction("toUpperCase", 0, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "toUpperCase");
                    budget.charge(Math.max(1, target.value().length()));
                    return heap.string(target.value().toUpperCase(Locale.ROOT));
                });
            }
            if ("includes".equals(property)) {
                return heap.nativeFunction("includes", 1, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "includes");
                    String searched = JsValues.toJavaString(
                            arguments.isEmpty() ? JsUndefined.INSTANCE : arguments.get(0));
                    // The start position is clamped to between 0 and the length, and the charge
                    // covers only the characters left to search.
                    int start = normalizeStringPosition(
                            arguments.size() > 1 ? arguments.get(1) : JsNumber.ZERO,
                            target.value().length());
                    budget.charge(Math.max(1, target.value().length() - start));
                    return JsBoolean.of(target.value().indexOf(searched, start) >= 0);
                });
            }
            if ("trim".equals(property)) {
                return heap.nativeFunction("trim", 0, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "trim");
                    budget.charge(Math.max(1, target.value().length()));
                    // Trimming uses javascriptWhitespace, which covers more characters than
                    // String.trim.
                    return heap.string(trimJavascriptWhitespace(target.value()));
                });
            }
            if ("trimStart".equals(property)) {
                return heap.nativeFunction("trimStart", 0, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "trimStart");
                    budget.charge(Math.max(1, target.value().length()));
                    return heap.string(target.value().substring(javascriptTrimStart(target.value())));
                });
            }
            if ("trimEnd".equals(property)) {
                return heap.nativeFunction("trimEnd", 0, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "trimEnd");
                    budget.charge(Math.max(1, target.value().length()));
                    return heap.string(target.value().substring(0, javascriptTrimEnd(target.value())));
                });
            }
            if ("startsWith".equals(property)) {
                return heap.nativeFunction("startsWith", 1, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "startsWith");
                    String searched = JsValues.toJavaString(argument(arguments, 0));
                    // Java's startsWith with an offset returns false when the prefix does not fit
                    // after it.
                    int start = normalizeStringPosition(argument(arguments, 1), target.value().length());
                    budget.charge(Math.max(1, searched.length()));
                    return JsBoolean.of(target.value().startsWith(searched, start));
                });
            }
            if ("endsWith".equals(property)) {
                return heap.nativeFunction("endsWith", 1, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "endsWith");
                    String searched = JsValues.toJavaString(argument(arguments, 0));
                    // end marks where the match must finish; 'hello'.endsWith('ll', 4) tries index
                    // 2 and returns true, and a negative start returns false.
                    int end = arguments.size() < 2 || arguments.get(1) == JsUndefined.INSTANCE
                            ? target.value().length()
                            : normalizeStringPosition(arguments.get(1), target.value().length());
                    budget.charge(Math.max(1, searched.length()));
                    int start = end - searched.length();
                    return JsBoolean.of(start >= 0 && target.value().startsWith(searched, start));
                });
            }
            if ("slice".equals(property)) {
                return heap.nativeFunction("slice", 2, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "slice");
                    int length = target.value().length();
                    // Negative indexes count from the end and an end before start yields an empty
                    // string, so 'hello'.slice(-3, -1) gives 'll'.
                    int start = normalizeStringSliceIndex(argument(arguments, 0), length, 0);
                    int end = arguments.size() < 2 || arguments.get(1) == JsUndefined.INSTANCE
                            ? length : normalizeStringSliceIndex(arguments.get(1), length, length);
                    return heap.string(target.value().substring(start, Math.max(start, end)));
                });
            }
            if ("substring".equals(property)) {
                return heap.nativeFunction("substring", 2, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "substring");
                    int length = target.value().length();
                    int start = normalizeStringPosition(argument(arguments, 0), length);
                    int end = arguments.size() < 2 || arguments.get(1) == JsUndefined.INSTANCE
                            ? length : normalizeStringPosition(arguments.get(1), length);
                    // Negative positions become 0 and the two ends are swapped when reversed, so
                    // 'hello'.substring(4, 1) gives 'ell'.
                    return heap.string(target.value().substring(Math.min(start, end), Math.max(start, end)));
                });
            }
            if ("replace".equals(property) || "replaceAll".equals(property)) {
                // Both names share one implementation; the flag decides whether the first match or
                // every match is replaced, and the search is plain text.
                boolean all = "replaceAll".equals(property);
                return heap.nativeFunction(property, 2, (receiver, arguments) -> {
                    JsString target = requireString(receiver, property);
                    String searched = JsValues.toJavaString(argument(arguments, 0));
                    JsValue replacement = argument(arguments, 1);
                    return heap.string(replaceString(target, searched, replacement, all));
                });
            }
            if ("split".equals(property)) {
                return heap.nativeFunction("split", 2, (receiver, arguments) -> {
                    JsString target = requireString(receiver, "split");
                    // Without a limit the budget's maximum array length caps the parts; a limit of
                    // 0 returns an empty array.
                    int maximum = arguments.size() < 2 || arguments.get(1) == JsUndefined.INSTANCE
                            ? budget.limits().collections().maxArrayLength()
                            : normalizeArrayLimit(arguments.get(1));
                    JsArray result = heap.array();
                    if (maximum == 0) {
                        return result;
                    }
                    // A missing or undefined separator returns the whole string as the only
                    // element.
                    if (arguments.isEmpty() || arguments.get(0) == JsUndefined.INSTANCE) {
                        result.push(List.of(target));
                        return result;
                    }
                    String separator = JsValues.toJavaString(arguments.get(0));
                    // An empty separator splits into single UTF-16 units, unlike for-of, which
                    // splits by code point.
                    if (separator.isEmpty()) {
                        for (int charIndex = 0; charIndex < target.value().length()
                                && result.length() < maximum; charIndex++) {
                            budget.charge(1);
                            result.push(List.of(
                                    heap.string(String.valueOf(target.value().charAt(charIndex)))));
                        }
                        return result;
                    }
                    int start = 0;
                    // 'a,b,,c'.split(',') gives a, b, an empty string and c; with a limit of 2 it
                    // stops after a and b and the remainder is not appended.
                    while (result.length() < maximum) {
                        budget.charge(1);
                        int match = target.value().indexOf(separator, start);
                        if (match < 0) {
                            break;
                        }
                        result.push(List.of(heap.string(target.value().substring(start, match))));
                        if (result.length() >= maximum) {
                            return result;
                        }
                        start = match + separator.length();
                    }
                    if (result.length() < maximum) {
                        result.push(List.of(heap.string(target.value().substring(start))));
                    }
                    return result;
                });
            }
            try {
                // Numeric names index single UTF-16 units, so 'abc'[1] gives 'b'; out-of-range
                // indexes read undefined.
                int index = Integer.parseInt(property);
                if (index >= 0 && index < string.value().length()) {
                    return heap.string(String.valueOf(string.value().charAt(index)));
                }
            } catch (NumberFormatException ignored) {
                // Handled below as a missing property.
            }
            return JsUndefined.INSTANCE;
        }

        @Override
        public void set(JsValue value) {
            // String values are immutable, so any property write raises a TypeError.
            throw JsRuntimeFault.typeError("String properties are read-only");
        }

        @Override
        public boolean delete() {
            return false;
        }

        @Override
        public JsValue thisValue() {
            return string;
        }
    }

    private static JsString requireString(JsValue receiver, String method) {
        if (receiver instanceof JsString string) {
            return string;
        }
        throw JsRuntimeFault.typeError("String." + method + " called on incompatible value");
    }

    /**
     * Absolute position for includes, startsWith, endsWith and substring: NaN and negatives give
     * 0, fractions floor and values cap at length; unlike normalizeStart, negatives never count
     * from the end.
     */
    private static int normalizeStringPosition(JsValue raw, int length) {
        double number = JsValues.toNumber(raw);
        if (Double.isNaN(number) || number <= 0) {
            return 0;
        }
        if (number == Double.POSITIVE_INFINITY) {
            return length;
        }
        long integer = (long) Math.floor(number);
        return (int) Math.min(length, integer);
    }

    /**
     * Limit for split: NaN and non-positive values give 0, fractions floor, so 2.5 gives 2, and
     * the budget's maximum array length caps the result.
     */
    private int normalizeArrayLimit(JsValue raw) {
        double number = JsValues.toNumber(raw);
        if (Double.isNaN(number) || number <= 0) {
            return 0;
        }
        if (number == Double.POSITIVE_INFINITY) {
            return budget.limits().collections().maxArrayLength();
        }
        return (int) Math.min(
                budget.limits().collections().maxArrayLength(),
                Math.floor(number));
    }

    /**
     * Like normalizeStart, but an undefined argument returns the supplied fallback instead of
     * being converted.
     */
    private static int normalizeStringSliceIndex(JsValue raw, int length, int fallback) {
        if (raw == JsUndefined.INSTANCE) {
            return fallback;
        }
        double number = JsValues.toNumber(raw);
        if (Double.isNaN(number)) {
            return 0;
        }
        if (number == Double.POSITIVE_INFINITY) {
            return length;
        }
        if (number == Double.NEGATIVE_INFINITY) {
            return 0;
        }
        long integer = (long) (number < 0 ? Math.ceil(number) : Math.floor(number));
        if (integer < 0) {
            return (int) Math.max(0, length + integer);
        }
        return (int) Math.min(length, integer);
    }

    /**
     * Copies text between matches and appends each replacement; a function replacement is called
     * with the matched text, its offset and the whole string, and $& in the result becomes the
     * matched text while other $ patterns stay literal.
     */
    private String replaceString(JsString target, String searched, JsValue replacement, boolean all) {
        String source = target.value();
        StringBuilder output = new StringBuilder();
        int cursor = 0;
        int replacements = 0;
        while (cursor <= source.length()) {
            budget.charge(1);
            int match = source.indexOf(searched, cursor);
            // Plain replace stops after the first replacement; replaceAll continues until no match
            // remains.
            if (match < 0 || (!all && replacements > 0)) {
                break;
            }
            output.append(source, cursor, match);
            JsValue replacementValue = replacement instanceof JsFunction
                    ? invoke(replacement, JsUndefined.INSTANCE,
                            List.of(heap.string(searched), number(match), target))
                    : replacement;
            String text = JsValues.toJavaString(replacementValue).replace("$&", searched);
            output.append(text);
            if (output.length() > budget.limits().collections().maxStringCharacters()) {
                throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
            }
            replacements++;
            // An empty search matches before every character and once at the end, so
            // replaceAll('', '-') on ab gives -a-b- while replace gives -ab.
            if (searched.isEmpty()) {
                if (match == source.length()) {
                    // Setting the cursor past the end signals that the whole source has been
                    // consumed and no tail copy is needed.
                    cursor = source.length() + 1;
                    break;
                }
                output.append(source.charAt(match));
                cursor = match + 1;
            } else {
                cursor = match + searched.length();
            }
            if (!all) {
                break;
            }
        }
        if (cursor <= source.length()) {
            output.append(source.substring(cursor));
        }
        // Checked again after the tail is appended, since the tail alone can push the output over
        // the limit.
        if (output.length() > budget.limits().collections().maxStringCharacters()) {
            throw JsRuntimeFault.rangeError("String exceeds the runtime character limit");
        }
        return output.toString();
    }

    private static String trimJavascriptWhitespace(String value) {
        int start = javascriptTrimStart(value);
        int end = javascriptTrimEnd(value);
        return value.substring(start, end);
    }

    /**
     * Advances by whole code points, so a whitespace code point outside the basic plane is skipped
     * as one unit.
     */
    private static int javascriptTrimStart(String value) {
        int start = 0;
        while (start < value.length()) {
            int codePoint = value.codePointAt(start);
            if (!javascriptWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }
        return start;
    }

    /**
     * Walks back by code point with codePointBefore, mirroring javascriptTrimStart from the other
     * end.
     */
    private static int javascriptTrimEnd(String value) {
        int end = value.length();
        while (end > 0) {
            int codePoint = value.codePointBefore(end);
            if (!javascriptWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }
        return end;
    }

    /**
     * Combines Java's whitespace test and its Unicode space-separator test with one extra code
     * point listed explicitly.
     */
    private static boolean javascriptWhitespace(int codePoint) {
        return Character.isWhitespace(codePoint)
                || Character.isSpaceChar(codePoint)
                || codePoint == 0xfeff;
    }

    /**
     * Turns the sign of a three-way comparison into the result of one relational operator.
     */
    private enum Relational {
        LESS,
        LESS_EQUAL,
        GREATER,
        GREATER_EQUAL;

        private boolean test(int comparison) {
            return switch (this) {
                case LESS -> comparison < 0;
                case LESS_EQUAL -> comparison <= 0;
                case GREATER -> comparison > 0;
                case GREATER_EQUAL -> comparison >= 0;
            };
        }
    }

    /**
     * The four-argument Throwable constructor disables suppression and stack-trace capture, so
     * throwing these for ordinary control flow stays cheap.
     */
    private abstract static class Completion extends RuntimeException {
        private Completion() {
            super(null, null, false, false);
        }
    }

    private static final class ReturnCompletion extends Completion {
        private final JsValue value;

        private ReturnCompletion(JsValue value) {
            // A null value is stored as undefined, so catch sites never see null.
            this.value = safe(value);
        }
    }

    private static final class ThrowCompletion extends Completion {
        private final JsValue value;

        private ThrowCompletion(JsValue value) {
            this.value = safe(value);
        }
    }

    private static final class BreakCompletion extends Completion {
        /**
         * One shared instance suffices because it carries no state and captures no stack trace.
         */
        private static final BreakCompletion INSTANCE = new BreakCompletion();
    }

    private static final class ContinueCompletion extends Completion {
        private static final ContinueCompletion INSTANCE = new ContinueCompletion();
    }
}
