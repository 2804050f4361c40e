/*
 * Exposes Java UI services to embedded scripts as one sealed script object: reactive signals,
 * computeds and effects, components, a router and translations, plus optional forms and focus.
 * Each script-visible function calls into these services. The constructor fills a FrameworkRoot
 * with every function and then seals it, and installInto copies the root's properties onto a host
 * object. Script callbacks handed to the services stay reachable to the heap tracer through the
 * root's retained, computeds and effects sets, which close() empties after closing each service.
 * While a component lifecycle callback runs, activeComponentContext ties any computeds and effects
 * it creates to that component's cleanup.
 */
package fr.renrenix.rp.client.ui.engine.script.framework;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.focus.UiFocusManager;
import fr.renrenix.rp.client.ui.engine.form.UiFormController;
import fr.renrenix.rp.client.ui.engine.script.component.UiComponentRuntime;
import fr.renrenix.rp.client.ui.engine.script.i18n.UiI18nRuntime;
import fr.renrenix.rp.client.ui.engine.script.reactive.UiReactiveRuntime;
import fr.renrenix.rp.client.ui.engine.script.router.UiRouter;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsArray;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNativeFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsProperty;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsString;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/** Builds the embedded V3.1 framework API around the Java UI services. */
public final class UiFrameworkJsFacade implements AutoCloseable {
  /**
   * Host property that holds the root itself; installInto treats its presence as proof of an
   * earlier install and refuses to run twice.
   */
  public static final String ROOT_PROPERTY = "__renrenixFrameworkV31";

  /**
   * Every script callback this facade runs goes through this invoker: computeds, effects, batches,
   * route handlers, component hooks and signal.update.
   */
  public interface CallInvoker {
    JsValue call(JsFunction function, JsValue thisValue, List<JsValue> arguments);
  }

  public interface ElementWrapper {
    JsValue wrap(UiElement element);

    /**
     * Used when no wrapper is supplied, so component contexts then expose a null host.
     */
    ElementWrapper NONE = ignored -> JsNull.INSTANCE;
  }

  /**
   * Totals from one synchronize() pass; controlsAdded is zero when the facade has no form
   * controller.
   */
  public record FrameResult(
      UiComponentRuntime.Synchronization components,
      UiI18nRuntime.RefreshResult translations,
      int controlsAdded) {

    public FrameResult {
      components = Objects.requireNonNull(components, "components");
      translations = Objects.requireNonNull(translations, "translations");
    }
  }

  public record DebugSnapshot(
      UiReactiveRuntime.Snapshot reactive,
      List<UiComponentRuntime.ComponentSnapshot> componentInstances,
      UiRouter.Snapshot router,
      long i18nRevision,
      Optional<UiFormController.Snapshot> forms) {

    /**
     * The instance list is copied so later runtime changes do not show through; forms is empty
     * rather than null when no form controller exists.
     */
    public DebugSnapshot {
      reactive = Objects.requireNonNull(reactive, "reactive");
      componentInstances = List.copyOf(componentInstances);
      router = Objects.requireNonNull(router, "router");
      if (i18nRevision < 0) throw new IllegalArgumentException("Negative i18n revision");
      forms = Objects.requireNonNull(forms, "forms");
    }

    public int componentInstanceCount() {
      return componentInstances.size();
    }

    public int formControlCount() {
      // Reports zero when the snapshot has no form data.
      return forms.map(UiFormController.Snapshot::trackedControls).orElse(0);
    }
  }

  private final JsHeap heap;
  private final CallInvoker calls;
  private final ElementWrapper elements;
  private final UiReactiveRuntime reactive;
  private final UiComponentRuntime components;
  private final UiRouter router;
  private final UiI18nRuntime i18n;
  private final UiFormController forms;
  private final UiFocusManager focus;
  private final FrameworkRoot root;
  /**
   * Context of the component whose lifecycle hook is running, or null outside any hook;
   * invokeComponent saves and restores it so nested hooks unwind correctly.
   */
  private UiComponentRuntime.ComponentContext activeComponentContext;
  /**
   * Set only at the end of close(); requireOpen checks it in every public entry point except close
   * itself.
   */
  private boolean closed;

