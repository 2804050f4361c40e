/*
 * Connects an HTML screen to a JavaScript runtime. When a document is installed, it either reuses
 * the runtime built for that same document instance or starts a new generation through a
 * transactional manager, and keeps the handle together with the document it belongs to. Game
 * mouse, wheel and key callbacks become DOM events sent to the active runtime first. Default
 * screen handling follows only when the script did not cancel them, or when Java owns the
 * element's action. Press, hover, click and focus history kept in fields lets the screen
 * synthesise click, dblclick, enter/leave and blur/focus pairs, and open select popups are found
 * by scanning the document. Input callbacks route failures to handleRuntimeFailure, while the
 * render hooks rethrow them as runtime exceptions.
 */
package fr.renrenix.rp.client.ui.engine.screen;

import fr.renrenix.rp.client.ui.engine.RenrenixUiEngine;
import fr.renrenix.rp.client.ui.engine.UiLog;
import fr.renrenix.rp.client.ui.engine.action.UiActionContext;
import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.form.UiFormController;
import fr.renrenix.rp.client.ui.engine.render.UiSelectControlPaint;
import fr.renrenix.rp.client.ui.engine.resource.UiResourcePath;
import fr.renrenix.rp.client.ui.engine.script.bridge.RenrenixUiJsBridge;
import fr.renrenix.rp.client.ui.engine.script.debug.JsRuntimeDiagnostic;
import fr.renrenix.rp.client.ui.engine.script.dom.UiDomHostHooks;
import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEvent;
import fr.renrenix.rp.client.ui.engine.script.reload.RuntimeCandidate;
import fr.renrenix.rp.client.ui.engine.script.reload.RuntimeHandle;
import fr.renrenix.rp.client.ui.engine.script.reload.RuntimeReloadResult;
import fr.renrenix.rp.client.ui.engine.script.reload.TransactionalRuntimeManager;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntime;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeStartupException;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptAbort;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptClock;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptLimits;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;

/**
 * HTML screen with a transactional JavaScript runtime layered over the HTML/CSS engine.
 *
 * <p>Pointer, keyboard, focus and frame events of the screen are forwarded to the runtime as DOM events.</p>
 */
public abstract class WebRuntimeHtmlScreen extends HtmlScreen {
    /**
     * Lower bound that frameAlignedCallbackLimits applies to the startup deadline; defaults with a
     * larger startup deadline keep their own value.
     */
    private static final long QUANTIZED_STARTUP_CEILING_NANOS = 109_375_000L;
    /**
     * Largest gap, in System.nanoTime units, between two clicks on the same element that still
     * counts as a double click: 500,000,000 ns, which is half a second.
     */
    private static final long DOUBLE_CLICK_NANOS = 500_000_000L;

    /**
     * Created on the first document install and closed and set to null in method_25432.
     * requestClose compares its active generation with the generation that asked to close.
     */
    private TransactionalRuntimeManager<JsRuntime> runtimes;
    /**
     * Handle of the activated runtime. activeRuntime treats it as absent once the handle reports
     * it is no longer valid, so callers should go through activeRuntime rather than read this
     * field.
     */
    private RuntimeHandle<JsRuntime> runtime;
    /**
     * Document instance the current runtime was started for; installing the same instance again
     * reuses the runtime instead of reloading it.
     */
    private UiDocument runtimeDocument;
    /**
     * Element that received the last pointer down. A release dispatches click only when its target
     * is this same element.
     */
    private UiElement pressedElement;
    /**
     * Element last seen under the pointer, so mouseleave and mouseenter fire only when it changes.
     */
    private UiElement hoveredElement;
    /**
     * Element of the last single click; together with lastClickNanos it decides whether the next
     * click on it is a double click.
     */
    private UiElement lastClickElement;
    /**
     * Focus as last reported to scripts. synchronizeFocusEvents compares it with the screen's
     * active element to decide whether to emit blur and focus events.
     */
    private UiElement lastFocusedElement;
    /**
     * Option pressed inside an open select popup. While it is set, the next left release is
     * treated as an option pick rather than a normal pointer up.
     */
    private SelectPress pressedSelectOption;
    /**
     * Time of the last single click; reset to zero after a dblclick so that a third click starts a
     * new pair.
     */
    private long lastClickNanos;

    /**
     * A null title or path fails immediately with a NullPointerException that names the argument.
     */
    protected WebRuntimeHtmlScreen(final class_2561 title, final UiResourcePath documentPath) {
        super(Objects.requireNonNull(title, "title"), Objects.requireNonNull(documentPath, "documentPath"));
    }

    /** Script limits for startup and retained callbacks. */
    protected ScriptLimits scriptLimits() {
        // Used for every runtime started in onDocumentInstalled; subclasses override this to
        // change the startup and callback budgets.
        return ScriptLimits.defaults();
    }

