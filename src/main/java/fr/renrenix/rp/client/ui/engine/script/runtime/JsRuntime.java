/*
 * Compiles the scripts of one UI document and runs them for the life of that document. The start
 * method builds every part (interpreter, DOM mutator, event dispatcher, DOM bridge, event loop, UI
 * bridge, async-action coordinator and framework runtime) around one shared ScriptBudget, installs
 * the globals and runs the startup scripts in a single turn. After that the host drives the
 * runtime through dispatch, runFrame and the form-control methods. These drain pending async
 * actions, run microtask checkpoints and settle the framework inside a budget frame. A close
 * requested while a turn or frame is active is deferred until the next dispatch or runFrame ends.
 * Heap collection runs only outside any frame, with the globals, the document, event-loop
 * callbacks and pending async actions as roots.
 */
package fr.renrenix.rp.client.ui.engine.script.runtime;

import fr.renrenix.rp.client.ui.engine.action.UiActionRegistry;
import fr.renrenix.rp.client.ui.engine.action.UiAsyncActionRegistry;
import fr.renrenix.rp.client.ui.engine.cache.UiCacheManager;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.extension.UiFrameObserver;
import fr.renrenix.rp.client.ui.engine.focus.UiFocusManager;
import fr.renrenix.rp.client.ui.engine.form.UiFormController;
import fr.renrenix.rp.client.ui.engine.render.UiSelectControlPaint;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.bridge.RenrenixUiJsBridge;
import fr.renrenix.rp.client.ui.engine.script.bridge.JsHostObjects;
import fr.renrenix.rp.client.ui.engine.script.bridge.UiAsyncActionCoordinator;
import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.debug.JsStackFrame;
import fr.renrenix.rp.client.ui.engine.script.dom.JsDomBridge;
import fr.renrenix.rp.client.ui.engine.script.dom.UiDomHostHooks;
import fr.renrenix.rp.client.ui.engine.script.dom.UiDomMutator;
import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEvent;
import fr.renrenix.rp.client.ui.engine.script.dom.event.UiDomEventDispatcher;
import fr.renrenix.rp.client.ui.engine.script.eventloop.JsEventLoopGlobals;
import fr.renrenix.rp.client.ui.engine.script.eventloop.UiEventLoop;
import fr.renrenix.rp.client.ui.engine.script.framework.UiFrameworkJsFacade;
import fr.renrenix.rp.client.ui.engine.script.framework.UiFrameworkRuntime;
import fr.renrenix.rp.client.ui.engine.script.i18n.UiI18nRuntime;
import fr.renrenix.rp.client.ui.engine.script.interpreter.JsInterpreter;
import fr.renrenix.rp.client.ui.engine.script.interpreter.JsRuntimeTrace;
import fr.renrenix.rp.client.ui.engine.script.module.JsCompilationBundle;
import fr.renrenix.rp.client.ui.engine.script.module.JsCompiledScriptUnit;
import fr.renrenix.rp.client.ui.engine.script.module.JsModuleExecutor;
import fr.renrenix.rp.client.ui.engine.script.module.JsScriptCompiler;
import fr.renrenix.rp.client.ui.engine.script.module.JsScriptLoader;
import fr.renrenix.rp.client.ui.engine.script.module.JsScriptUnit;
import fr.renrenix.rp.client.ui.engine.script.module.ScriptLoadDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptAbort;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptClock;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;
import fr.renrenix.rp.client.ui.engine.script.source.JsDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourcePosition;
import fr.renrenix.rp.client.ui.engine.script.source.JsSourceSpan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Compiles and executes the scripts of one UI document.
 */
public final class JsRuntime implements AutoCloseable {
    /**
     * Upper bound for the pressure threshold that triggers an unforced collection. The real
     * threshold is the smaller of this and a sixteenth of the heap limit, never below 1.
     */
    private static final long MAX_AUTO_COLLECTION_PRESSURE_BYTES = 128 * 1024L;

    /**
     * Validated positive in start and also passed to the DOM mutator, so both share the same
     * generation number.
     */
    private final long generation;
    private final ScriptBudget budget;
    private final JsInterpreter interpreter;
    private final UiDomMutator dom;
    private final UiDomEventDispatcher events;
    private final JsDomBridge domBridge;
    private final UiEventLoop eventLoop;
    private final RenrenixUiJsBridge uiBridge;
    private final JsRuntimeObserver observer;
    private final UiFrameworkRuntime framework;
    private final UiAsyncActionCoordinator asyncActions;
    private final UiFrameObserver frameObserver;
    private final LongSupplier eventClock;
    /**
     * True only while dispatch is handling a gesture-initiated event. The ui global and its async
     * calls read it, and dispatch restores the previous value in its finally block so a nested
     * dispatch cannot leak its flag to the outer one.
     */
    private boolean userGesture;
    /**
     * Set by close when a turn or frame is still active; completeDeferredClose performs the real
     * close once both have ended.
     */
    private boolean closeRequested;
    /**
     * Once true, requireOpen rejects every public call and collectHeapIfNeeded does nothing.
     */
    private boolean closed;
    /**
     * Records that the forced idle collection has already run, so runFrame forces it only once per
     * idle stretch instead of on every idle frame.
     */
    private boolean idleHeapCollectionComplete;

