/*
 * Builds and owns one reactive, component, router, i18n, form and focus runtime bound to a single
 * UiDocument, and wires them to the DOM mutator, event dispatcher, script bridge and host hooks
 * through adapter objects created in create. Scripts reach these runtimes through a
 * UiFrameworkJsFacade installed into a JS object, while the host calls the delegating methods for
 * activation, select controls, tab and escape handling. On each frame, synchronize runs the facade
 * and then re-parses component scoped CSS only when its sources changed. Every public method
 * except close throws once closed, and close runs only once.
 */
package fr.renrenix.rp.client.ui.engine.script.framework;

import fr.renrenix.rp.client.ui.engine.css.StyleSheet;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.focus.UiFocusManager;
import fr.renrenix.rp.client.ui.engine.form.UiFormController;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.render.UiSelectControlPaint;
import fr.renrenix.rp.client.ui.engine.script.component.UiComponentRuntime;
import fr.renrenix.rp.client.ui.engine.script.dom.JsDomBridge;
import fr.renrenix.rp.client.ui.engine.script.dom.UiDomHostHooks;
import fr.renrenix.rp.client.ui.engine.script.dom.UiDomMutator;
import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEvent;
import fr.renrenix.rp.client.ui.engine.script.dom.event.UiDomEventDispatcher;
import fr.renrenix.rp.client.ui.engine.script.i18n.UiI18nRuntime;
import fr.renrenix.rp.client.ui.engine.script.interpreter.JsInterpreter;
import fr.renrenix.rp.client.ui.engine.script.reactive.UiReactiveRuntime;
import fr.renrenix.rp.client.ui.engine.script.router.UiRouter;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Single lifecycle owner for the component, router, i18n, form and focus runtimes.
 *
 * <p>It assembles the DOM-bound helpers around one instance of each runtime
 * and exposes the scoped component style sheets.
 */
public final class UiFrameworkRuntime implements AutoCloseable {
    private final UiDocument document;
    private final UiComponentRuntime components;
    private final UiFormController forms;
    private final UiFocusManager focus;
    private final UiFrameworkJsFacade facade;
    /**
     * Last list of component scoped styles seen by refreshScopedStyles, compared with equals to
     * skip re-parsing; it starts empty, so an empty list from the components never triggers a
     * parse.
     */
    private List<UiComponentRuntime.ScopedStyle> scopedSources = List.of();
    /**
     * Parsed sheets for scopedSources, without the entries whose CSS is blank; styleSheets hands
     * out this immutable list directly.
     */
    private List<StyleSheet> scopedStyleSheets = List.of();
    private boolean closed;

    private UiFrameworkRuntime(UiDocument document, UiComponentRuntime components,
                               UiFormController forms, UiFocusManager focus,
                               UiFrameworkJsFacade facade) {
        this.document = document;
        this.components = components;
        this.forms = forms;
        this.focus = focus;
        this.facade = facade;
    }

