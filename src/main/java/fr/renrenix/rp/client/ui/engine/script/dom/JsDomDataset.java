/*
 * Presents an element's data-* attributes as a script object. A property name must be an ASCII
 * identifier; it maps to an attribute name by putting a hyphen before each uppercase letter and
 * lowercasing. Reads go straight to the element, while writes and deletes go through the bridge's
 * mutator and so fail once the bridge is closed. Key listing maps attribute names back and keeps
 * only those that form valid identifiers.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsObject;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsUndefined;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValue;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsValues;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

final class JsDomDataset extends JsObject {
  /**
   * Names failing this pattern raise a SyntaxError in attributeName; unmatched attributes are
   * skipped by ownKeys.
   */
  private static final Pattern KEY = Pattern.compile("[A-Za-z_$][A-Za-z0-9_$]*");

  private final JsDomBridge bridge;
  private final UiElement element;

  JsDomDataset(JsDomBridge bridge, UiElement element) {
    super(bridge.heap());
    this.bridge = bridge;
    this.element = element;
  }

  @Override
  public JsValue get(String name) {
    requireAlive();
    String attribute = attributeName(requirePropertyName(name));
    return element.hasAttribute(attribute)
        ? heap.string(element.attribute(attribute))
        : JsUndefined.INSTANCE;
  }

  @Override
  public boolean hasOwn(String name) {
    requireAlive();
    return element.hasAttribute(attributeName(requirePropertyName(name)));
  }

  @Override
  public void set(String name, JsValue value) {
    // The value is stringified, so dataset.count = 3 stores "3" in data-count.
    bridge.mutator().setAttribute(
        element,
        attributeName(requirePropertyName(name)),
        JsValues.toJavaString(value));
  }

  @Override
  public boolean delete(String name) {
    bridge.mutator().removeAttribute(element, attributeName(requirePropertyName(name)));
    return true;
  }

  @Override
  public List<String> ownKeys() {
    requireAlive();
    List<String> keys = new ArrayList<>();
    for (String attribute : element.attributes().keySet()) {
      // A bare "data-" has no suffix and is skipped. For example, "data-foo-bar" lists as
      // "fooBar", while "data-foo--bar" becomes "foo-Bar", fails the pattern and is left out.
      if (attribute.startsWith("data-") && attribute.length() > 5) {
        String key = propertyName(attribute.substring(5));
        if (KEY.matcher(key).matches()) {
          keys.add(key);
        }
      }
    }
    return List.copyOf(keys);
  }

  @Override
  public List<String> enumerableKeys() {
    return ownKeys();
  }

  /**
   * For example, "fooBar" becomes "data-foo-bar", and "x" becomes "data-x".
   */
  private static String attributeName(String key) {
    if (!KEY.matcher(key).matches()) {
      throw JsRuntimeFault.syntaxError("Invalid dataset key: " + key);
    }
    StringBuilder attribute = new StringBuilder("data-");
    for (int index = 0; index < key.length(); index++) {
      char character = key.charAt(index);
      if (Character.isUpperCase(character)) {
        attribute.append('-').append(Character.toLowerCase(character));
      } else {
        attribute.append(character);
      }
    }
    return attribute.toString().toLowerCase(Locale.ROOT);
  }

  /**
   * Each hyphen followed by a lowercase ASCII letter uppercases that letter and is dropped, so
   * "foo-bar" becomes "fooBar"; any other hyphen is kept as is.
   */
  private static String propertyName(String suffix) {
    StringBuilder property = new StringBuilder();
    boolean upper = false;
    for (int index = 0; index < suffix.length(); index++) {
      char character = suffix.charAt(index);
      if (character == '-' && index + 1 < suffix.length()
          && suffix.charAt(index + 1) >= 'a' && suffix.charAt(index + 1) <= 'z') {
        upper = true;
      } else if (upper) {
        property.append(Character.toUpperCase(character));
        upper = false;
      } else {
        property.append(character);
      }
    }
    return property.toString();
  }
}