    /**
     * Private: only start builds an instance, after every collaborator has been created.
     */
    private JsRuntime(
            long generation,
            ScriptBudget budget,
            JsInterpreter interpreter,
            UiDomMutator dom,
            UiDomEventDispatcher events,
            JsDomBridge domBridge,
            UiEventLoop eventLoop,
            RenrenixUiJsBridge uiBridge,
            JsRuntimeObserver observer,
            UiFrameworkRuntime framework,
            UiAsyncActionCoordinator asyncActions,
            UiFrameObserver frameObserver,
            LongSupplier eventClock
    ) {
        this.generation = generation;
        this.budget = budget;
        this.interpreter = interpreter;
        this.dom = dom;
        this.events = events;
        this.domBridge = domBridge;
        this.eventLoop = eventLoop;
        this.uiBridge = uiBridge;
        this.observer = observer;
        this.framework = framework;
        this.asyncActions = asyncActions;
        this.frameObserver = frameObserver;
        this.eventClock = eventClock;
    }

    /**
     * Startup goes in this order: validate the arguments, compile, build the budget and the
     * collaborators, install the globals, then run the startup scripts. A compilation that is not
     * executable throws JsRuntimeStartupException carrying LOAD and PARSE diagnostics before
     * anything closeable exists.
     */
    public static JsRuntime start(
            long generation,
            UiDocument document,
            UiResourcePath documentPath,
            ScriptLimits limits,
            HostConfig host
    ) {
        if (generation <= 0) {
            throw new IllegalArgumentException("generation must be positive");
        }
        // The path must be of HTML kind; require enforces this before compilation.
        UiDocument safeDocument = Objects.requireNonNull(document, "document");
        UiResourcePath safePath = Objects.requireNonNull(documentPath, "documentPath")
                .require(UiResourcePath.Kind.HTML);
        ScriptLimits safeLimits = Objects.requireNonNull(limits, "limits");
        HostConfig safeHost = Objects.requireNonNull(host, "host");

        JsScriptLoader loader = new JsScriptLoader(safeHost.caches(), safeLimits);
        JsCompilationBundle compilation = new JsScriptCompiler(safeHost.caches(), loader)
                .compile(safeDocument, safePath);
        if (!compilation.executable()) {
            throw new JsRuntimeStartupException(
                    "JavaScript compilation rejected",
                    compileDiagnostics(compilation)
            );
        }

        // The budget uses the host's watchdog clock and learns whether frame observation is
        // enabled. Every other part receives this one budget, so all of them share the same turn,
        // frame and resource accounting.
        ScriptBudget budget = new ScriptBudget(
                safeLimits,
                safeHost.watchdogClock()::getAsLong,
                safeHost.frameObserver().enabled()
        );
        // Each collaborator starts as null so the catch block can close exactly the parts built
        // before a failure; closePartial skips the nulls.
        JsInterpreter interpreter = null;
        UiDomMutator dom = null;
        UiDomEventDispatcher events = null;
        JsDomBridge domBridge = null;
        UiEventLoop eventLoop = null;
        RenrenixUiJsBridge uiBridge = null;
        UiFrameworkRuntime framework = null;
        UiAsyncActionCoordinator asyncActions = null;
        JsRuntime runtime = null;
        try {
            JsRuntimeObserver observer = JsRuntimeObserverRegistry.create();
            // Classic script names come first, then module-graph paths that are not yet in the
            // list. contains prevents duplicates, so a module that is also a listed script appears
            // only once.
            List<String> loadedNames = new ArrayList<>(compilation.scripts().stream()
                    .map(unit -> unit.script().source().name()).toList());
            for (UiResourcePath path : compilation.moduleGraph().modules().keySet()) {
                if (!loadedNames.contains(path.toString())) {
                    loadedNames.add(path.toString());
                }
            }
            observer.setLoadedScripts(loadedNames);

            interpreter = new JsInterpreter(budget);
            dom = new UiDomMutator(safeDocument, budget, generation);
            // Effectively final copies let the callbacks below capture the mutator and
            // interpreter, because the locals they copy are reassigned.
            UiDomMutator ownedDom = dom;
            JsInterpreter ownedInterpreter = interpreter;
            // Handler failures are recorded as EVENT diagnostics without stopping the dispatcher.
            // The last argument limits the dispatcher to elements that this runtime's mutator
            // owns.
            events = new UiDomEventDispatcher(
                    safeDocument.root(),
                    budget,
                    failure -> recordFailure(
                            observer,
                            ownedInterpreter,
                            JsRuntimeDiagnostic.Phase.EVENT,
                            failure.cause()
                    ),
                    element -> ownedDom.owns(element)
            );
            domBridge = new JsDomBridge(
                    interpreter.heap(),
                    dom,
                    events,
                    safeHost.domHooks(),
                    ownedInterpreter::call
            );
            // Each failed event-loop callback is recorded under the phase that matches its kind,
            // for example a timeout failure is recorded as TIMER.
            eventLoop = new UiEventLoop(budget, failure -> recordFailure(
                    observer,
                    ownedInterpreter,
                    phase(failure.kind()),
                    failure.cause()
            ));
            // The promise runtime links interpreter promises to the event loop's microtasks. It
            // must exist before the async-action coordinator, which settles promises through it.
            JsPromiseRuntime promiseRuntime = interpreter.installPromiseRuntime(eventLoop);
            uiBridge = new RenrenixUiJsBridge(
                    interpreter.heap(),
                    budget,
                    safeHost.actions(),
                    safeHost.asyncActions(),
                    safeHost.actionContexts(),
                    safeHost.closeRequest()
            );
            // The host's configure hook runs before activate, so any registration it makes is in
            // place when the bridge goes live.
            safeHost.configureBridge().accept(uiBridge);
            uiBridge.activate();
            asyncActions = new UiAsyncActionCoordinator(
                    interpreter.heap(),
                    promiseRuntime,
                    uiBridge
            );
            framework = UiFrameworkRuntime.create(
                    safeDocument,
                    interpreter,
                    dom,
                    events,
                    domBridge,
                    safeHost.domHooks(),
                    safeHost.translationResolver(),
                    safeHost.closeRequest()
            );
            // The globals are installed before the startup scripts run, because those scripts
            // refer to document, ui and console at top level.
            runtime = new JsRuntime(
                    generation,
                    budget,
                    interpreter,
                    dom,
                    events,
                    domBridge,
                    eventLoop,
                    uiBridge,
                    observer,
                    framework,
                    asyncActions,
                    safeHost.frameObserver(),
                    safeHost.eventClock()
            );
            runtime.installGlobals(safeHost);
            runtime.executeStartup(compilation);
            return runtime;
        } catch (RuntimeException | Error failure) {
            if (runtime != null) {
                JsRuntimeDiagnostic diagnostic = recordFailure(
                        runtime.observer,
                        runtime.interpreter,
                        JsRuntimeDiagnostic.Phase.STARTUP,
                        failure
                );
                List<JsRuntimeDiagnostic> diagnostics = List.of(diagnostic);
                runtime.close();
                if (failure instanceof JsRuntimeStartupException startup) {
                    throw startup;
                }
                throw new JsRuntimeStartupException(
                        Objects.requireNonNullElse(
                                failure.getMessage(),
                                "JavaScript startup failed"
                        ),
                        diagnostics
                );
            }
            // Before the runtime object exists there is no observer to report to, so only the
            // parts built so far are closed and the original failure is rethrown.
            closePartial(asyncActions, framework, domBridge, events, eventLoop, uiBridge, dom, interpreter, budget);
            throw failure;
        }
    }