    /**
     * Null checks apply to the required collaborators, while the nullable ones get defaults:
     * UiDomHostHooks.NONE, a resolver that returns the key itself, and a no-op close action.
     * Runtimes are then built in dependency order. If any construction or bridge attachment
     * throws, every runtime built so far is closed through closeFailed, and the original failure
     * is rethrown with close errors attached as suppressed.
     */
    public static UiFrameworkRuntime create(UiDocument document,
                                            JsInterpreter interpreter,
                                            UiDomMutator dom,
                                            UiDomEventDispatcher events,
                                            JsDomBridge domBridge,
                                            UiDomHostHooks hostHooks,
                                            UiI18nRuntime.TranslationResolver translations,
                                            Runnable closeScreen) {
        UiDocument safeDocument = Objects.requireNonNull(document, "document");
        JsInterpreter safeInterpreter = Objects.requireNonNull(interpreter, "interpreter");
        UiDomMutator safeDom = Objects.requireNonNull(dom, "dom");
        UiDomEventDispatcher safeEvents = Objects.requireNonNull(events, "events");
        JsDomBridge safeBridge = Objects.requireNonNull(domBridge, "domBridge");
        UiDomHostHooks safeHooks = Objects.requireNonNullElse(hostHooks, UiDomHostHooks.NONE);
        UiI18nRuntime.TranslationResolver safeTranslations = Objects.requireNonNullElse(
                translations, (key, arguments) -> key);
        // The locals start as null so that the catch block can pass all of them and closeFailed
        // skips the ones not yet built.
        UiReactiveRuntime reactive = null;
        UiComponentRuntime components = null;
        UiRouter router = null;
        UiI18nRuntime i18n = null;
        UiFormController forms = null;
        UiFocusManager focus = null;
        UiFrameworkJsFacade facade = null;
        try {
            reactive = new UiReactiveRuntime();
            // Events emitted by components are dispatched on their host as custom DOM events with
            // both boolean flags set to true and with the given detail.
            components = new UiComponentRuntime(safeDocument, UiComponentRuntime.Limits.defaults(),
                    (host, type, detail) -> safeEvents.dispatch(
                            host,
                            DomEvent.Data
                                    .custom(type, true, true, detail)),
                    new UiComponentRuntime.DomAdapter() {
                        @Override
                        public UiComponentRuntime.DomAdapter.Publication replaceChildren(
                                UiElement host,
                                List<UiNode> children) {
                            // Generated subtrees are adopted before they are inserted; if
                            // replaceChildren fails, the lease is released at once so adopted
                            // nodes are not left pending.
                            UiDomMutator.AdoptionLease adoption =
                                    safeDom.adoptGeneratedSubtrees(children);
                            try {
                                safeDom.replaceChildren(
                                        host, children.toArray(UiNode[]::new));
                            } catch (RuntimeException | Error failure) {
                                try {
                                    adoption.releaseDetached();
                                } catch (RuntimeException | Error cleanup) {
                                    // Throwable.addSuppressed rejects self-suppression, so the
                                    // same throwable coming back from cleanup is not added to
                                    // itself.
                                    if (cleanup != failure) {
                                        failure.addSuppressed(cleanup);
                                    }
                                }
                                throw failure;
                            }
                            // On success the lease is not released here; its releaseDetached
                            // becomes the Publication handed back to the component runtime.
                            return adoption::releaseDetached;
                        }

                        @Override
                        public void setAttribute(UiElement element, String name,
                                                 String value) {
                            safeDom.setAttribute(element, name, value);
                        }

                        @Override
                        public void restoreAttribute(UiElement element, String name,
                                                     boolean present,
                                                     String value) {
                            // The present flag carries whether the attribute existed, so restoring
                            // can bring back an absent attribute as well as an earlier value.
                            safeDom.restoreFrameworkAttribute(
                                    element, name, present, value);
                        }
                    });
            router = new UiRouter();
            i18n = new UiI18nRuntime(safeDocument, safeTranslations);
            forms = new UiFormController(
                    safeDocument,
                    new UiFormController.ValueAccess() {
                        @Override
                        public String readValue(UiElement element) {
                            // A null value from the host hooks reads as an empty string, so the
                            // form controller never sees null.
                            return Objects.requireNonNullElse(
                                    safeHooks.value(element), "");
                        }

                        @Override
                        public void writeValue(UiElement element, String value) {
                            // A null value is written as an empty string; the DOM is updated first
                            // and the hooks are then told the same value.
                            String safeValue = Objects.requireNonNullElse(value, "");
                            safeDom.setValue(element, safeValue);
                            safeHooks.valueChanged(element, safeValue);
                        }

                        @Override
                        public boolean readChecked(UiElement element) {
                            // An element counts as checked when the attribute exists and is not
                            // "false" in any letter case; for example checked="" gives true and
                            // checked="FALSE" gives false.
                            return element.hasAttribute("checked")
                                    && !"false".equalsIgnoreCase(element.attribute("checked"));
                        }

                        @Override
                        public void writeChecked(UiElement element, boolean checked) {
                            if (checked) {
                                // An empty-valued attribute is written so that readChecked reads
                                // it back as true.
                                safeDom.setAttribute(element, "checked", "");
                            } else {
                                safeDom.removeAttribute(element, "checked");
                            }
                        }
                    },
                    (target, event) -> safeEvents.dispatch(
                            target,
                            DomEvent.Data
                                    .simple(event.type(), event.bubbles(), event.cancelable())),
                    UiFormController.Limits.defaults());
            // router is assigned twice, so it is not effectively final; the anonymous
            // RouterAdapter below needs this final copy to capture it.
            UiRouter ownedRouter = router;
            // Focus and blur requests and the active element go through the host hooks, and back
            // navigation goes to the owned router. A null closeScreen becomes a no-op Runnable.
            focus = new UiFocusManager(
                    safeDocument,
                    new UiFocusManager.FocusSink() {
                        @Override
                        public void focus(UiElement element) {
                            safeHooks.focus(element);
                        }

                        @Override
                        public void blur(UiElement element) {
                            safeHooks.blur(element);
                        }

                        @Override
                        public UiElement activeElement() {
                            return safeHooks.activeElement();
                        }
                    },
                    new UiFocusManager.RouterAdapter() {
                        @Override
                        public boolean canGoBack() {
                            return ownedRouter.canGoBack();
                        }

                        @Override
                        public boolean back() {
                            return ownedRouter.back();
                        }
                    },
                    Objects.requireNonNullElse(closeScreen, () -> {
                    }));
            // The facade gets the interpreter heap, its call function and the bridge's element
            // wrapper, together with every runtime built above.
            facade = new UiFrameworkJsFacade(
                    safeInterpreter.heap(),
                    safeInterpreter::call,
                    element -> safeBridge.wrap(element),
                    reactive, components, router, i18n, forms, focus);
            // The bridge is attached only after the facade exists; if either attach throws, the
            // catch block closes everything, the facade included.
            safeBridge.attachFormController(forms);
            safeBridge.attachFocusManager(focus);
            return new UiFrameworkRuntime(
                    safeDocument, components, forms, focus, facade);
        } catch (RuntimeException | Error failure) {
            // Resources close in the order listed, facade first; router and i18n close last even
            // though they were built before forms and focus.
            closeFailed(failure, facade, focus, forms, components, reactive, router, i18n);
            throw failure;
        }
    }