  public UiFrameworkJsFacade(
      JsHeap heap,
      CallInvoker calls,
      ElementWrapper elements,
      UiReactiveRuntime reactive,
      UiComponentRuntime components,
      UiRouter router,
      UiI18nRuntime i18n) {
    // Leaves forms and focus null, and synchronize, debugSnapshot and close each skip a null
    // service.
    this(heap, calls, elements, reactive, components, router, i18n, null, null);
  }

  public UiFrameworkJsFacade(
      JsHeap heap,
      CallInvoker calls,
      ElementWrapper elements,
      UiReactiveRuntime reactive,
      UiComponentRuntime components,
      UiRouter router,
      UiI18nRuntime i18n,
      UiFormController forms,
      UiFocusManager focus) {
    this.heap = Objects.requireNonNull(heap, "heap");
    this.calls = Objects.requireNonNull(calls, "calls");
    // A null wrapper falls back to NONE instead of failing, unlike the required services.
    this.elements = Objects.requireNonNullElse(elements, ElementWrapper.NONE);
    this.reactive = Objects.requireNonNull(reactive, "reactive");
    this.components = Objects.requireNonNull(components, "components");
    this.router = Objects.requireNonNull(router, "router");
    this.i18n = Objects.requireNonNull(i18n, "i18n");
    this.forms = forms;
    this.focus = focus;
    // The root must exist before buildApi, because method() passes it to every native function it
    // creates.
    root = new FrameworkRoot(heap);
    buildApi();
    // Sealing after buildApi fixes the key set, so the collision check in installInto sees exactly
    // what will be copied.
    root.preventExtensions();
  }

  /** Returns the non-extensible root bound to this facade. */
  public JsObject extensions() {
    requireOpen();
    return root;
  }

  public List<UiComponentRuntime.ScopedStyle> scopedStyles() {
    requireOpen();
    return components.scopedStyles();
  }

  /** Installs the V3.1 root and its properties, rejecting any collision before defining anything. */
  public void installInto(JsObject ui) {
    requireOpen();
    JsObject target = Objects.requireNonNull(ui, "ui");
    // Every check runs before any defineProperty, so a rejected install leaves the host untouched.
    if (!target.extensible()) throw new IllegalStateException("The ui host object is already frozen");
    if (target.hasOwn(ROOT_PROPERTY)) {
      throw new IllegalStateException("The V3.1 framework is already installed");
    }
    // Each root key is checked as well, because the properties are copied flat onto the host next
    // to the root property.
    for (String name : root.ownKeys()) {
      if (target.hasOwn(name)) {
        throw new IllegalStateException("The ui host already defines " + name);
      }
    }
    target.defineProperty(ROOT_PROPERTY, new JsProperty(root, false, false, false));
    // Copies each property descriptor as it stands, so the host shares the same function objects
    // and descriptor flags as the root.
    root.ownProperties().forEach(target::defineProperty);
  }

  /** Synchronizes mounted components, newly registered controls and translated text. */
  public FrameResult synchronize() {
    requireOpen();
    // Components go first, then form controls, translations and focus. Controls and text added by
    // newly connected components are therefore picked up in the same pass.
    UiComponentRuntime.Synchronization componentResult = components.synchronize();
    int controls = forms == null ? 0 : forms.synchronizeControls();
    UiI18nRuntime.RefreshResult translations = i18n.refresh();
    if (focus != null) focus.synchronize();
    return new FrameResult(componentResult, translations, controls);
  }

  public DebugSnapshot debugSnapshot() {
    requireOpen();
    return new DebugSnapshot(
        reactive.snapshot(),
        components.instances(),
        router.snapshot(),
        i18n.revision(),
        forms == null ? Optional.empty() : Optional.of(forms.snapshot()));
  }