    public long generation() {
        return generation;
    }

    /**
     * Returns true without running any script when the target is not attached. If a frame is
     * already active, the work joins it; otherwise it opens its own. The checkpoint before
     * dispatch flushes microtasks queued by drained async actions, and the one after flushes
     * promises the handlers created.
     */
    public boolean dispatch(UiElement target, DomEvent.Data data, boolean userGesture) {
        requireOpen();
        if (!events.isAttached(target)) {
            return true;
        }
        boolean previous = this.userGesture;
        this.userGesture = userGesture;
        try {
            if (budget.snapshot().frameActive()) {
                drainAsyncActions(eventClock.getAsLong());
                eventLoop.runMicrotaskCheckpoint();
                boolean result = events.dispatch(target, data);
                eventLoop.runMicrotaskCheckpoint();
                settleFramework();
                return result;
            }
            try (ScriptBudget.FrameScope ignored = budget.openFrame()) {
                drainAsyncActions(eventClock.getAsLong());
                eventLoop.runMicrotaskCheckpoint();
                boolean result = events.dispatch(target, data);
                eventLoop.runMicrotaskCheckpoint();
                settleFramework();
                return result;
            }
        } finally {
            this.userGesture = previous;
            completeDeferredClose();
            if (!closed) {
                collectHeapIfNeeded(false);
            }
        }
    }

    /**
     * The value is written into the DOM first so that listeners see it, then an "input" event is
     * dispatched and treated as a user gesture.
     */
    public void nativeValueChanged(UiElement element, String value) {
        requireOpen();
        dom.setValue(element, value);
        dispatch(element, DomEvent.Data.simple("input", true, true), true);
    }