    /**
     * Default limits with the startup deadline raised to at least the quantized startup ceiling and the callback
     * deadline raised to at least the frame deadline.
     */
    protected static ScriptLimits frameAlignedCallbackLimits() {
        // Only the startup and callback deadlines change; operation counts, the frame deadline,
        // call depth, value stack, callbacks per frame, and the source, runtime and collection
        // limits are copied from the defaults. For example, if the default callback deadline were
        // below the frame deadline, the callback deadline would become the frame deadline.
        final ScriptLimits defaults = ScriptLimits.defaults();
        final ScriptLimits.ExecutionLimits source = defaults.execution();
        return new ScriptLimits(defaults.source(), new ScriptLimits.ExecutionLimits(
                source.maxStartupOperations(), source.maxCallbackOperations(), source.maxFrameOperations(),
                Math.max(source.maxStartupNanos(), QUANTIZED_STARTUP_CEILING_NANOS),
                Math.max(source.maxCallbackNanos(), source.maxFrameNanos()), source.maxFrameNanos(),
                source.maxCallDepth(), source.maxValueStack(), source.maxCallbacksPerFrame()), defaults.runtime(),
                defaults.collections());
    }

    /** Hook for configuring the JavaScript bridge of a starting runtime. */
    protected void configureJavaScriptBridge(final RenrenixUiJsBridge bridge) {
    }

    /**
     * Called after a new runtime generation has become active and pointer and focus state have
     * been reset.
     */
    protected void onJavaScriptRuntimeActivated(final JsRuntime active) {
    }

    /**
     * Called when the same document instance is installed again and the existing runtime is kept
     * instead of restarted.
     */
    protected void onJavaScriptRuntimeRestored(final JsRuntime active) {
    }

    /**
     * Called just before onDocumentInstalled throws. It receives the reported failure, or a
     * generic IllegalStateException when the reload reported none.
     */
    protected void onJavaScriptRuntimeRejected(final Throwable failure) {
    }

    /**
     * Returning true for an element that carries an action means the script handles it: a press
     * then reaches the default handler only if pointerdown and mousedown were not cancelled, and
     * keyboard activation is consumed.
     */
    protected boolean javascriptOwnsDomAction(final UiElement element) {
        return false;
    }

    /** Whether a JavaScript close request may leave the active screen. */
    protected boolean allowJavaScriptClose() {
        // Checked each time a script asks to close; returning false makes those requests do
        // nothing.
        return true;
    }

    /**
     * Either reuses the retained runtime or starts a new generation for the installed document. A
     * rejected start notifies the subclass and then throws with the failure phase and a one-line
     * summary.
     */
    @Override
    protected final void onDocumentInstalled(final UiDocument document) {
        // Created here lazily, and again after a close, because method_25432 sets it to null.
        if (this.runtimes == null) {
            this.runtimes = new TransactionalRuntimeManager<>();
        }
        final JsRuntime retained = this.activeRuntime();
        // Identity comparison: an equal but distinct document instance still starts a new runtime.
        // Reuse also requires the retained handle to still be valid.
        if (document == this.runtimeDocument && retained != null) {
            // Presses and hovers from before the reinstall are dropped, and the focus baseline is
            // re-read so that no stray blur or focus events fire.
            this.resetPointerState();
            this.lastFocusedElement = this.activeDomElement().orElse(null);
            this.onJavaScriptRuntimeRestored(retained);
            return;
        }

        // The factory receives the generation number, which is also bound into the host config so
        // that close requests can be matched to this generation.
        final RuntimeReloadResult<JsRuntime> result = this.runtimes.reload(generation -> {
            final JsRuntime candidate = JsRuntime.start(generation, document, this.documentResourcePath(),
                    this.scriptLimits(), this.hostConfig(generation));
            return RuntimeCandidate.ready(candidate);
        });
        // On rejection, runtime and runtimeDocument keep their previous values. The message reads
        // "Web Runtime candidate rejected during <phase>: <summary>", with UNKNOWN when no phase
        // is reported.
        if (!result.activated()) {
            final Throwable failure = result.failure().orElseGet(
                    () -> new IllegalStateException("Unknown JavaScript startup failure"));
            this.onJavaScriptRuntimeRejected(failure);
            throw new IllegalStateException("Web Runtime candidate rejected during "
                    + result.failurePhase().map(Enum::name).orElse("UNKNOWN") + ": "
                    + runtimeFailureSummary(failure), failure);
        }
        // The new handle and document are stored only after activation succeeded. A retired
        // runtime that failed to close is only logged.
        this.runtime = result.activeHandle().orElseThrow();
        this.runtimeDocument = document;
        result.retiredRuntimeCloseFailure().ifPresent(cleanupFailure -> UiLog.warn(
                "Web Runtime generation {} activated; retired cleanup failed: {}", this.runtime.generation(),
                cleanupFailure.getMessage()));
        // Pointer and focus baselines are reset before the subclass hook, so events from the old
        // document are never compared with the new one.
        this.resetPointerState();
        this.lastFocusedElement = this.activeDomElement().orElse(null);
        this.onJavaScriptRuntimeActivated(this.runtime.get());
    }

    /**
     * Builds what the runtime calls back into: the cache, both action registries, an action
     * context built per payload, a close callback tied to this generation, the DOM host hooks, the
     * bridge hook, two nanosecond clocks, a function that turns a key and argument list into a
     * string through class_2561.method_43469, and the frame observer.
     */
    private JsRuntime.HostConfig hostConfig(final long generation) {
        return new JsRuntime.HostConfig(RenrenixUiEngine.cache(), this.actionRegistry(), this.asyncActionRegistry(),
                payload -> new UiActionContext(this, null, this.bindings(), payload), () -> this.requestClose(generation),
                new MinecraftDomHooks(), this::configureJavaScriptBridge, ScriptClock.system()::nanoTime,
                System::nanoTime,
                (key, arguments) -> class_2561.method_43469(key, arguments.toArray()).getString(),
                this.frameObserver());
    }