  @Override
  public void close() {
    if (closed) return;
    // The first failure is rethrown at the end, and later failures are attached to it as
    // suppressed exceptions.
    RuntimeException first = null;
    // Focus and forms close before components and the reactive runtime, and router and
    // translations close last; null optional services are skipped.
    for (AutoCloseable service : new AutoCloseable[] {focus, forms, components, reactive, router, i18n}) {
      if (service == null) continue;
      try {
        service.close();
      } catch (RuntimeException failure) {
        if (first == null) first = failure;
        else first.addSuppressed(failure);
      } catch (Exception failure) {
        // Checked exceptions from close are wrapped so the method can keep a RuntimeException
        // signature.
        RuntimeException wrapped = new IllegalStateException(failure);
        if (first == null) first = wrapped;
        else first.addSuppressed(wrapped);
      }
    }
    // This runs even when a service failed. closed is then set, so a second close() returns at
    // once instead of retrying the services.
    root.releaseDynamicRoots();
    activeComponentContext = null;
    closed = true;
    if (first != null) throw first;
  }

  private void buildApi() {
    method(
        root,
        "signal",
        1,
        (thisValue, arguments) -> {
          // A missing argument gives an undefined initial value.
          JsValue initial = argument(arguments, 0);
          // Strict equality is passed as the signal's comparator. Signals are not registered in
          // the root, so script references are what keep them alive.
          return new SignalObject(heap, reactive.signal(initial, JsValues::strictEquals));
        });
    method(
        root,
        "computed",
        1,
        (thisValue, arguments) -> {
          JsFunction callback = functionArgument(arguments, 0, "ui.computed");
          ComputedObject object = new ComputedObject(heap, callback);
          // Registering in the root keeps the computed and its callback traced until it is
          // disposed. Inside a component hook it is also queued for that component's cleanup.
          root.computeds.add(object);
          if (activeComponentContext != null) activeComponentContext.onCleanup(object);
          return object;
        });
    method(
        root,
        "effect",
        1,
        (thisValue, arguments) -> {
          JsFunction callback = functionArgument(arguments, 0, "ui.effect");
          EffectObject object = new EffectObject(heap, callback);
          root.effects.add(object);
          if (activeComponentContext != null) activeComponentContext.onCleanup(object);
          return object;
        });
    method(
        root,
        "batch",
        1,
        (thisValue, arguments) -> {
          JsFunction callback = functionArgument(arguments, 0, "ui.batch");
          // A one-element array carries the callback's return value out of the lambda; it stays
          // undefined if the batch never runs the callback.
          JsValue[] result = {JsUndefined.INSTANCE};
          reactive.batch(() -> result[0] = calls.call(callback, JsUndefined.INSTANCE, List.of()));
          return result[0];
        });
    method(
        root,
        "t",
        1,
        (thisValue, arguments) -> {
          String key = stringArgument(arguments, 0, "ui.t");
          // Every argument after the key is converted with the same toJava used by emit, so the
          // same depth, size and type limits apply to translation parameters.
          List<Object> parameters = new ArrayList<>();
          for (int index = 1; index < arguments.size(); index++) {
            parameters.add(toJava(arguments.get(index)));
          }
          return heap.string(i18n.translate(key, parameters));
        });
    // Unlike the methods, these two nested API objects are attached as plain data properties
    // through property().
    property(root, "components", createComponentsObject());
    property(root, "router", createRouterObject());
  }

  private JsObject createComponentsObject() {
    JsObject api = heap.object();
    method(
        api,
        "define",
        2,
        (thisValue, arguments) -> {
          String name = stringArgument(arguments, 0, "ui.components.define");
          // A missing or non-object second argument is a script TypeError rather than a Java
          // exception.
          if (arguments.size() < 2 || !(arguments.get(1) instanceof JsObject definition)) {
            throw JsRuntimeFault.typeError("ui.components.define expects a definition object");
          }
          defineComponent(name, definition);
          return JsUndefined.INSTANCE;
        });
    method(
        api,
        "synchronize",
        0,
        (thisValue, arguments) -> synchronizationObject(components.synchronize()));
    api.preventExtensions();
    return api;
  }