    /**
     * Returns the number of callbacks the event loop ran, or 0 when it was idle. Pending loop work
     * or pending async actions clear the idle-collection flag, so the next idle frame forces one
     * collection.
     */
    public int runFrame(long nowNanos) {
        requireOpen();
        if (!eventLoop.isIdle() || asyncActions.pendingCount() > 0) {
            idleHeapCollectionComplete = false;
        }
        boolean observe = frameObserver.enabled();
        ScriptBudget.Snapshot before = observe ? budget.snapshot() : null;
        if (observe) {
            frameObserver.beginJavaScript();
        }
        try {
            drainAsyncActions(nowNanos);
            int callbacks = eventLoop.isIdle()
                    ? 0
                    : eventLoop.runFrame(Math.max(0L, nowNanos));
            settleFramework();
            return callbacks;
        } finally {
            // The counts are read before completeDeferredClose, which can close the event loop, so
            // the observer still receives this frame's figures.
            int timers = observe ? eventLoop.timerCount() : 0;
            int animationFrames = observe ? eventLoop.animationFrameCount() : 0;
            int microtasks = observe ? eventLoop.microtaskCount() : 0;
            try {
                completeDeferredClose();
                if (!closed) {
                    boolean idle = eventLoop.isIdle() && asyncActions.pendingCount() == 0;
                    // Busy, busy, idle, idle frames force a collection only on the first idle
                    // frame. There the flag is still false; afterwards it is true, so the second
                    // idle frame runs only the pressure check.
                    collectHeapIfNeeded(idle && !idleHeapCollectionComplete);
                    idleHeapCollectionComplete = idle;
                }
            } finally {
                if (observe) {
                    ScriptBudget.Snapshot after = budget.snapshot();
                    // The deltas use monotonicDelta, so a budget counter that goes backwards is
                    // reported as zero work rather than a negative number.
                    frameObserver.endJavaScript(
                            monotonicDelta(before.totalFrameOperations(),
                                    after.totalFrameOperations()),
                            monotonicDelta(before.totalFrameCallbacks(),
                                    after.totalFrameCallbacks()),
                            timers,
                            animationFrames,
                            microtasks
                    );
                }
            }
        }
    }

    /**
     * Combines the live budget, heap cell count, timer and animation-frame counts and the listener
     * count with what the observer has gathered.
     */
    public JsRuntimeSnapshot runtimeSnapshot() {
        requireOpen();
        return observer.snapshot(new JsRuntimeSnapshot.State(
                budget.snapshot(),
                interpreter.heap().cellCount(),
                eventLoop.timerCount(),
                eventLoop.animationFrameCount(),
                events.listenerCount()
        ));
    }

    /**
     * Package-private; exposes how many collections the heap has run.
     */
    long heapCollectionCount() {
        requireOpen();
        return interpreter.heap().collectionCount();
    }

    public UiDomMutator dom() {
        requireOpen();
        return dom;
    }

    public List<StyleSheet> frameworkStyleSheets() {
        requireOpen();
        return framework.styleSheets();
    }

    public UiFrameworkJsFacade.DebugSnapshot frameworkSnapshot() {
        requireOpen();
        return framework.debugSnapshot();
    }

    /**
     * Activation runs inside a frame but needs no turn. settleFramework then syncs the framework
     * and flushes the microtasks the activation queued.
     */
    public UiFormController.Activation activateFormControl(UiElement element) {
        requireOpen();
        UiFormController.Activation result = withFrameworkFrame(() -> framework.activate(element), false);
        settleFramework();
        return result;
    }

    public boolean handleSelectKey(UiElement select, UiFormController.SelectKey key) {
        requireOpen();
        boolean result = withFrameworkFrame(() -> framework.handleSelectKey(select, key), false);
        settleFramework();
        return result;
    }

    public UiSelectControlPaint.State selectPaintState(UiElement select) {
        requireOpen();
        return framework.selectPaintState(select);
    }

    /**
     * The framework decides whether the index picks a different option; the framework is settled
     * even when nothing changed.
     */
    public boolean selectOptionAt(UiElement select, int optionIndex) {
        requireOpen();
        boolean changed = withFrameworkFrame(
                () -> framework.selectOptionAt(select, optionIndex),
                false
        );
        settleFramework();
        return changed;
    }

    /**
     * Unlike selectOptionAt, the framework is settled only when the scroll changed something, so a
     * scroll with no effect runs no sync.
     */
    public boolean scrollSelect(UiElement select, int deltaSteps) {
        requireOpen();
        boolean changed = withFrameworkFrame(() -> framework.scrollSelect(select, deltaSteps), false);
        if (changed) {
            settleFramework();
        }
        return changed;
    }

    public boolean closeSelect(UiElement select) {
        requireOpen();
        boolean changed = withFrameworkFrame(() -> framework.closeSelect(select), false);
        if (changed) {
            settleFramework();
        }
        return changed;
    }

    /**
     * Returns true when the framework moved focus to some element. No settle follows.
     */
    public boolean tabFocus(boolean reverse) {
        requireOpen();
        return withFrameworkFrame(() -> framework.tab(reverse).isPresent(), false);
    }

