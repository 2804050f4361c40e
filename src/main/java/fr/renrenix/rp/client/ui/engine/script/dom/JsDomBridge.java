/*
 * Connects a script runtime to the UI DOM. It hands out one cached wrapper per node and converts
 * script arguments into nodes and Java event details into script values. Value, checked, selected
 * and focus reads and writes go through an attached form controller or focus manager when one
 * exists, and otherwise through the mutator and host hooks. Script functions are adapted into
 * dispatcher listeners and recorded in a map. traceHeap reports the wrappers and listener
 * functions, and close() unregisters every recorded listener before emptying both maps. Nodes
 * created while converting or cloning are discarded if the step fails before its DOM mutation
 * completes.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.focus.UiFocusManager;
import fr.renrenix.rp.client.ui.engine.form.UiFormController;
import fr.renrenix.rp.client.ui.engine.form.UiValidity;
import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEvent;
import fr.renrenix.rp.client.ui.engine.script.dom.event.DomEventListener;
import fr.renrenix.rp.client.ui.engine.script.dom.event.UiDomEventDispatcher;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsArray;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsBoolean;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsFunction;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsHeap;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNull;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsNumber;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptAbort;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

/** Lifetime-scoped object wrappers, typed DOM operations and listener invocation. */
public final class JsDomBridge implements AutoCloseable {
  @FunctionalInterface
  public interface FunctionInvoker {
    /**
     * Calls a script function with a receiver and arguments; ListenerAdapter passes the event's
     * current target as receiver and a single event wrapper as the only argument.
     */
    JsValue invoke(JsValue function, JsValue receiver, List<JsValue> arguments);
  }

  private final JsHeap heap;
  private final UiDomMutator mutator;
  private final UiDomEventDispatcher dispatcher;
  private final UiDomHostHooks hostHooks;
  private final FunctionInvoker functionInvoker;
  /**
   * Keyed by identity rather than equals, so repeated wraps of the same node return the same
   * wrapper object.
   */
  private final IdentityHashMap<UiNode, JsDomNode> wrappers = new IdentityHashMap<>();
  /**
   * One entry per target, type, function and capture flag; insertion order is kept, and close()
   * unregisters listeners in that order.
   */
  private final Map<ListenerKey, ListenerAdapter> listeners = new LinkedHashMap<>();
  private final JsDomDocument document;
  /**
   * Null until attached; while null, form-related calls fall back to attributes and host hooks, or
   * fail in requireForms.
   */
  private UiFormController forms;
  private UiFocusManager focus;
  /**
   * Set only by close(); requireOpen checks it.
   */
  private boolean closed;

  public JsDomBridge(
      JsHeap heap, UiDomMutator mutator, UiDomEventDispatcher dispatcher, FunctionInvoker functionInvoker) {
    this(heap, mutator, dispatcher, UiDomHostHooks.NONE, functionInvoker);
  }

  public JsDomBridge(
      JsHeap heap,
      UiDomMutator mutator,
      UiDomEventDispatcher dispatcher,
      UiDomHostHooks hostHooks,
      FunctionInvoker functionInvoker) {
    this.heap = Objects.requireNonNull(heap, "heap");
    this.mutator = Objects.requireNonNull(mutator, "mutator");
    this.dispatcher = Objects.requireNonNull(dispatcher, "dispatcher");
    // A null hooks argument becomes NONE, so later calls need no null checks.
    this.hostHooks = hostHooks == null ? UiDomHostHooks.NONE : hostHooks;
    this.functionInvoker = Objects.requireNonNull(functionInvoker, "functionInvoker");
    // Created last because the document receives this bridge.
    document = new JsDomDocument(this);
  }

  public JsObject document() {
    requireOpen();
    return document;
  }

  public void attachFormController(UiFormController controller) {
    requireOpen();
    // Attaching the same controller again is accepted; a different one, or null after one is
    // attached, is rejected here.
    if (forms != null && forms != controller) {
      throw new IllegalStateException("A form controller is already attached");
    }
    forms = Objects.requireNonNull(controller, "controller");
  }