    public void installInto(JsObject ui) {
        requireOpen();
        facade.installInto(ui);
    }

    /**
     * The facade synchronizes first, so the scoped styles are read from the component state left
     * by this frame.
     */
    public UiFrameworkJsFacade.FrameResult synchronize() {
        requireOpen();
        UiFrameworkJsFacade.FrameResult result = facade.synchronize();
        refreshScopedStyles();
        return result;
    }

    public List<StyleSheet> styleSheets() {
        requireOpen();
        return scopedStyleSheets;
    }

    public UiFrameworkJsFacade.DebugSnapshot debugSnapshot() {
        requireOpen();
        return facade.debugSnapshot();
    }

    public UiFormController.Activation activate(UiElement element) {
        requireOpen();
        return forms.activate(Objects.requireNonNull(element, "element"));
    }

    public boolean handleSelectKey(UiElement select, UiFormController.SelectKey key) {
        requireOpen();
        return forms.handleSelectKey(select, key);
    }

    /**
     * Converts the form controller's select state and option list into the painter's State,
     * copying each option's label, value, disabled and selected flags in order.
     */
    public UiSelectControlPaint.State selectPaintState(UiElement select) {
        requireOpen();
        UiFormController.SelectState state = forms.selectState(select);
        List<UiSelectControlPaint.Option> options = forms.selectOptions(select).stream()
                .map(option -> new UiSelectControlPaint.Option(
                        option.label(), option.value(),
                        option.disabled(), option.selected()))
                .toList();
        return new UiSelectControlPaint.State(
                state.open(), state.highlightedIndex(), state.windowStart(),
                state.visibleOptions(), options);
    }

    public boolean selectOptionAt(UiElement select, int index) {
        requireOpen();
        return forms.selectOptionAt(select, index);
    }

    public boolean scrollSelect(UiElement select, int direction) {
        requireOpen();
        return forms.scrollSelect(select, direction);
    }

    public boolean closeSelect(UiElement select) {
        requireOpen();
        return forms.closeSelect(select);
    }

    public Optional<UiElement> tab(boolean reverse) {
        requireOpen();
        return focus.tab(reverse);
    }

    public UiFocusManager.EscapeResult escape() {
        requireOpen();
        return focus.escape();
    }

    /**
     * The flag and the emptied style lists are set before facade.close, so even if that call
     * throws, the runtime stays closed and exposes no sheets.
     */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        scopedSources = List.of();
        scopedStyleSheets = List.of();
        facade.close();
    }

    /**
     * When the component style list differs from the last one, each non-blank CSS string is parsed
     * into a sheet named "<component:" plus the component name plus ">". For example, two styles
     * with one blank give one sheet, while both stay in scopedSources so an equal list next frame
     * skips all work. Styles and layout are invalidated only when the list changed.
     */
    private void refreshScopedStyles() {
        List<UiComponentRuntime.ScopedStyle> next = components.scopedStyles();
        if (next.equals(scopedSources)) {
            return;
        }
        CssParser parser =
                new CssParser();
        ArrayList<StyleSheet> parsed =
                new ArrayList<>(next.size());
        for (UiComponentRuntime.ScopedStyle style : next) {
            if (style.css().isBlank()) {
                continue;
            }
            parsed.add(parser.parse(
                    style.css(), "<component:" + style.componentName() + ">"));
        }
        // Both fields are assigned only after every parse succeeds, so a parse exception keeps the
        // previous state and the next synchronize tries again.
        scopedSources = List.copyOf(next);
        scopedStyleSheets = List.copyOf(parsed);
        document.invalidateStyles();
        document.invalidateLayout();
    }

    private void requireOpen() {
        if (closed) {
            throw new IllegalStateException("V3.1 framework runtime is closed");
        }
    }

    /**
     * Closes each non-null resource in argument order and keeps going after failures; each
     * Exception from close is added to original as suppressed.
     */
    private static void closeFailed(Throwable original, AutoCloseable... resources) {
        for (AutoCloseable resource : resources) {
            if (resource == null) {
                continue;
            }
            try {
                resource.close();
            } catch (Exception closeFailure) {
                // This skips adding original to itself, which addSuppressed does not allow.
                if (closeFailure != original) {
                    original.addSuppressed(closeFailure);
                }
            }
        }
    }
}