    /**
     * Escape is the only form method here that asks for a turn (requiresTurn true), so escape
     * handling runs under a CALLBACK turn when none is active.
     */
    public UiFocusManager.EscapeResult escapeFocus() {
        requireOpen();
        UiFocusManager.EscapeResult result = withFrameworkFrame(framework::escape, true);
        settleFramework();
        return result;
    }

    /**
     * Idle means no event-loop work and no pending async actions, the same test runFrame uses to
     * decide idle collection.
     */
    public boolean idle() {
        requireOpen();
        return eventLoop.isIdle() && asyncActions.pendingCount() == 0;
    }

    /**
     * Calling close a second time does nothing. While a turn or frame is active, close only marks
     * the request; the closing itself waits until control leaves that turn or frame.
     */
    @Override
    public void close() {
        if (closed || closeRequested) {
            return;
        }
        ScriptBudget.Snapshot snapshot = budget.snapshot();
        if (snapshot.activeTurn() != null || snapshot.frameActive()) {
            closeRequested = true;
            return;
        }
        closeNow();
    }

    /**
     * Called at the end of dispatch and runFrame. It closes only once no turn or frame remains, so
     * nested calls leave the close to the outermost one.
     */
    private void completeDeferredClose() {
        if (!closeRequested || closed) {
            return;
        }
        ScriptBudget.Snapshot snapshot = budget.snapshot();
        if (snapshot.activeTurn() != null || snapshot.frameActive()) {
            return;
        }
        closeNow();
    }

    /**
     * The flags are set before the resources are closed, so the runtime counts as closed even if
     * closePartial throws.
     */
    private void closeNow() {
        closed = true;
        closeRequested = false;
        closePartial(
                asyncActions,
                framework,
                domBridge,
                events,
                eventLoop,
                uiBridge,
                dom,
                interpreter,
                budget
        );
    }

    /**
     * Defines document, ui and console, then every global the event loop provides. Async calls
     * made from ui capture the gesture flag and a clamped clock time at the moment of the call.
     */
    private void installGlobals(HostConfig host) {
        interpreter.defineGlobal("document", domBridge.document());
        interpreter.defineGlobal("ui", JsHostObjects.ui(
                interpreter.heap(),
                budget,
                uiBridge,
                observer,
                () -> userGesture,
                host.eventClock(),
                (key, arguments) -> asyncActions.call(
                        key,
                        arguments,
                        userGesture,
                        Math.max(0L, host.eventClock().getAsLong())
                ),
                framework::installInto
        ));
        interpreter.defineGlobal("console", JsHostObjects.console(
                interpreter.heap(),
                budget,
                observer
        ));
        JsEventLoopGlobals.create(interpreter.heap(), eventLoop, interpreter::call, host.eventClock())
                .forEach(interpreter::defineGlobal);
    }

    /**
     * Every script runs under one STARTUP turn in compilation order. Classic and inline module
     * scripts each reserve one MODULE unit. A module with a resource path goes through the module
     * executor, which resolves it against the module graph. An inline module runs with an empty
     * import map and a fresh object from the heap.
     */
    private void executeStartup(JsCompilationBundle compilation) {
        JsModuleExecutor modules = new JsModuleExecutor(compilation.moduleGraph(), interpreter, budget);
        try (ScriptBudget.TurnScope ignored = budget.openTurn(ScriptBudget.TurnKind.STARTUP)) {
            for (JsCompiledScriptUnit script : compilation.scripts()) {
                if (script.script().mode() == JsScriptUnit.Mode.CLASSIC) {
                    budget.reserve(ScriptBudget.Resource.MODULE, 1);
                    interpreter.execute(script.program());
                } else if (script.script().resourcePath().isPresent()) {
                    modules.execute(script.script().resourcePath().orElseThrow());
                } else {
                    budget.reserve(ScriptBudget.Resource.MODULE, 1);
                    interpreter.executeModule(script.program(), Map.of(), interpreter.heap().object());
                }
            }
        }
        // Runs after the turn has closed, so microtasks, the framework sync and the forced
        // collection happen outside it.
        eventLoop.runMicrotaskCheckpoint();
        settleFramework();
        collectHeapIfNeeded(true);
        idleHeapCollectionComplete = eventLoop.isIdle() && asyncActions.pendingCount() == 0;
    }

    private UiFrameworkJsFacade.FrameResult synchronizeFramework() {
        return withFrameworkFrame(framework::synchronize, true);
    }

    /**
     * Syncs once, then up to two more times while a microtask checkpoint ran work and capacity
     * remains. For example, if the first checkpoint runs 3 microtasks and the second runs 0, the
     * framework syncs twice in total.
     */
    private void settleFramework() {
        if (!hasFrameworkTurnCapacity()) {
            return;
        }
        synchronizeFramework();
        for (int pass = 0;
             pass < 2 && eventLoop.runMicrotaskCheckpoint() != 0 && hasFrameworkTurnCapacity();
             pass++) {
            synchronizeFramework();
        }
    }