  private void defineComponent(String name, JsObject definition) {
    // Evaluate every script-derived value before retaining host resources. A malformed optional
    // field cannot then leave callbacks pinned in the runtime root without a live component.
    String template = optionalString(definition.get("template"));
    JsValue rawStyles = definition.get("styles");
    // The "style" field is only a fallback when "styles" is undefined; a null "styles" gives an
    // empty string and "style" is not read.
    if (rawStyles == JsUndefined.INSTANCE) rawStyles = definition.get("style");
    String styles = optionalString(rawStyles);
    Set<String> observed = stringSet(definition.get("observedAttributes"));
    JsFunction connected = optionalFunction(definition.get("connected"), "connected");
    JsFunction disconnected = optionalFunction(definition.get("disconnected"), "disconnected");
    JsFunction attributeChanged =
        optionalFunction(definition.get("attributeChanged"), "attributeChanged");
    // The factory's context is captured, and the controller's hooks ignore the context passed to
    // them. Each hook call builds a fresh script context object through componentContext.
    UiComponentRuntime.Definition runtimeDefinition =
        new UiComponentRuntime.Definition(
            template,
            styles,
            observed,
            context ->
                new UiComponentRuntime.Controller() {
                  @Override
                  public void connected(UiComponentRuntime.ComponentContext ignored) {
                    invokeComponent(context, connected, List.of(componentContext(context)));
                  }

                  @Override
                  public void disconnected(UiComponentRuntime.ComponentContext ignored) {
                    invokeComponent(context, disconnected, List.of(componentContext(context)));
                  }

                  @Override
                  public void attributeChanged(
                      UiComponentRuntime.ComponentContext ignored,
                      String attribute,
                      String previous,
                      String next) {
                    invokeComponent(
                        context,
                        attributeChanged,
                        List.of(
                            componentContext(context),
                            heap.string(attribute),
                            nullableString(previous),
                            nullableString(next)));
                  }
                });
    // Defining before retaining means a definition the runtime rejects leaves no callbacks pinned
    // in the root.
    components.define(name, runtimeDefinition);
    // retain ignores null, so hooks the definition left out are simply not retained.
    root.retain(connected);
    root.retain(disconnected);
    root.retain(attributeChanged);
  }

  private JsObject createRouterObject() {
    JsObject api = heap.object();
    method(
        api,
        "define",
        1,
        (thisValue, arguments) -> {
          if (arguments.isEmpty() || !(arguments.get(0) instanceof JsObject definitions)) {
            throw JsRuntimeFault.typeError("ui.router.define expects an object");
          }
          // Insertion order follows enumerableKeys, so routes reach the router in the script
          // object's key order.
          LinkedHashMap<String, UiRouter.RouteHandler> routes = new LinkedHashMap<>();
          List<JsFunction> callbacks = new ArrayList<>();
          // Any value that is not a function throws before router.define runs, so a bad entry
          // registers and retains nothing.
          for (String route : definitions.enumerableKeys()) {
            JsFunction callback =
                requireFunction(definitions.get(route), "Route " + route + " must be a function");
            callbacks.add(callback);
            routes.put(
                route,
                context ->
                    calls.call(callback, JsUndefined.INSTANCE, List.of(routeContext(context))));
          }
          // Callbacks are retained only after the router accepted the whole map.
          router.define(routes);
          callbacks.forEach(root::retain);
          return JsUndefined.INSTANCE;
        });
    method(
        api,
        "navigate",
        1,
        (thisValue, arguments) ->
            JsBoolean.of(router.navigate(stringArgument(arguments, 0, "ui.router.navigate"))));
    method(
        api,
        "replace",
        1,
        (thisValue, arguments) ->
            JsBoolean.of(router.replace(stringArgument(arguments, 0, "ui.router.replace"))));
    method(api, "back", 0, (thisValue, arguments) -> JsBoolean.of(router.back()));
    method(api, "forward", 0, (thisValue, arguments) -> JsBoolean.of(router.forward()));
    method(
        api,
        "current",
        0,
        (thisValue, arguments) ->
            router.current().<JsValue>map(heap::string).orElse(JsNull.INSTANCE));
    api.preventExtensions();
    return api;
  }