  public void attachFocusManager(UiFocusManager manager) {
    requireOpen();
    if (focus != null && focus != manager) {
      throw new IllegalStateException("A focus manager is already attached");
    }
    focus = Objects.requireNonNull(manager, "manager");
  }

  /**
   * Returns Java null for a null node, rejects nodes the mutator does not own, and otherwise
   * builds the wrapper on first use: elements get an element wrapper and any other node is cast to
   * a text node.
   */
  public JsObject wrap(UiNode node) {
    requireOpen();
    if (node == null) {
      return null;
    }
    if (!mutator.owns(node)) {
      throw JsRuntimeFault.typeError("DOM node belongs to another runtime generation");
    }
    return wrappers.computeIfAbsent(
        node,
        value -> value instanceof UiElement element
            ? new JsDomElement(this, element)
            : new JsDomText(this, (UiTextNode) value));
  }

  public UiNode unwrap(JsValue value) {
    requireOpen();
    // The bridge check rejects wrappers made by a different bridge, even if they wrap a node of
    // the same kind.
    if (value instanceof JsDomNode wrapper && wrapper.bridge() == this) {
      return wrapper.node();
    }
    throw JsRuntimeFault.typeError("Expected a DOM node from this runtime generation");
  }

  JsHeap heap() {
    return heap;
  }

  /**
   * Unlike heap(), this accessor refuses to work after close, so dataset writes fail on a closed
   * bridge.
   */
  UiDomMutator mutator() {
    requireOpen();
    return mutator;
  }

  /**
   * Maps a null node to script null, where wrap would return Java null.
   */
  JsValue wrapNullable(UiNode node) {
    return node == null ? JsNull.INSTANCE : wrap(node);
  }

  /**
   * All wrapped values are pushed in one call; a node the mutator does not own aborts the whole
   * conversion.
   */
  JsArray wrapElements(List<UiElement> elements) {
    JsArray array = heap.array();
    List<JsValue> values = new ArrayList<>(elements.size());
    for (UiElement element : elements) {
      values.add(wrap(element));
    }
    array.push(values);
    return array;
  }

  JsArray wrapNodes(List<? extends UiNode> nodes) {
    JsArray array = heap.array();
    List<JsValue> values = new ArrayList<>(nodes.size());
    for (UiNode node : nodes) {
      values.add(wrap(node));
    }
    array.push(values);
    return array;
  }

  JsValue wrapEventDetail(Object detail) {
    requireOpen();
    return wrapEventDetail(detail, 0);
  }