    /**
     * There is capacity when no frame is active, when a turn is active, or when the frame's
     * callbacks are still below the per-frame maximum.
     */
    private boolean hasFrameworkTurnCapacity() {
        ScriptBudget.Snapshot snapshot = budget.snapshot();
        return !snapshot.frameActive()
                || snapshot.activeTurn() != null
                || snapshot.callbacksThisFrame()
                < budget.limits().execution().maxCallbacksPerFrame();
    }

    /**
     * Returns 0 at once when nothing is pending, so no frame or turn is opened for nothing.
     * Otherwise it drains under a CALLBACK turn with a clamped timestamp.
     */
    private int drainAsyncActions(long nowNanos) {
        if (asyncActions.pendingCount() == 0) {
            return 0;
        }
        return withFrameworkFrame(
                () -> asyncActions.drain(Math.max(0L, nowNanos)),
                true
        );
    }

    /**
     * Reuses the active frame when there is one. Otherwise it opens a frame for this operation
     * only, which the try-with-resources closes even when the operation throws.
     */
    private <T> T withFrameworkFrame(Supplier<T> operation, boolean requiresTurn) {
        Objects.requireNonNull(operation, "operation");
        if (budget.snapshot().frameActive()) {
            return invokeFramework(operation, requiresTurn);
        }
        try (ScriptBudget.FrameScope ignored = budget.openFrame()) {
            return invokeFramework(operation, requiresTurn);
        }
    }

    /**
     * Opens a CALLBACK turn only when a turn is needed and none is active. The budget checkpoint
     * runs inside that turn, after the operation and before the turn closes.
     */
    private <T> T invokeFramework(Supplier<T> operation, boolean requiresTurn) {
        if (requiresTurn && budget.snapshot().activeTurn() == null) {
            try (ScriptBudget.TurnScope ignored =
                         budget.openTurn(ScriptBudget.TurnKind.CALLBACK)) {
                T result = operation.get();
                budget.checkpoint();
                return result;
            }
        }
        return operation.get();
    }