  private JsObject componentContext(UiComponentRuntime.ComponentContext context) {
    JsObject result = heap.object();
    // A wrapper that returns Java null is mapped to script null so the property always holds a
    // value.
    property(result, "host", Objects.requireNonNullElse(elements.wrap(context.host()), JsNull.INSTANCE));
    property(result, "name", heap.string(context.componentName()));
    JsObject props = heap.object();
    // Each prop value is exposed as a string, and the props object is sealed after filling so
    // scripts cannot add keys to it.
    context.props().forEach((name, value) -> property(props, name, heap.string(value)));
    props.preventExtensions();
    property(result, "props", props);
    method(
        result,
        "emit",
        2,
        (thisValue, arguments) ->
            JsBoolean.of(
                context.emit(
                    stringArgument(arguments, 0, "component.emit"),
                    toJava(argument(arguments, 1)))));
    result.preventExtensions();
    return result;
  }

  private JsObject routeContext(UiRouter.RouteContext context) {
    JsObject result = heap.object();
    property(result, "route", heap.string(context.route()));
    property(
        result, "previous", context.previous().<JsValue>map(heap::string).orElse(JsNull.INSTANCE));
    // Lower-casing with Locale.ROOT keeps the result independent of the default locale, for
    // example its rules for the letter I.
    property(result, "navigation", heap.string(context.navigation().name().toLowerCase(Locale.ROOT)));
    result.preventExtensions();
    return result;
  }

  private JsObject synchronizationObject(UiComponentRuntime.Synchronization value) {
    JsObject result = heap.object();
    property(result, "connected", new JsNumber(value.connected()));
    property(result, "disconnected", new JsNumber(value.disconnected()));
    property(result, "attributeChanges", new JsNumber(value.attributeChanges()));
    // The runtime's retainedInstances count is exposed to scripts under the name "instances".
    property(result, "instances", new JsNumber(value.retainedInstances()));
    result.preventExtensions();
    return result;
  }

  private void invokeComponent(
      UiComponentRuntime.ComponentContext context,
      JsFunction callback,
      List<JsValue> arguments) {
    // Hooks the definition omitted are stored as null, and skipping them here avoids a call into
    // script.
    if (callback == null) return;
    UiComponentRuntime.ComponentContext previous = activeComponentContext;
    activeComponentContext = context;
    try {
      calls.call(callback, JsUndefined.INSTANCE, arguments);
    } finally {
      // Restoring in finally means a hook that throws cannot leave its context active for later
      // computed or effect creation.
      activeComponentContext = previous;
    }
  }

  private void method(JsObject target, String name, int arity, JsNativeFunction.Body body) {
    target.defineProperty(
        name,
        new JsProperty(
            heap.nativeFunction("ui." + name, arity, List.of(root), body),
            false,
            false,
            false));
  }

  private static void property(JsObject target, String name, JsValue value) {
    target.defineProperty(name, new JsProperty(value, false, true, false));
  }

  private static JsValue argument(List<JsValue> arguments, int index) {
    // A missing argument reads as undefined, matching script semantics for absent parameters.
    return index < arguments.size() ? arguments.get(index) : JsUndefined.INSTANCE;
  }

  private static String stringArgument(List<JsValue> arguments, int index, String call) {
    // Only an absent argument is rejected; an explicit undefined or null is still converted to
    // text by toJavaString.
    if (index >= arguments.size()) throw JsRuntimeFault.typeError(call + " requires a value");
    return JsValues.toJavaString(arguments.get(index));
  }

  private static JsFunction functionArgument(List<JsValue> arguments, int index, String call) {
    return requireFunction(argument(arguments, index), call + " requires a callback");
  }

  private static JsFunction requireFunction(JsValue value, String message) {
    if (value instanceof JsFunction function) return function;
    throw JsRuntimeFault.typeError(message);
  }

  private static JsFunction optionalFunction(JsValue value, String name) {
    // Undefined and null both mean the hook is absent and give Java null; any other non-function
    // value throws.
    if (value == JsUndefined.INSTANCE || value == JsNull.INSTANCE) return null;
    return requireFunction(value, "Component " + name + " must be a function");
  }

  private static String optionalString(JsValue value) {
    // Absent values give an empty string, so template and styles are never null.
    return value == JsUndefined.INSTANCE || value == JsNull.INSTANCE
        ? ""
        : JsValues.toJavaString(value);
  }