    @Override
    protected boolean usesDomActionWidget(final UiElement element) {
        // Adds buttons, selects and button-like inputs to what the superclass already treats as
        // action widgets. The input type is trimmed and lowercased, so " Checkbox " matches; any
        // other type yields false.
        if (super.usesDomActionWidget(element)) {
            return true;
        }
        if (element == null) {
            return false;
        }
        return switch (element.tagName()) {
            case "button", "select" -> true;
            case "input" -> switch (element.attribute("type").trim().toLowerCase(Locale.ROOT)) {
                case "checkbox", "radio", "button", "submit", "reset" -> true;
                default -> false;
            };
            default -> false;
        };
    }

    @Override
    protected List<StyleSheet> additionalStyleSheets() {
        // Framework style sheets come from the active runtime; with no runtime, no extra sheets
        // are added.
        final JsRuntime active = this.activeRuntime();
        return active == null ? List.of() : active.frameworkStyleSheets();
    }

    @Override
    protected UiSelectControlPaint.State selectControlState(final UiElement select) {
        // Whenever a runtime is active, the runtime's select state replaces the superclass state
        // for painting.
        final JsRuntime active = this.activeRuntime();
        return active == null ? super.selectControlState(select) : active.selectPaintState(select);
    }

    @Override
    protected boolean handleDomKeyboardActivation(final UiElement element) {
        // The superclass gets the first chance. Otherwise a cancelable click is dispatched as a
        // gesture, and only an uncancelled click activates the form control.
        if (super.handleDomKeyboardActivation(element)) {
            return true;
        }
        final JsRuntime active = this.activeRuntime();
        if (active == null || element == null) {
            return false;
        }
        try {
            final boolean allowed = active.dispatch(element,
                    DomEvent.Data.simple("click", true, true), true);
            if (allowed) {
                active.activateFormControl(element);
            }
            // Elements without an action, or whose action JavaScript owns, are consumed here.
            return element.attribute("action").isBlank() || this.javascriptOwnsDomAction(element);
        } catch (final RuntimeException | ScriptAbort failure) {
            // A script failure consumes the key so that no default activation follows.
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    @Override
    protected void onDomInputChanged(final UiElement element, final String value) {
        // Without a runtime the change stays with the screen. With one, the native value is pushed
        // into the runtime before the change event, so listeners read the new value.
        final JsRuntime active = this.activeRuntime();
        if (active == null) {
            return;
        }
        try {
            active.nativeValueChanged(element, value);
            this.dispatchSimple(element, "change", true, true, true);
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
        }
    }

    @Override
    protected final void beforeRenderFrame(final long frameTimeNanos) {
        // Runs the script's frame work before rendering. A ScriptAbort is converted and thrown
        // here instead of going to handleRuntimeFailure as it does in the input callbacks.
        final JsRuntime active = this.activeRuntime();
        if (active == null) {
            return;
        }
        try {
            active.runFrame(frameTimeNanos);
        } catch (final ScriptAbort failure) {
            throw this.runtimeBoundaryException(failure);
        }
    }

    @Override
    protected final void afterRenderFrame() {
        // Focus changes made while rendering are reported to scripts once the frame is drawn.
        try {
            this.synchronizeFocusEvents();
        } catch (final ScriptAbort failure) {
            throw this.runtimeBoundaryException(failure);
        }
    }

    @Override
    public void method_25393() {
        // The superclass update runs first; any focus change it caused is then turned into blur
        // and focus events, with both steps under the failure guard.
        try {
            super.method_25393();
            this.synchronizeFocusEvents();
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
        }
    }

    @Override
    public boolean method_25402(final double mouseX, final double mouseY, final int button) {
        // Called outside the try block, so it runs even when the dispatch below fails.
        this.notePointerInput();
        try {
            return this.mouseClickedGuarded(mouseX, mouseY, button);
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            // After a failure the click is still reported as consumed.
            return true;
        }
    }

    private boolean mouseClickedGuarded(final double mouseX, final double mouseY, final int button) {
        // A point inside an open popup targets the select itself rather than whatever lies beneath
        // the popup.
        final SelectPopup popup = this.selectPopupAt(mouseX, mouseY);
        final UiElement target = popup == null
                ? this.domElementAt(mouseX, mouseY).orElse(null)
                : popup.select();
        final JsRuntime active = this.activeRuntime();
        if (button == 0 && popup != null) {
            // A negative index means the point is in the popup but not on an option.
            final int optionIndex = popup.optionAt(mouseX, mouseY);
            if (optionIndex >= 0) {
                // Because of short-circuit &&, mousedown is dispatched only when pointerdown was
                // not cancelled. A cancelled press records nothing, so the later release picks no
                // option.
                final boolean allowed = this.dispatchPointer(popup.select(), "pointerdown", mouseX, mouseY, button,
                        true, true) && this.dispatchPointer(popup.select(), "mousedown", mouseX, mouseY, button,
                        true, true);
                if (allowed) {
                    this.pressedSelectOption = new SelectPress(popup.select(), optionIndex);
                    this.pressedElement = popup.select();
                    this.focusDomElement(popup.select());
                }
                this.synchronizeFocusEvents();
                return true;
            }
            // A click inside the popup but outside any option is swallowed and keeps the popup open.
            return true;
        }
        if (button == 0 && active != null) {
            // A left click outside an open popup only closes that popup and is consumed; the
            // element under the pointer receives no events.
            final SelectPopup open = this.firstOpenSelect();
            if (open != null && popup == null) {
                active.closeSelect(open.select());
                this.pressedElement = null;
                this.pressedSelectOption = null;
                this.synchronizeFocusEvents();
                return true;
            }
        }
        // Recorded even when the target is null, so that a later release elsewhere cannot match a
        // stale press.
        this.pressedElement = target;
        final boolean allowed = this.dispatchPointer(target, "pointerdown", mouseX, mouseY, button, true, true)
                && this.dispatchPointer(target, "mousedown", mouseX, mouseY, button, true, true);
        final UiElement action = actionAncestor(target);
        // Java owns the press when an action ancestor exists and the script does not claim it;
        // such presses reach the default handler even if the script cancelled mousedown.
        final boolean javaOwned = action != null && !this.javascriptOwnsDomAction(action);
        // Example: the script cancels pointerdown on a plain div with no action, so allowed is
        // false and javaOwned is false. The superclass is skipped and the result depends only on
        // the target being non-null.
        final boolean handled = (allowed || javaOwned) && super.method_25402(mouseX, mouseY, button);
        if (button == 0 && target != null) {
            // A left press focuses the nearest button, input, select or option, starting with the
            // target itself.
            final UiElement focusTarget = formControlAncestor(target);
            if (focusTarget != null) {
                this.focusDomElement(focusTarget);
            }
        }
        this.synchronizeFocusEvents();
        // Any hit on a DOM element counts as consumed, even when no handler acted.
        return target != null || handled;
    }

    @Override
    public boolean method_25406(final double mouseX, final double mouseY, final int button) {
        try {
            return this.mouseReleasedGuarded(mouseX, mouseY, button);
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    /**
     * Takes one of two paths. A pending option press is either completed or abandoned. Otherwise
     * pointerup and mouseup are dispatched, and when press and release hit the same element, click
     * and possibly dblclick follow.
     */
    private boolean mouseReleasedGuarded(final double mouseX, final double mouseY, final int button) {
        final SelectPress selectPress = this.pressedSelectOption;
        // Only a left release completes an option press. Other buttons take the normal path and
        // leave the option press pending.
        if (selectPress != null && button == 0) {
            this.pressedSelectOption = null;
            this.pressedElement = null;
            final SelectPopup popup = this.selectPopupAt(mouseX, mouseY);
            // The option is picked only if the release lands on the same option index of the same
            // select; moving to another option before releasing cancels the pick.
            final boolean sameOption = popup != null && popup.select() == selectPress.select()
                    && popup.optionAt(mouseX, mouseY) == selectPress.optionIndex();
            final boolean allowed = this.dispatchPointer(selectPress.select(), "pointerup", mouseX, mouseY, button,
                    true, true) && this.dispatchPointer(selectPress.select(), "mouseup", mouseX, mouseY, button,
                    true, true);
            // Click is dispatched only when pointerup and mouseup were allowed and the option
            // matches, and the option is selected only if click is not cancelled.
            if (allowed && sameOption && this.dispatchPointer(selectPress.select(), "click", mouseX, mouseY, button,
                    true, true)) {
                final JsRuntime active = this.activeRuntime();
                if (active != null) {
                    active.selectOptionAt(selectPress.select(), selectPress.optionIndex());
                }
            }
            this.synchronizeFocusEvents();
            return true;
        }

        final SelectPopup pointerPopup = this.selectPopupAt(mouseX, mouseY);
        final UiElement target = pointerPopup == null
                ? this.domElementAt(mouseX, mouseY).orElse(null)
                : pointerPopup.select();
        // The press is consumed here whether or not a click follows.
        final UiElement pressed = this.pressedElement;
        this.pressedElement = null;
        final boolean allowed = this.dispatchPointer(target, "pointerup", mouseX, mouseY, button, true, true)
                && this.dispatchPointer(target, "mouseup", mouseX, mouseY, button, true, true);
        // Default release handling always runs, unlike press handling, which script cancellation
        // can block.
        boolean handled = super.method_25406(mouseX, mouseY, button);
        if (allowed && pressed != null && pressed == target) {
            final boolean clickAllowed = this.dispatchPointer(target, "click", mouseX, mouseY, button,
                    true, true);
            // A cancelled click marks the release as handled.
            handled = !clickAllowed || handled;
            final JsRuntime active = this.activeRuntime();
            final UiElement control = formControlAncestor(target);
            if (clickAllowed && active != null && control != null) {
                active.activateFormControl(control);
            }
            // Example: clicks on the same element at t and t+0.4 s dispatch dblclick on the second
            // release. A third click at t+0.6 s starts a new pair, because the fields were
            // cleared.
            final long now = System.nanoTime();
            if (target == this.lastClickElement && now - this.lastClickNanos <= DOUBLE_CLICK_NANOS) {
                handled = !this.dispatchPointer(target, "dblclick", mouseX, mouseY, button, true, true)
                        || handled;
                this.lastClickElement = null;
                this.lastClickNanos = 0L;
            } else {
                this.lastClickElement = target;
                this.lastClickNanos = now;
            }
        }
        this.synchronizeFocusEvents();
        return target != null || handled;
    }

    @Override
    public void method_16014(final double mouseX, final double mouseY) {
        this.notePointerInput();
        try {
            // Hover is updated before the move events, so mouseleave and mouseenter precede
            // pointermove on the new target.
            final UiElement target = this.pointerTarget(mouseX, mouseY);
            this.updateHoverTarget(target, mouseX, mouseY);
            // Plain moves are neither cancelable nor gestures, and their results are ignored.
            this.dispatchPointer(target, "pointermove", mouseX, mouseY, 0, false, false);
            this.dispatchPointer(target, "mousemove", mouseX, mouseY, 0, false, false);
            super.method_16014(mouseX, mouseY);
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
        }
    }

    @Override
    public boolean method_25403(final double mouseX, final double mouseY, final int button,
            final double deltaX, final double deltaY) {
        try {
            final UiElement target = this.pointerTarget(mouseX, mouseY);
            this.updateHoverTarget(target, mouseX, mouseY);
            // During a drag, pointermove is cancelable and mousemove is not; neither result blocks
            // the default drag handling.
            this.dispatchPointer(target, "pointermove", mouseX, mouseY, button, true, false);
            this.dispatchPointer(target, "mousemove", mouseX, mouseY, button, false, false);
            return super.method_25403(mouseX, mouseY, button, deltaX, deltaY) || target != null;
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    @Override
    public boolean method_25401(final double mouseX, final double mouseY, final double amount) {
        try {
            final SelectPopup popup = this.selectPopupAt(mouseX, mouseY);
            final UiElement target = popup == null
                    ? this.domElementAt(mouseX, mouseY).orElse(null)
                    : popup.select();
            // A cancelled wheel event is consumed, and neither the popup nor the default scroll
            // sees it.
            if (!this.dispatchPointer(target, "wheel", mouseX, mouseY, 0, true, true)) {
                return true;
            }
            if (popup != null) {
                final JsRuntime active = this.activeRuntime();
                // Each wheel step moves the open select by one option.
                if (active != null && Double.compare(amount, 0.0D) != 0) {
                    // Only the sign matters: an amount of 1.0 moves by -1 and -2.0 moves by +1.
                    active.scrollSelect(popup.select(), amount < 0.0D ? 1 : -1);
                }
                return true;
            }
            final boolean handled = super.method_25401(mouseX, mouseY, amount);
            if (handled) {
                // The scroll event is sent only after the default handler reports that it handled
                // the wheel, and it does not bubble.
                this.dispatchSimple(target, "scroll", false, false, false);
            }
            return target != null || handled;
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    @Override
    public boolean method_25404(final int keyCode, final int scanCode, final int modifiers) {
        // Called before the try block, so it runs even when dispatch fails.
        this.noteKeyboardInput(keyCode);
        try {
            final UiElement target = this.keyboardTarget();
            // A cancelled keydown stops all further handling, including select keys, Tab and
            // Escape.
            if (!this.dispatchKey(target, "keydown", keyCode, scanCode, modifiers, true)) {
                return true;
            }

            final JsRuntime active = this.activeRuntime();
            // The select can be the focused element itself or one of its ancestors.
            final UiElement select = selectAncestor(target);
            final UiFormController.SelectKey selectKey = selectKey(keyCode);
            // Select keys go to the runtime before the default key handling.
            if (active != null && select != null && selectKey != null
                    && active.handleSelectKey(select, selectKey)) {
                this.synchronizeFocusEvents();
                return true;
            }
            // Tab first closes a select that holds focus; when Shift is held, true is passed to
            // tabFocus.
            if (active != null && keyCode == GLFW.GLFW_KEY_TAB) {
                if (select != null) {
                    active.closeSelect(select);
                }
                // Focus navigation is done by the runtime instead of the default traversal.
                active.tabFocus((modifiers & GLFW.GLFW_MOD_SHIFT) != 0);
                this.synchronizeFocusEvents();
                return true;
            }
            // Escape gets here only if no focused select consumed it as a select key above.
            if (active != null && keyCode == GLFW.GLFW_KEY_ESCAPE) {
                // Escape is handed to the runtime.
                active.escapeFocus();
                this.synchronizeFocusEvents();
                return true;
            }

            // Other keys, and every key when no runtime is active, use the default handling.
            final boolean handled = super.method_25404(keyCode, scanCode, modifiers);
            this.synchronizeFocusEvents();
            return handled;
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    @Override
    public boolean method_16803(final int keyCode, final int scanCode, final int modifiers) {
        try {
            final UiElement target = this.keyboardTarget();
            // A cancelled keyup counts as handled and skips the default handling.
            final boolean allowed = this.dispatchKey(target, "keyup", keyCode, scanCode, modifiers, true);
            return !allowed || super.method_16803(keyCode, scanCode, modifiers);
        } catch (final RuntimeException | ScriptAbort failure) {
            this.handleRuntimeBoundaryFailure(failure);
            return true;
        }
    }

    @Override
    public void method_25432() {
        // State is cleared before the manager is closed, so activeRuntime returns null even if
        // closing fails. Close errors are only logged, and finally ensures the superclass still
        // runs.
        this.resetPointerState();
        this.lastFocusedElement = null;
        this.runtime = null;
        this.runtimeDocument = null;
        try {
            if (this.runtimes != null) {
                try {
                    this.runtimes.close();
                } catch (final RuntimeException failure) {
                    UiLog.error("Unable to close Web Runtime: {}", failure.getMessage());
                }
                this.runtimes = null;
            }
        } finally {
            super.method_25432();
        }
    }

    /**
     * Null when no runtime has been activated, after method_25432, or when the stored handle
     * reports it is invalid.
     */
    protected final JsRuntime activeRuntime() {
        final RuntimeHandle<JsRuntime> handle = this.runtime;
        return handle == null || !handle.valid() ? null : handle.get();
    }

    /** Single-line summary of a runtime failure. */
    protected static String runtimeFailureSummary(final Throwable failure) {
        // For startup failures with diagnostics, the last diagnostic is reported as "errorName:
        // message". Otherwise the exception message is used, or its simple class name when the
        // message is null.
        if (failure instanceof JsRuntimeStartupException startup && !startup.diagnostics().isEmpty()) {
            final JsRuntimeDiagnostic diagnostic = startup.diagnostics().get(startup.diagnostics().size() - 1);
            return diagnostic.errorName() + ": " + diagnostic.message();
        }
        return Objects.requireNonNullElse(failure.getMessage(), failure.getClass().getSimpleName());
    }

    /**
     * Ensures handleRuntimeFailure always receives a RuntimeException.
     */
    private void handleRuntimeBoundaryFailure(final Throwable failure) {
        this.handleRuntimeFailure(this.runtimeBoundaryException(failure));
    }

    private RuntimeException runtimeBoundaryException(final Throwable failure) {
        // RuntimeExceptions pass through unchanged; anything else, such as a ScriptAbort, is
        // wrapped with the watchdog message and the summary.
        return failure instanceof RuntimeException runtime ? runtime
                : new IllegalStateException("JavaScript watchdog aborted the runtime: "
                + runtimeFailureSummary(failure), failure);
    }

    /**
     * Pointer events always bubble. A missing runtime or target counts as allowed, so callers go
     * on to default handling. The modifier flags come from method_25441, method_25442 and
     * method_25443.
     */
    private boolean dispatchPointer(final UiElement target, final String type, final double mouseX,
            final double mouseY, final int button, final boolean cancelable, final boolean gesture) {
        final JsRuntime active = this.activeRuntime();
        if (active == null || target == null) {
            return true;
        }
        return active.dispatch(target, new DomEvent.Data(type, true, cancelable, mouseX, mouseY, button, "", "",
                this.method_25441(), this.method_25442(), this.method_25443()), gesture);
    }

    /**
     * mouseleave goes to the old element before mouseenter on the new one; a null side is skipped
     * by the dispatch helper.
     */
    private void updateHoverTarget(final UiElement target, final double mouseX, final double mouseY) {
        if (target == this.hoveredElement) {
            return;
        }
        final UiElement previous = this.hoveredElement;
        this.hoveredElement = target;
        this.dispatchPointerEvent(previous, "mouseleave", mouseX, mouseY, 0, false, false, false);
        this.dispatchPointerEvent(target, "mouseenter", mouseX, mouseY, 0, false, false, false);
    }

    /**
     * Same as dispatchPointer except that the caller chooses bubbling; the non-bubbling enter and
     * leave events use it.
     */
    private boolean dispatchPointerEvent(final UiElement target, final String type, final double mouseX,
            final double mouseY, final int button, final boolean bubbles, final boolean cancelable,
            final boolean gesture) {
        final JsRuntime active = this.activeRuntime();
        if (active == null || target == null) {
            return true;
        }
        return active.dispatch(target, new DomEvent.Data(type, bubbles, cancelable, mouseX, mouseY, button, "", "",
                this.method_25441(), this.method_25442(), this.method_25443()), gesture);
    }

    /**
     * Key events carry no coordinates. The key and code strings come from domKey and domCode, and
     * the control, shift and alt bits of the GLFW modifier mask become the event flags.
     */
    private boolean dispatchKey(final UiElement target, final String type, final int keyCode, final int scanCode,
            final int modifiers, final boolean cancelable) {
        final JsRuntime active = this.activeRuntime();
        if (active == null || target == null) {
            return true;
        }
        return active.dispatch(target, new DomEvent.Data(type, true, cancelable, 0.0D, 0.0D, 0,
                domKey(keyCode), domCode(keyCode, scanCode), (modifiers & GLFW.GLFW_MOD_CONTROL) != 0,
                (modifiers & GLFW.GLFW_MOD_SHIFT) != 0, (modifiers & GLFW.GLFW_MOD_ALT) != 0), true);
    }

    /**
     * Returns true when there is no runtime or no target, matching the other dispatch helpers.
     */
    private boolean dispatchSimple(final UiElement target, final String type, final boolean bubbles,
            final boolean cancelable, final boolean gesture) {
        final JsRuntime active = this.activeRuntime();
        return active == null || target == null
                || active.dispatch(target, DomEvent.Data.simple(type, bubbles, cancelable), gesture);
    }

    /**
     * Keys go to the focused element, otherwise to the document root, otherwise null when no
     * document is shown.
     */
    private UiElement keyboardTarget() {
        return this.activeDomElement().orElseGet(() -> this.document().map(UiDocument::root).orElse(null));
    }

    private UiElement pointerTarget(final double mouseX, final double mouseY) {
        final SelectPopup popup = this.selectPopupAt(mouseX, mouseY);
        return popup == null ? this.domElementAt(mouseX, mouseY).orElse(null) : popup.select();
    }

    /**
     * Only the select found by firstOpenSelect is considered, and only points inside its popup
     * area count.
     */
    private SelectPopup selectPopupAt(final double mouseX, final double mouseY) {
        final SelectPopup popup = this.firstOpenSelect();
        return popup != null && popup.geometry().containsPopup(mouseX, mouseY) ? popup : null;
    }

    /**
     * Walks the elements from last to first and returns the first select whose runtime state is
     * open and that has an on-screen frame; selects without a frame are skipped. The geometry is
     * built from that frame, the viewport size, and the total and visible option counts.
     */
    private SelectPopup firstOpenSelect() {
        final JsRuntime active = this.activeRuntime();
        final List<UiElement> elements = this.document().map(UiDocument::elements).orElse(List.of());
        if (active == null || elements.isEmpty()) {
            return null;
        }
        for (int index = elements.size() - 1; index >= 0; index--) {
            final UiElement select = elements.get(index);
            if (!"select".equals(select.tagName())) {
                continue;
            }
            final UiSelectControlPaint.State state = active.selectPaintState(select);
            if (!state.open()) {
                continue;
            }
            final DomElementFrame frame = domElementFrame(select).orElse(null);
            if (frame == null) {
                continue;
            }
            final UiSelectControlPaint.Geometry geometry = UiSelectControlPaint.geometry(frame.x(), frame.y(),
                    frame.width(), frame.height(), this.viewportWidth(), this.viewportHeight(),
                    state.options().size(), state.visibleOptions());
            return new SelectPopup(select, state, geometry);
        }
        return null;
    }

    /**
     * Nearest element with a non-blank action attribute, starting with the element itself.
     */
    private static UiElement actionAncestor(final UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if (!current.attribute("action").isBlank()) {
                return current;
            }
        }
        return null;
    }

    /**
     * Nearest button, input, select or option, starting with the element itself.
     */
    private static UiElement formControlAncestor(final UiElement element) {
        UiElement current = element;
        while (current != null) {
            switch (current.tagName()) {
                case "button", "input", "select", "option" -> {
                    return current;
                }
                default -> current = current.parent();
            }
        }
        return null;
    }

    private static UiElement selectAncestor(final UiElement element) {
        for (UiElement current = element; current != null; current = current.parent()) {
            if ("select".equals(current.tagName())) {
                return current;
            }
        }
        return null;
    }

    /**
     * Null means the key is not a select key and continues to the Tab, Escape and default
     * handling.
     */
    private static UiFormController.SelectKey selectKey(final int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_UP -> UiFormController.SelectKey.UP;
            case GLFW.GLFW_KEY_DOWN -> UiFormController.SelectKey.DOWN;
            case GLFW.GLFW_KEY_PAGE_UP -> UiFormController.SelectKey.PAGE_UP;
            case GLFW.GLFW_KEY_PAGE_DOWN -> UiFormController.SelectKey.PAGE_DOWN;
            case GLFW.GLFW_KEY_HOME -> UiFormController.SelectKey.HOME;
            case GLFW.GLFW_KEY_END -> UiFormController.SelectKey.END;
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> UiFormController.SelectKey.ENTER;
            case GLFW.GLFW_KEY_SPACE -> UiFormController.SelectKey.SPACE;
            case GLFW.GLFW_KEY_ESCAPE -> UiFormController.SelectKey.ESCAPE;
            default -> null;
        };
    }

    /**
     * Emits blur and focusout on the previous element, then focus and focusin on the new one, and
     * only when focus changed; null sides are skipped. The baseline is updated before dispatch, so
     * a nested call made by a handler compares against the new focus.
     */
    private void synchronizeFocusEvents() {
        final UiElement focused = this.activeDomElement().orElse(null);
        if (focused == this.lastFocusedElement) {
            return;
        }
        final UiElement previous = this.lastFocusedElement;
        this.lastFocusedElement = focused;
        this.dispatchSimple(previous, "blur", false, false, false);
        this.dispatchSimple(previous, "focusout", true, false, false);
        this.dispatchSimple(focused, "focus", false, false, false);
        this.dispatchSimple(focused, "focusin", true, false, false);
    }

    /**
     * Ignored when the subclass forbids closing, after the manager was closed, or when the request
     * comes from a generation that is no longer active, so a replaced runtime cannot close the
     * screen. The close is scheduled through field_22787.execute and happens only if this screen
     * is still field_1755 at that time.
     */
    private void requestClose(final long generation) {
        if (!this.allowJavaScriptClose() || this.runtimes == null
                || this.runtimes.activeGeneration().orElse(-1L) != generation) {
            return;
        }
        final class_310 minecraft = this.field_22787;
        if (minecraft != null) {
            minecraft.execute(() -> {
                if (minecraft.field_1755 == this) {
                    minecraft.method_1507(null);
                }
            });
        }
    }

    /**
     * Forgets press, hover and click history; callers set the focus baseline themselves.
     */
    private void resetPointerState() {
        this.pressedElement = null;
        this.pressedSelectOption = null;
        this.hoveredElement = null;
        this.lastClickElement = null;
        this.lastClickNanos = 0L;
    }

    /**
     * Named keys map to DOM key names, letters to lowercase characters, digits to themselves, and
     * anything else to "Unidentified". For example, GLFW_KEY_A gives "a" and the space key gives "
     * ".
     */
    public static String domKey(final int keyCode) {
        return switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> "Enter";
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
            case GLFW.GLFW_KEY_DELETE -> "Delete";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_SPACE -> " ";
            case GLFW.GLFW_KEY_LEFT -> "ArrowLeft";
            case GLFW.GLFW_KEY_RIGHT -> "ArrowRight";
            case GLFW.GLFW_KEY_UP -> "ArrowUp";
            case GLFW.GLFW_KEY_DOWN -> "ArrowDown";
            case GLFW.GLFW_KEY_PAGE_UP -> "PageUp";
            case GLFW.GLFW_KEY_PAGE_DOWN -> "PageDown";
            case GLFW.GLFW_KEY_HOME -> "Home";
            case GLFW.GLFW_KEY_END -> "End";
            default -> printableKey(keyCode);
        };
    }

    /**
     * GLFW letter and digit codes equal the ASCII codes of uppercase letters and digits, so
     * GLFW_KEY_Q gives "KeyQ" and GLFW_KEY_7 gives "Digit7". Keys not listed use the scan code,
     * for example "Scan57", or "Unidentified" when the scan code is not positive.
     */
    public static String domCode(final int keyCode, final int scanCode) {
        if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
            return "Key" + (char) keyCode;
        }
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            return "Digit" + (char) keyCode;
        }
        return switch (keyCode) {
            case GLFW.GLFW_KEY_ENTER -> "Enter";
            case GLFW.GLFW_KEY_KP_ENTER -> "NumpadEnter";
            case GLFW.GLFW_KEY_ESCAPE -> "Escape";
            case GLFW.GLFW_KEY_BACKSPACE -> "Backspace";
            case GLFW.GLFW_KEY_DELETE -> "Delete";
            case GLFW.GLFW_KEY_TAB -> "Tab";
            case GLFW.GLFW_KEY_SPACE -> "Space";
            case GLFW.GLFW_KEY_LEFT -> "ArrowLeft";
            case GLFW.GLFW_KEY_RIGHT -> "ArrowRight";
            case GLFW.GLFW_KEY_UP -> "ArrowUp";
            case GLFW.GLFW_KEY_DOWN -> "ArrowDown";
            default -> scanCode > 0 ? "Scan" + scanCode : "Unidentified";
        };
    }

    private static String printableKey(final int keyCode) {
        if (keyCode >= GLFW.GLFW_KEY_A && keyCode <= GLFW.GLFW_KEY_Z) {
            // Adding 'a' - 'A', which is 32, turns GLFW_KEY_A (65) into 'a' (97).
            return Character.toString((char) (keyCode + ('a' - 'A')));
        }
        if (keyCode >= GLFW.GLFW_KEY_0 && keyCode <= GLFW.GLFW_KEY_9) {
            return Character.toString((char) keyCode);
        }
        return "Unidentified";
    }

    /**
     * The select and option index captured on press, so the release can check that it is the same
     * option.
     */
    private record SelectPress(UiElement select, int optionIndex) {
    }

    /**
     * An open select together with its runtime paint state and the popup geometry computed in
     * firstOpenSelect.
     */
    private record SelectPopup(UiElement select, UiSelectControlPaint.State state,
            UiSelectControlPaint.Geometry geometry) {
        /**
         * Maps a point to an option index using the geometry, offset by the state's window start;
         * callers treat a negative result as no option.
         */
        private int optionAt(final double mouseX, final double mouseY) {
            return this.geometry.optionAt(mouseX, mouseY, this.state.windowStart(), this.state.options().size());
        }
    }

    /**
     * Host callbacks through which scripts move screen focus and read or write control values.
     */
    private final class MinecraftDomHooks implements UiDomHostHooks {
        @Override
        public void focus(final UiElement element) {
            // Falls back to focusing a widget by id when focusDomElement returns false, then
            // reports the resulting focus change to scripts.
            if (!WebRuntimeHtmlScreen.this.focusDomElement(element) && !element.id().isBlank()) {
                WebRuntimeHtmlScreen.this.focusControl(element.id());
            }
            WebRuntimeHtmlScreen.this.synchronizeFocusEvents();
        }

        @Override
        public void blur(final UiElement element) {
            WebRuntimeHtmlScreen.this.blurDomElement(element);
            WebRuntimeHtmlScreen.this.synchronizeFocusEvents();
        }

        @Override
        public UiElement activeElement() {
            return WebRuntimeHtmlScreen.this.activeDomElement().orElse(null);
        }

        @Override
        public String value(final UiElement element) {
            // Elements with an id read the screen's input value; elements without one fall back to
            // their value attribute.
            return element.id().isBlank()
                    ? element.attribute("value")
                    : WebRuntimeHtmlScreen.this.inputValue(element.id());
        }

        @Override
        public void valueChanged(final UiElement element, final String value) {
            // Writes are dropped for elements without an id.
            if (!element.id().isBlank()) {
                WebRuntimeHtmlScreen.this.setInputValue(element.id(), value);
            }
        }
    }
}