  /**
   * Depth starts at 0 for the top value, so a scalar inside nine nested lists reaches depth 9 and
   * is rejected, even when it is null.
   */
  private JsValue wrapEventDetail(Object detail, int depth) {
    if (depth > 8) {
      throw JsRuntimeFault.rangeError("Custom event detail is too deep");
    }
    if (detail == null) {
      return JsNull.INSTANCE;
    }
    if (detail instanceof String text) {
      return heap.string(mutator.boundedString(text));
    }
    if (detail instanceof Boolean bool) {
      return JsBoolean.of(bool);
    }
    // Any Number is widened to double; NaN and infinities are refused.
    if (detail instanceof Number number) {
      double value = number.doubleValue();
      if (!Double.isFinite(value)) {
        throw JsRuntimeFault.rangeError("Custom event detail number must be finite");
      }
      return new JsNumber(value);
    }
    if (detail instanceof List<?> list) {
      // Lists and maps are capped at 256 entries before any element is converted.
      if (list.size() > 256) {
        throw JsRuntimeFault.rangeError("Custom event detail array is too large");
      }
      JsArray array = heap.array();
      ArrayList<JsValue> values = new ArrayList<>(list.size());
      for (Object item : list) {
        values.add(wrapEventDetail(item, depth + 1));
      }
      array.push(values);
      return array;
    }
    if (detail instanceof Map<?, ?> map) {
      if (map.size() > 256) {
        throw JsRuntimeFault.rangeError("Custom event detail object is too large");
      }
      JsObject object = heap.object();
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        // Keys must be non-blank strings of at most 96 characters; non-string keys are rejected
        // rather than converted.
        if (!(entry.getKey() instanceof String key) || key.isBlank() || key.length() > 96) {
          throw JsRuntimeFault.typeError("Invalid custom event detail key");
        }
        object.set(key, wrapEventDetail(entry.getValue(), depth + 1));
      }
      return object;
    }
    throw JsRuntimeFault.typeError("Unsupported custom event detail value");
  }

  /**
   * Fragments contribute all their nodes and are remembered so commit can mark them consumed.
   * Wrappers from this bridge contribute their node. Other values become new text nodes only when
   * allowText is set, and otherwise raise a TypeError.
   */
  ConvertedNodes convertNodes(List<JsValue> values, boolean allowText) {
    requireOpen();
    // A null list is treated as empty.
    List<JsValue> safeValues = values == null ? List.of() : values;
    List<UiNode> nodes = new ArrayList<>(safeValues.size());
    List<JsDomFragment> fragments = new ArrayList<>(safeValues.size());
    List<UiNode> created = new ArrayList<>(safeValues.size());
    try {
      for (JsValue value : safeValues) {
        if (value instanceof JsDomFragment fragment) {
          if (fragment.bridge() != this) {
            throw JsRuntimeFault.typeError("DocumentFragment belongs to another runtime");
          }
          nodes.addAll(fragment.nodes());
          fragments.add(fragment);
        } else if (value instanceof JsDomNode wrapper && wrapper.bridge() == this) {
          nodes.add(wrapper.node());
        } else if (allowText) {
          UiNode text = mutator.createTextNode(JsValues.toJavaString(value));
          created.add(text);
          nodes.add(text);
        } else {
          throw JsRuntimeFault.typeError("Expected a DOM node from this runtime generation");
        }
      }
      return new ConvertedNodes(this, nodes, fragments, created);
    } catch (RuntimeException | Error failure) {
      rollbackCreated(created, failure);
      throw failure;
    }
  }

  JsDomFragment fragment(List<UiNode> nodes) {
    requireOpen();
    return new JsDomFragment(this, nodes);
  }

  /**
   * Deep-clones each root; if one clone fails, clones already made are discarded before the
   * failure propagates.
   */
  JsDomFragment cloneFragment(List<? extends UiNode> roots) {
    requireOpen();
    List<? extends UiNode> safeRoots = roots == null ? List.of() : roots;
    List<UiNode> clones = new ArrayList<>(safeRoots.size());
    try {
      for (UiNode root : safeRoots) {
        clones.add(mutator.cloneNode(root, true));
      }
      return fragment(clones);
    } catch (RuntimeException | Error failure) {
      rollbackCreated(clones, failure);
      throw failure;
    }
  }

  /**
   * Charges one host call. Only input, textarea, select and option read through the form
   * controller; other elements, or a bridge without one, use the host hook, where null becomes an
   * empty string. The result is always bounded.
   */
  String readValue(UiElement element) {
    mutator.chargeHostCall(1L);
    String value = forms != null && formValueElement(element)
        ? forms.value(element)
        : java.util.Objects.requireNonNullElse(hostHooks.value(element), "");
    return mutator.boundedString(value);
  }

  /**
   * The string is bounded before the charge; the form-controller path bypasses mutator.setValue
   * and the valueChanged hook.
   */
  void writeValue(UiElement element, String value) {
    String safeValue = mutator.boundedString(value);
    mutator.chargeHostCall(1L);
    if (forms != null && formValueElement(element)) {
      forms.setValue(element, safeValue);
    } else {
      mutator.setValue(element, safeValue);
      hostHooks.valueChanged(element, safeValue);
    }
  }

  boolean readChecked(UiElement element) {
    mutator.chargeHostCall(1L);
    // Without a controller, checked simply means the attribute is present; unlike values, the
    // controller handles every tag here.
    return forms == null ? element.hasAttribute("checked") : forms.checked(element);
  }

  void writeChecked(UiElement element, boolean checked) {
    mutator.chargeHostCall(1L);
    if (forms != null) {
      forms.setChecked(element, checked);
    } else if (checked) {
      // The attribute is written with an empty value; its presence is what readChecked tests.
      mutator.setAttribute(element, "checked", "");
    } else {
      mutator.removeAttribute(element, "checked");
    }
  }

  boolean readSelected(UiElement element) {
    mutator.chargeHostCall(1L);
    return forms == null ? element.hasAttribute("selected") : forms.selected(element);
  }

  void writeSelected(UiElement element, boolean selected) {
    mutator.chargeHostCall(1L);
    if (forms != null) {
      forms.setSelected(element, selected);
    } else if (selected) {
      mutator.setAttribute(element, "selected", "");
    } else {
      mutator.removeAttribute(element, "selected");
    }
  }

  /**
   * The selectedIndex accessors, validity, checkValidity, submit, reset and activate all need a
   * form controller and raise a TypeError without one.
   */
  int selectedIndex(UiElement element) {
    mutator.chargeHostCall(1L);
    return requireForms().selectedIndex(element);
  }

  void selectedIndex(UiElement element, int index) {
    mutator.chargeHostCall(1L);
    requireForms().setSelectedIndex(element, index, true);
  }

  /**
   * Each call builds a fresh object from the controller's snapshot; preventExtensions stops
   * scripts from adding properties to it.
   */
  JsObject validity(UiElement element) {
    mutator.chargeHostCall(1L);
    UiValidity value = requireForms().validity(element);
    JsObject result = heap.object();
    result.set("valueMissing", JsBoolean.of(value.valueMissing()));
    result.set("tooShort", JsBoolean.of(value.tooShort()));
    result.set("tooLong", JsBoolean.of(value.tooLong()));
    result.set("rangeUnderflow", JsBoolean.of(value.rangeUnderflow()));
    result.set("rangeOverflow", JsBoolean.of(value.rangeOverflow()));
    result.set("stepMismatch", JsBoolean.of(value.stepMismatch()));
    result.set("patternMismatch", JsBoolean.of(value.patternMismatch()));
    result.set("badInput", JsBoolean.of(value.badInput()));
    result.set("valid", JsBoolean.of(value.valid()));
    result.set("messageKey", heap.string(value.messageKey()));
    result.preventExtensions();
    return result;
  }

  boolean checkValidity(UiElement element) {
    mutator.chargeHostCall(1L);
    return requireForms().checkValidity(element);
  }

  boolean requestSubmit(UiElement form) {
    mutator.chargeHostCall(1L);
    return requireForms().submit(form);
  }

  boolean resetForm(UiElement form) {
    mutator.chargeHostCall(1L);
    return requireForms().reset(form);
  }

  /** Activates a control through the attached form controller. */
  public UiFormController.Activation activateFormControl(UiElement element) {
    mutator.chargeHostCall(1L);
    return requireForms().activate(element);
  }

  /**
   * When the new text is non-empty and the element's single child is a text node that no script
   * wrapper exists for, that node is updated in place. Otherwise setTextContent replaces the
   * contents, so a text node held by a script is never changed under it.
   */
  void writeTextContent(UiElement element, String value) {
    String safeValue = mutator.boundedString(value);
    List<UiNode> children = element.children();
    if (!safeValue.isEmpty()
        && children.size() == 1
        && children.get(0) instanceof UiTextNode text
        && !wrappers.containsKey(text)) {
      mutator.setText(text, safeValue);
    } else {
      mutator.setTextContent(element, safeValue);
    }
  }

  /**
   * With a focus manager, blur applies only when the element is the active one. Without a manager,
   * the focused flag is set and the host hook is told on both focus and blur.
   */
  void focus(UiElement element, boolean focused) {
    mutator.chargeHostCall(1L);
    if (focus != null) {
      if (focused) {
        focus.focus(element);
      } else if (focus.activeElement().orElse(null) == element) {
        focus.blur();
      }
    } else {
      mutator.setFocused(element, focused);
      if (focused) {
        hostHooks.focus(element);
      } else {
        hostHooks.blur(element);
      }
    }
  }

  UiElement activeElement() {
    requireOpen();
    mutator.chargeHostCall(1L);
    UiElement active = focus == null ? hostHooks.activeElement() : focus.activeElement().orElse(null);
    // Elements the mutator does not own are reported as no active element.
    return active != null && mutator.owns(active) ? active : null;
  }

  /**
   * Malformed arguments raise a TypeError. A repeat of the same target, type, function and capture
   * is ignored even if once differs, because once is not part of the key.
   */
  void addEventListener(UiElement target, List<JsValue> arguments) {
    if (arguments.size() < 2 || !(arguments.get(1) instanceof JsFunction listener)) {
      throw JsRuntimeFault.typeError("addEventListener expects an event type and function");
    }
    String type = JsValues.toJavaString(arguments.get(0));
    // An options object supplies capture and once; any other third argument counts as capture by
    // its truthiness.
    ListenerOptions options =
        ListenerOptions.read(arguments.size() > 2 ? arguments.get(2) : JsUndefined.INSTANCE);
    ListenerKey key = new ListenerKey(target, type, listener, options.capture());
    if (listeners.containsKey(key)) {
      return;
    }
    ListenerAdapter adapter = new ListenerAdapter(key, options.once());
    try {
      // The adapter is recorded only if the dispatcher accepts it; a rejected argument from the
      // dispatcher surfaces as a script SyntaxError.
      if (dispatcher.addEventListener(target, type, adapter, options.capture(), options.once())) {
        listeners.put(key, adapter);
      }
    } catch (IllegalArgumentException exception) {
      throw JsRuntimeFault.syntaxError(exception.getMessage());
    }
  }

  /**
   * Unlike addEventListener, malformed arguments are ignored silently. Only the capture part of
   * the options affects the lookup.
   */
  void removeEventListener(UiElement target, List<JsValue> arguments) {
    if (arguments.size() < 2 || !(arguments.get(1) instanceof JsFunction listener)) {
      return;
    }
    String type = JsValues.toJavaString(arguments.get(0));
    ListenerOptions options =
        ListenerOptions.read(arguments.size() > 2 ? arguments.get(2) : JsUndefined.INSTANCE);
    ListenerKey key = new ListenerKey(target, type, listener, options.capture());
    ListenerAdapter adapter = listeners.get(key);
    if (adapter == null) {
      return;
    }
    try {
      dispatcher.removeEventListener(target, type, adapter, options.capture());
      // The record is dropped only after the dispatcher removal succeeds.
      listeners.remove(key);
    } catch (IllegalArgumentException exception) {
      throw JsRuntimeFault.syntaxError(exception.getMessage());
    }
  }

  /**
   * Visits every cached wrapper and every registered listener function for the heap's tracing.
   */
  void traceHeap(Consumer<JsValue> visitor) {
    for (JsDomNode wrapper : wrappers.values()) {
      visitor.accept(wrapper);
    }
    for (ListenerKey key : listeners.keySet()) {
      visitor.accept(key.listener());
    }
  }

  @Override
  public void close() {
    if (closed) {
      return;
    }
    // Iterates a snapshot of the entries. If a dispatcher removal throws, the maps are not cleared
    // and closed stays false.
    for (Map.Entry<ListenerKey, ListenerAdapter> entry : List.copyOf(listeners.entrySet())) {
      ListenerKey key = entry.getKey();
      dispatcher.removeEventListener(key.target(), key.type(), entry.getValue(), key.capture());
    }
    listeners.clear();
    wrappers.clear();
    closed = true;
  }

  /**
   * Drops only the bridge's record; the dispatcher registration is not touched here.
   */
  private void forget(ListenerKey key) {
    listeners.remove(key);
  }

  private void requireOpen() {
    if (closed) {
      throw new IllegalStateException("The JavaScript DOM bridge is closed");
    }
  }

  private UiFormController requireForms() {
    requireOpen();
    if (forms == null) {
      throw JsRuntimeFault.typeError("Form runtime is unavailable");
    }
    return forms;
  }

  private static boolean formValueElement(UiElement element) {
    // Tag names are matched exactly, so case matters.
    return switch (element.tagName()) {
      case "input", "textarea", "select", "option" -> true;
      default -> false;
    };
  }

  /**
   * Discards nodes that were created but never published. A failure during discard is attached to
   * the original failure, except when it is that same throwable, since a throwable cannot suppress
   * itself.
   */
  private void rollbackCreated(List<? extends UiNode> created, Throwable failure) {
    if (created == null || created.isEmpty()) {
      return;
    }
    try {
      mutator.discardUnpublishedTrees(created);
    } catch (RuntimeException | Error rollbackFailure) {
      if (rollbackFailure != failure) {
        failure.addSuppressed(rollbackFailure);
      }
    }
  }

  /** Pre-created nodes are transactional until their DOM mutation returns. */
  record ConvertedNodes(
      JsDomBridge bridge,
      List<UiNode> nodes,
      List<JsDomFragment> fragments,
      List<UiNode> created) {
    /**
     * The lists are copied so later changes to the caller's lists have no effect; List.copyOf also
     * rejects null elements.
     */
    ConvertedNodes {
      Objects.requireNonNull(bridge, "bridge");
      nodes = List.copyOf(nodes);
      fragments = List.copyOf(fragments);
      created = List.copyOf(created);
    }

    UiNode[] array() {
      return nodes.toArray(new UiNode[0]);
    }

    /**
     * Fragments are marked consumed only after the mutation returns. If the mutation itself fails,
     * the created nodes are discarded. A failure while consuming fragments leaves the nodes in
     * place, because they are already in the DOM.
     */
    void commit(Runnable mutation) {
      Objects.requireNonNull(mutation, "mutation");
      boolean mutated = false;
      try {
        mutation.run();
        mutated = true;
        for (JsDomFragment fragment : fragments) {
          fragment.consumed();
        }
      } catch (RuntimeException | Error failure) {
        if (!mutated) {
          bridge.rollbackCreated(created, failure);
        }
        throw failure;
      }
    }
  }

  private record ListenerOptions(boolean capture, boolean once) {
    /**
     * true gives capture only; {once: 1} gives once without capture; undefined gives neither.
     */
    private static ListenerOptions read(JsValue value) {
      if (value instanceof JsObject options) {
        return new ListenerOptions(
            JsValues.truthy(options.get("capture")), JsValues.truthy(options.get("once")));
      }
      return new ListenerOptions(JsValues.truthy(value), false);
    }
  }

  /**
   * Record equality on these four fields defines duplicate listeners; once is deliberately
   * excluded.
   */
  private record ListenerKey(UiElement target, String type, JsFunction listener, boolean capture) {}

  private final class ListenerAdapter implements DomEventListener {
    private final ListenerKey key;
    private final boolean once;

    private ListenerAdapter(ListenerKey key, boolean once) {
      this.key = key;
      this.once = once;
    }

    @Override
    public void handle(DomEvent event) {
      try {
        JsValue currentTarget = wrapNullable(event.currentTarget());
        functionInvoker.invoke(key.listener(), currentTarget, List.of(new JsDomEvent(JsDomBridge.this, event)));
      } catch (ScriptAbort abort) {
        forget(key);
        throw abort;
      } catch (RuntimeException failure) {
        forget(key);
        throw failure;
      } finally {
        if (once) {
          forget(key);
        }
      }
    }
  }
}