  private static Set<String> stringSet(JsValue value) {
    if (value == JsUndefined.INSTANCE || value == JsNull.INSTANCE) return Set.of();
    if (!(value instanceof JsArray array)) {
      throw JsRuntimeFault.typeError("observedAttributes must be an array");
    }
    // A LinkedHashSet keeps first-seen order and drops repeats: ["a","b","a"] gives {a, b}.
    // Elements are converted to strings, so [1] gives {"1"}.
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (int index = 0; index < array.length(); index++) {
      result.add(JsValues.toJavaString(array.getIndex(index)));
    }
    return Collections.unmodifiableSet(result);
  }

  private static Object toJava(JsValue value) {
    return toJava(value, 0);
  }

  private static Object toJava(JsValue value, int depth) {
    // The top-level value is depth 0, and each array or object level adds one. A value nested nine
    // containers deep is visited at depth 9 and rejected.
    if (depth > 8) throw JsRuntimeFault.rangeError("Component event detail is too deep");
    if (value == JsUndefined.INSTANCE) return null;
    if (value == JsNull.INSTANCE) return null;
    if (value instanceof JsString string) {
      // Length is counted in UTF-16 code units, so up to 16384 of them are allowed.
      if (string.value().length() > 16_384) {
        throw JsRuntimeFault.rangeError("Component event detail string is too long");
      }
      return string.value();
    }
    if (value instanceof JsNumber number) {
      if (!Double.isFinite(number.value())) {
        throw JsRuntimeFault.rangeError("Component event detail number must be finite");
      }
      // Numbers cross over as boxed Double values; NaN and the infinities are refused.
      return number.value();
    }
    if (value instanceof JsBoolean bool) return bool.value();
    if (value instanceof JsArray array) {
      if (array.length() > 256) {
        throw JsRuntimeFault.rangeError("Component event detail array is too large");
      }
      ArrayList<Object> result = new ArrayList<>(array.length());
      for (int index = 0; index < array.length(); index++) {
        result.add(toJava(array.getIndex(index), depth + 1));
      }
      // Arrays longer than 256 are refused before any element is converted. The copy is returned
      // unmodifiable.
      return Collections.unmodifiableList(result);
    }
    // Functions are checked before the generic object branch so they never get converted as plain
    // objects.
    if (value instanceof JsFunction) {
      throw JsRuntimeFault.typeError("Component event detail cannot contain functions");
    }
    if (value instanceof JsObject object) {
      // ownKeys is used here rather than enumerableKeys, so non-enumerable keys count toward the
      // 256 limit and are converted too.
      if (object.ownKeys().size() > 256) {
        throw JsRuntimeFault.rangeError("Component event detail object is too large");
      }
      LinkedHashMap<String, Object> result = new LinkedHashMap<>();
      for (String key : object.ownKeys()) {
        // A blank key or one longer than 96 characters fails the whole conversion; insertion order
        // is kept in the resulting map.
        if (key.isBlank() || key.length() > 96) {
          throw JsRuntimeFault.typeError("Invalid component event detail key");
        }
        result.put(key, toJava(object.get(key), depth + 1));
      }
      return Collections.unmodifiableMap(result);
    }
    throw JsRuntimeFault.typeError("Unsupported component event detail value");
  }

  private JsValue nullableString(String value) {
    // A null previous or next attribute value reaches the script as null instead of an empty
    // string.
    return value == null ? JsNull.INSTANCE : heap.string(value);
  }

  private void requireOpen() {
    if (closed) throw new IllegalStateException("V3.1 framework facade is closed");
  }

  /**
   * Wraps one reactive signal. Its get, set and update methods are bound at construction, and the
   * object is sealed afterward.
   */
  private final class SignalObject extends JsObject {
    private final UiReactiveRuntime.Signal<JsValue> signal;

    private SignalObject(JsHeap heap, UiReactiveRuntime.Signal<JsValue> signal) {
      super(heap);
      this.signal = signal;
      method(this, "get", 0, (thisValue, arguments) -> signal.get());
      method(
          this,
          "set",
          1,
          (thisValue, arguments) -> {
            JsValue next = argument(arguments, 0);
            // set returns the value it stored, whether or not the comparator judged it unchanged.
            signal.set(next);
            return next;
          });
      method(
          this,
          "update",
          1,
          (thisValue, arguments) -> {
            JsFunction callback = functionArgument(arguments, 0, "signal.update");
            // The callback receives the current value, and its return becomes the new value and
            // the result of update.
            JsValue next = calls.call(callback, JsUndefined.INSTANCE, List.of(signal.get()));
            signal.set(next);
            return next;
          });
      preventExtensions();
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
      // The stored value is traced along with the object, so script values held only by the signal
      // stay alive.
      super.traceHeap(visitor);
      visitor.accept(signal.get());
    }
  }