    /**
     * Does nothing while closed or inside a turn or frame. With a 1 MiB heap limit: 1048576 / 16 =
     * 65536, which is below 131072, so the threshold is 65536 and the high watermark is 1048576 -
     * 262144 = 786432. An unforced call is skipped when pressure is under 65536 and either
     * pressure is zero or the heap is under 786432 bytes.
     */
    private void collectHeapIfNeeded(boolean force) {
        if (closed) {
            return;
        }
        ScriptBudget.Snapshot snapshot = budget.snapshot();
        if (snapshot.activeTurn() != null || snapshot.frameActive()) {
            return;
        }
        JsHeap heap = interpreter.heap();
        long pressure = heap.collectionPressureBytes();
        long maxHeap = budget.limits().runtime().maxHeapBytes();
        long pressureThreshold = Math.max(
                1L,
                Math.min(MAX_AUTO_COLLECTION_PRESSURE_BYTES, Math.max(1L, maxHeap / 16))
        );
        long highWatermark = maxHeap - maxHeap / 4;
        if (!force
                && pressure < pressureThreshold
                && (pressure == 0L || snapshot.heapBytes() < highWatermark)) {
            return;
        }
        // The roots are every value reachable from the global scope, the document object, and
        // values held by event-loop callbacks and pending async actions. A value held only
        // elsewhere is not kept by this collection.
        List<JsValue> roots = new ArrayList<>(interpreter.globalScope().reachableValues());
        roots.add(domBridge.document());
        eventLoop.traceHeap(roots::add);
        asyncActions.traceHeap(roots::add);
        heap.collect(roots);
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("The JavaScript runtime is closed");
        }
    }

    /**
     * Before 7 and after 12 gives 5.
     */
    private static long monotonicDelta(long before, long after) {
        // Clamps to zero when the counter went backwards.
        return after < before ? 0L : after - before;
    }

    /**
     * Load diagnostics come first, with phase LOAD and a point span at their line, column 1. Any
     * load severity other than ERROR becomes WARNING. Parse diagnostics follow with their own
     * spans, and any severity other than ERROR or WARNING becomes INFO. The returned list cannot
     * be modified.
     */
    private static List<JsRuntimeDiagnostic> compileDiagnostics(
            JsCompilationBundle compilation
    ) {
        List<JsRuntimeDiagnostic> diagnostics = new ArrayList<>();
        for (ScriptLoadDiagnostic diagnostic : compilation.loadDiagnostics()) {
            JsSourceSpan span = JsSourceSpan.point(
                    diagnostic.source(),
                    new JsSourcePosition(0, diagnostic.line(), 1)
            );
            diagnostics.add(new JsRuntimeDiagnostic(
                    diagnostic.severity() == ScriptLoadDiagnostic.Severity.ERROR
                            ? JsRuntimeDiagnostic.Severity.ERROR
                            : JsRuntimeDiagnostic.Severity.WARNING,
                    JsRuntimeDiagnostic.Phase.LOAD,
                    diagnostic.code(),
                    diagnostic.message(),
                    Optional.of(span),
                    List.of()
            ));
        }
        for (JsDiagnostic diagnostic : compilation.compileDiagnostics()) {
            diagnostics.add(new JsRuntimeDiagnostic(
                    diagnostic.severity() == JsDiagnostic.Severity.ERROR
                            ? JsRuntimeDiagnostic.Severity.ERROR
                            : diagnostic.severity() == JsDiagnostic.Severity.WARNING
                            ? JsRuntimeDiagnostic.Severity.WARNING
                            : JsRuntimeDiagnostic.Severity.INFO,
                    JsRuntimeDiagnostic.Phase.PARSE,
                    diagnostic.code(),
                    diagnostic.message(),
                    Optional.of(diagnostic.span()),
                    List.of()
            ));
        }
        return List.copyOf(diagnostics);
    }

    /**
     * The interpreter's last fault trace supplies both the source span and one stack frame per
     * function name, each with the fault location; with no trace both stay empty. The result
     * always has ERROR severity. It is reported to the observer and also returned, which start
     * uses for its exception.
     */
    private static JsRuntimeDiagnostic recordFailure(
            JsRuntimeObserver observer,
            JsInterpreter interpreter,
            JsRuntimeDiagnostic.Phase phase,
            Throwable failure
    ) {
        Objects.requireNonNull(observer, "observer");
        Objects.requireNonNull(interpreter, "interpreter");
        Throwable safeFailure = Objects.requireNonNull(failure, "failure");
        Optional<JsRuntimeTrace> trace = interpreter.lastFaultTrace();
        Optional<JsSourceSpan> span = trace.map(value -> JsSourceSpan.point(
                value.sourceName(),
                new JsSourcePosition(0, value.line(), value.column())
        ));
        List<JsStackFrame> frames = trace.map(value -> value.functionStack().stream()
                .map(name -> new JsStackFrame(
                        name,
                        span.orElseGet(() -> JsSourceSpan.point(
                                value.sourceName(),
                                new JsSourcePosition(0, value.line(), value.column())
                        ))
                ))
                .toList()).orElse(List.of());
        // Script faults use their kind's display name, aborts become "ScriptAbort/" plus the
        // reason, and anything else uses its simple class name. That name also stands in for a
        // missing message.
        String errorName;
        if (safeFailure instanceof JsRuntimeFault fault) {
            errorName = fault.kind().displayName();
        } else if (safeFailure instanceof ScriptAbort abort) {
            errorName = "ScriptAbort/" + abort.reason();
        } else {
            errorName = safeFailure.getClass().getSimpleName();
        }
        JsRuntimeDiagnostic diagnostic = new JsRuntimeDiagnostic(
                JsRuntimeDiagnostic.Severity.ERROR,
                phase,
                errorName,
                Objects.requireNonNullElse(safeFailure.getMessage(), errorName),
                span,
                frames
        );
        observer.diagnostic(diagnostic);
        return diagnostic;
    }

    /**
     * Microtasks map to RUNTIME, both timer kinds to TIMER, and animation frames to
     * ANIMATION_FRAME. The switch has no default, so a new callback kind fails to compile until it
     * is mapped.
     */
    private static JsRuntimeDiagnostic.Phase phase(UiEventLoop.CallbackKind kind) {
        return switch (kind) {
            case MICROTASK -> JsRuntimeDiagnostic.Phase.RUNTIME;
            case TIMEOUT, INTERVAL -> JsRuntimeDiagnostic.Phase.TIMER;
            case ANIMATION_FRAME -> JsRuntimeDiagnostic.Phase.ANIMATION_FRAME;
        };
    }

    /**
     * Closes the parts in array order, skipping nulls, and tries every one even after a failure.
     * The first RuntimeException is thrown at the end with any later ones suppressed into it;
     * checked exceptions are wrapped in IllegalStateException first.
     */
    private static void closePartial(
            UiAsyncActionCoordinator asyncActions,
            UiFrameworkRuntime framework,
            JsDomBridge domBridge,
            UiDomEventDispatcher events,
            UiEventLoop eventLoop,
            RenrenixUiJsBridge uiBridge,
            UiDomMutator dom,
            JsInterpreter interpreter,
            ScriptBudget budget
    ) {
        RuntimeException first = null;
        AutoCloseable[] resources = {
                asyncActions,
                framework,
                domBridge,
                events,
                eventLoop,
                uiBridge,
                dom,
                interpreter,
                budget
        };
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (RuntimeException failure) {
                if (first == null) {
                    first = failure;
                } else {
                    first.addSuppressed(failure);
                }
            } catch (Exception failure) {
                RuntimeException wrapped = new IllegalStateException(failure);
                if (first == null) {
                    first = wrapped;
                } else {
                    first.addSuppressed(wrapped);
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }

    /**
     * The host's services and clocks. The shorter constructors below fill in defaults for the
     * components they leave out.
     */
    public record HostConfig(
            UiCacheManager caches,
            UiActionRegistry actions,
            UiAsyncActionRegistry asyncActions,
            RenrenixUiJsBridge.ActionContextFactory actionContexts,
            Runnable closeRequest,
            UiDomHostHooks domHooks,
            Consumer<RenrenixUiJsBridge> configureBridge,
            LongSupplier watchdogClock,
            LongSupplier eventClock,
            UiI18nRuntime.TranslationResolver translationResolver,
            UiFrameObserver frameObserver
    ) {
        /**
         * Uses a frame observer that does nothing.
         */
        public HostConfig(
                UiCacheManager caches,
                UiActionRegistry actions,
                UiAsyncActionRegistry asyncActions,
                RenrenixUiJsBridge.ActionContextFactory actionContexts,
                Runnable closeRequest,
                UiDomHostHooks domHooks,
                Consumer<RenrenixUiJsBridge> configureBridge,
                LongSupplier watchdogClock,
                LongSupplier eventClock,
                UiI18nRuntime.TranslationResolver translationResolver
        ) {
            this(
                    caches,
                    actions,
                    asyncActions,
                    actionContexts,
                    closeRequest,
                    domHooks,
                    configureBridge,
                    watchdogClock,
                    eventClock,
                    translationResolver,
                    UiFrameObserver.none()
            );
        }

        /**
         * Supplies a new, separate async-action registry.
         */
        public HostConfig(
                UiCacheManager caches,
                UiActionRegistry actions,
                RenrenixUiJsBridge.ActionContextFactory actionContexts,
                Runnable closeRequest,
                UiDomHostHooks domHooks,
                Consumer<RenrenixUiJsBridge> configureBridge,
                LongSupplier watchdogClock,
                LongSupplier eventClock,
                UiI18nRuntime.TranslationResolver translationResolver
        ) {
            this(
                    caches,
                    actions,
                    new UiAsyncActionRegistry(),
                    actionContexts,
                    closeRequest,
                    domHooks,
                    configureBridge,
                    watchdogClock,
                    eventClock,
                    translationResolver
            );
        }

        /**
         * Translations fall back to returning the key unchanged.
         */
        public HostConfig(
                UiCacheManager caches,
                UiActionRegistry actions,
                RenrenixUiJsBridge.ActionContextFactory actionContexts,
                Runnable closeRequest,
                UiDomHostHooks domHooks,
                Consumer<RenrenixUiJsBridge> configureBridge,
                LongSupplier watchdogClock,
                LongSupplier eventClock
        ) {
            this(
                    caches,
                    actions,
                    new UiAsyncActionRegistry(),
                    actionContexts,
                    closeRequest,
                    domHooks,
                    configureBridge,
                    watchdogClock,
                    eventClock,
                    (key, arguments) -> key
            );
        }

        /**
         * A single clock serves as both the watchdog clock and the event clock.
         */
        public HostConfig(
                UiCacheManager caches,
                UiActionRegistry actions,
                RenrenixUiJsBridge.ActionContextFactory actionContexts,
                Runnable closeRequest,
                UiDomHostHooks domHooks,
                Consumer<RenrenixUiJsBridge> configureBridge,
                LongSupplier nanoClock
        ) {
            this(
                    caches,
                    actions,
                    new UiAsyncActionRegistry(),
                    actionContexts,
                    closeRequest,
                    domHooks,
                    configureBridge,
                    nanoClock,
                    nanoClock,
                    (key, arguments) -> key
            );
        }

        /**
         * Caches, actions, async actions, action contexts and the close callback must be non-null.
         * The other components get defaults: no DOM hooks, a configure hook that does nothing,
         * system clocks, an identity translation resolver and an inactive frame observer.
         */
        public HostConfig {
            caches = Objects.requireNonNull(caches, "caches");
            actions = Objects.requireNonNull(actions, "actions");
            asyncActions = Objects.requireNonNull(asyncActions, "asyncActions");
            actionContexts = Objects.requireNonNull(actionContexts, "actionContexts");
            closeRequest = Objects.requireNonNull(closeRequest, "closeRequest");
            domHooks = Objects.requireNonNullElse(domHooks, UiDomHostHooks.NONE);
            configureBridge = Objects.requireNonNullElse(configureBridge, ignored -> {
            });
            // The default is created only when no watchdog clock was passed, and then reads
            // ScriptClock's system nanoTime.
            watchdogClock = Objects.requireNonNullElseGet(
                    watchdogClock,
                    () -> ScriptClock.system()::nanoTime
            );
            eventClock = Objects.requireNonNullElse(eventClock, System::nanoTime);
            translationResolver = Objects.requireNonNullElse(
                    translationResolver,
                    (translationKey, arguments) -> translationKey
            );
            frameObserver = Objects.requireNonNullElse(
                    frameObserver,
                    UiFrameObserver.none()
            );
        }
    }
}