  private final class ComputedObject extends JsObject implements AutoCloseable {
    private final JsFunction callback;
    private final UiReactiveRuntime.Computed<JsValue> computed;
    private boolean disposed;

    private ComputedObject(JsHeap heap, JsFunction callback) {
      super(heap);
      this.callback = callback;
      // The computed calls the script callback with no arguments and uses strict equality as its
      // comparator.
      computed =
          reactive.computed(
              () -> calls.call(callback, JsUndefined.INSTANCE, List.of()), JsValues::strictEquals);
      method(this, "get", 0, (thisValue, arguments) -> computed.get());
      method(
          this,
          "dispose",
          0,
          (thisValue, arguments) -> {
            close();
            return JsUndefined.INSTANCE;
          });
      method(this, "active", 0, (thisValue, arguments) -> JsBoolean.of(computed.active()));
      preventExtensions();
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
      super.traceHeap(visitor);
      visitor.accept(callback);
      // The callback is always traced, but the cached value only while the computed is live and
      // undisposed.
      if (!disposed && computed.active()) visitor.accept(computed.get());
    }

    @Override
    public void close() {
      // Calling dispose again, or closing through component cleanup after dispose, does nothing
      // the second time.
      if (disposed) return;
      disposed = true;
      computed.close();
      // Removing this object from the root lets the heap reclaim it once scripts drop their
      // references.
      root.computeds.remove(this);
    }
  }

  private final class EffectObject extends JsObject implements AutoCloseable {
    private final JsFunction callback;
    private final UiReactiveRuntime.Effect effect;
    private boolean disposed;

    private EffectObject(JsHeap heap, JsFunction callback) {
      super(heap);
      this.callback = callback;
      // The effect runs the script callback with no arguments; no value is kept, so tracing only
      // visits the callback.
      effect = reactive.effect(() -> calls.call(callback, JsUndefined.INSTANCE, List.of()));
      method(
          this,
          "dispose",
          0,
          (thisValue, arguments) -> {
            close();
            return JsUndefined.INSTANCE;
          });
      method(this, "active", 0, (thisValue, arguments) -> JsBoolean.of(effect.active()));
      preventExtensions();
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
      super.traceHeap(visitor);
      visitor.accept(callback);
    }

    @Override
    public void close() {
      // Repeated disposal does nothing; the first call closes the effect and removes it from the
      // root's set.
      if (disposed) return;
      disposed = true;
      effect.close();
      root.effects.remove(this);
    }
  }

  /**
   * Root object for the API and the anchor for host-held script values. Its sets use identity, so
   * membership goes by reference rather than equals.
   */
  private static final class FrameworkRoot extends JsObject {
    private final Set<JsValue> retained = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<ComputedObject> computeds = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<EffectObject> effects = Collections.newSetFromMap(new IdentityHashMap<>());

    private FrameworkRoot(JsHeap heap) {
      super(heap);
    }

    private void retain(JsValue value) {
      // Null, undefined and script null carry no heap object, so they are never stored.
      if (value != null && value != JsUndefined.INSTANCE && value != JsNull.INSTANCE) {
        retained.add(value);
      }
    }

    private void releaseDynamicRoots() {
      // Called by the facade's close() to drop every dynamic reference at once.
      retained.clear();
      computeds.clear();
      effects.clear();
    }

    @Override
    public void traceHeap(Consumer<JsValue> visitor) {
      // Everything in the three sets is reported to the heap visitor as well as the root's own
      // properties, which keeps retained callbacks alive between frames.
      super.traceHeap(visitor);
      retained.forEach(visitor);
      computeds.forEach(visitor);
      effects.forEach(visitor);
    }
  }
}
