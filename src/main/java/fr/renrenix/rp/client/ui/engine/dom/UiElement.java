/*
 * Holds an element of the UI tree: a lower-cased tag, an ordered attribute map, a child list and
 * interaction state. Every child-list change goes through insertAt or replaceChildren, or through
 * removeChild or replaceChild. Each of these checks for cycles, keeps the list and each child's
 * parent link in step, and ends in childrenChanged. That call clears the cached element list and
 * bumps structureRevision on this element and every ancestor. Attribute and id changes climb the
 * ancestor chain the same way, so UiDocument can tell from the root alone whether anything below
 * it changed.
 */
package fr.renrenix.rp.client.ui.engine.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class UiElement extends UiNode {
    private final String tagName;
    /**
     * Keys are trimmed and lower-cased; values are never null.
     */
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<UiNode> children = new ArrayList<>();
    /**
     * A read-only live view, so callers see later changes but cannot mutate the list directly.
     */
    private final List<UiNode> childrenView = Collections.unmodifiableList(children);

    /**
     * Null means stale; childrenChanged resets it.
     */
    private List<UiElement> cachedChildElements;
    /**
     * Cache key for the parsed class set: the trimmed class attribute it was built from. It starts
     * null, so the first classes call always parses.
     */
    private String cachedClassAttribute;
    private Set<String> cachedClasses = Set.of();

    private boolean hovered;
    private boolean active;
    private boolean focused;
    private boolean focusVisible;
    private boolean invalid;

    /**
     * These counters start at 0 and count changes in this element's whole subtree, because each
     * bump walks up through every parent.
     */
    private long structureRevision;
    private long attributeRevision;
    private long idRevision;

    public UiElement(String tagName, Map<String, String> attributes, int sourceLine) {
        super(sourceLine);
        this.tagName = normalizeName(tagName);
        if (attributes != null) {
            // Keys that differ only in case or surrounding space collapse into one, and the later
            // entry in iteration order wins. Building an element bumps no counter.
            attributes.forEach((key, value) -> this.attributes.put(normalizeName(key), Objects.requireNonNullElse(value, "")));
        }
    }

    public String tagName() {
        return tagName;
    }

    public Map<String, String> attributes() {
        return Collections.unmodifiableMap(attributes);
    }

    public String attribute(String name) {
        // A missing attribute reads as an empty string; use hasAttribute to tell it apart from one
        // set to empty.
        return attributes.getOrDefault(normalizeName(name), "");
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(normalizeName(name));
    }

    public void setAttribute(String name, String value) {
        String key = normalizeName(name);
        String cleanValue = Objects.requireNonNullElse(value, "");
        String previous = attributes.put(key, cleanValue);
        // Writing the same value again bumps nothing; adding a new key always counts as a change,
        // even with an empty value.
        if (!Objects.equals(previous, cleanValue)) {
            markAttributeChanged();
            // Only the id key bumps idRevision, which is the only attribute change that forces
            // UiDocument to rebuild its id lookup.
            if ("id".equals(key)) {
                markIdChanged();
            }
        }
    }

    public void removeAttribute(String name) {
        String key = normalizeName(name);
        if (attributes.remove(key) != null) {
            markAttributeChanged();
            if ("id".equals(key)) {
                markIdChanged();
            }
        }
    }

    public String id() {
        return attribute("id");
    }

    public Set<String> classes() {
        // Splits on runs of whitespace, lower-cases, drops duplicates and keeps first-seen order.
        // For example, " Btn  primary btn " gives {btn, primary}. The returned set is shared until
        // the attribute text changes.
        String classAttribute = attribute("class").trim();
        if (classAttribute.equals(cachedClassAttribute)) {
            return cachedClasses;
        }

        Set<String> result = new LinkedHashSet<>();
        for (String value : classAttribute.split("\\s+")) {
            if (!value.isBlank()) {
                result.add(value.toLowerCase(Locale.ROOT));
            }
        }
        cachedClassAttribute = classAttribute;
        cachedClasses = Collections.unmodifiableSet(result);
        return cachedClasses;
    }

    public boolean hasClass(String className) {
        // Lower-cases the argument, because stored classes are lower case.
        return classes().contains(Objects.requireNonNullElse(className, "").toLowerCase(Locale.ROOT));
    }

    /**
     * Rewrites the class attribute from the normalized set, joined by single spaces. For example,
     * class "A  b" with setClass("C", true) becomes "a b c". That bumps attributeRevision whenever
     * the text changes, even if the set of classes stays the same.
     */
    public void setClass(String className, boolean present) {
        LinkedHashSet<String> values = new LinkedHashSet<>(classes());
        String clean = Objects.requireNonNullElse(className, "").trim().toLowerCase(Locale.ROOT);
        // A blank name changes nothing.
        if (clean.isBlank()) {
            return;
        }
        if (present) {
            values.add(clean);
        } else {
            values.remove(clean);
        }
        setAttribute("class", String.join(" ", values));
    }

    public List<UiNode> children() {
        return childrenView;
    }

    /**
     * Builds an immutable list of element children only, skipping text nodes, and reuses it until
     * the next child-list change.
     */
    public List<UiElement> childElements() {
        if (cachedChildElements != null) {
            return cachedChildElements;
        }
        List<UiElement> result = new ArrayList<>();
        for (UiNode child : children) {
            if (child instanceof UiElement element) {
                result.add(element);
            }
        }
        cachedChildElements = List.copyOf(result);
        return cachedChildElements;
    }

    /**
     * Adds a node at the end of this element without copying the surrounding
     * child list.
     */
    public void appendChild(UiNode child) {
        // If the node is already a child here, it moves to the end. With three children and the
        // node at index 0, the target becomes 2 after the removal shift. If it is already last,
        // nothing happens.
        insertAt(Objects.requireNonNull(child, "child"), children.size());
    }

    public void append(UiNode... additions) {
        // Unlike appendChild, every addition is first taken out of its current place and the whole
        // list is rebuilt through replaceChildren.
        replaceChildrenWithMovedNodes(false, additions);
    }

    public void prepend(UiNode child) {
        insertAt(Objects.requireNonNull(child, "child"), 0);
    }

    public void prepend(UiNode... additions) {
        replaceChildrenWithMovedNodes(true, additions);
    }

    /** Inserts directly before a child, or appends when the reference is null. */
    public void insertBefore(UiNode child, UiNode referenceChild) {
        UiNode safeChild = Objects.requireNonNull(child, "child");
        if (referenceChild == null) {
            appendChild(safeChild);
            return;
        }

        // The reference must be a direct child, or IllegalArgumentException is thrown. This check
        // runs even when child and reference are the same node.
        int referenceIndex = directChildIndex(referenceChild);
        if (safeChild == referenceChild) {
            return;
        }
        // insertAt adjusts for a child moving forward. With [a,b,c], insertBefore(a, c) targets
        // index 2, shifts to 1 after taking a out, and gives [b,a,c].
        insertAt(safeChild, referenceIndex);
    }

    /** Removes one direct child without rebuilding the parent's child list. */
    public UiNode removeChild(UiNode child) {
        UiNode safeChild = Objects.requireNonNull(child, "child");
        // Throws IllegalArgumentException unless the node is a direct child.
        int index = directChildIndex(safeChild);
        children.remove(index);
        safeChild.attachTo(null);
        childrenChanged();
        return safeChild;
    }

    /**
     * Replaces a direct child in place. Replacing another existing node by a
     * child of the same element is supported as a move.
     */
    public UiNode replaceChild(UiNode replacement, UiNode child) {
        UiNode safeReplacement = Objects.requireNonNull(replacement, "replacement");
        UiNode safeChild = Objects.requireNonNull(child, "child");
        // Looked up before the identity check, so replacing a non-child by itself still throws.
        int childIndex = directChildIndex(safeChild);
        if (safeReplacement == safeChild) {
            return safeChild;
        }
        // Must not run before the identity shortcut: replacing a node by itself is allowed even
        // though the node's ancestors include this element.
        requireAcyclicInsertion(safeReplacement);

        UiElement previousParent = safeReplacement.parent();
        if (previousParent == this) {
            int replacementIndex = directChildIndex(safeReplacement);
            children.remove(replacementIndex);
            // Removing the replacement from earlier in the list shifts the child left. With
            // [r,x,c], replacing c by r moves childIndex from 2 to 1 and gives [x,r].
            if (replacementIndex < childIndex) {
                childIndex--;
            }
        } else if (previousParent != null) {
            // Taking the node from another parent bumps that parent's ancestor chain too.
            previousParent.detachForMove(safeReplacement);
        }

        children.remove(childIndex);
        safeChild.attachTo(null);
        children.add(childIndex, safeReplacement);
        safeReplacement.attachTo(this);
        childrenChanged();
        return safeChild;
    }

    /** Replaces the full child list. */
    public void replaceChildren(UiNode... replacements) {
        // The array is cloned and fully checked (null, cycle, duplicate) before anything changes,
        // so a failed call leaves the tree as it was.
        UiNode[] safeReplacements = Objects.requireNonNull(replacements, "replacements").clone();
        Set<UiNode> unique = Collections.newSetFromMap(new IdentityHashMap<>());
        for (UiNode replacement : safeReplacements) {
            UiNode safeReplacement = Objects.requireNonNull(replacement, "replacement");
            requireAcyclicInsertion(safeReplacement);
            if (!unique.add(safeReplacement)) {
                throw new IllegalArgumentException("A UI node cannot appear twice in one child list");
            }
        }

        // The same nodes in the same order cause no change and no revision bump.
        if (sameChildren(safeReplacements)) {
            return;
        }

        List<UiNode> previousChildren = new ArrayList<>(children);
        // All old links are cut first, so nodes that stay have no parent in the loop below.
        // Otherwise detachForMove would look them up in the now-empty list and throw.
        children.clear();
        for (UiNode previous : previousChildren) {
            previous.attachTo(null);
        }
        for (UiNode replacement : safeReplacements) {
            UiElement previousParent = replacement.parent();
            // Only nodes from other elements still have a parent here; they are taken out of that
            // parent first.
            if (previousParent != null) {
                previousParent.detachForMove(replacement);
            }
            replacement.attachTo(this);
            children.add(replacement);
        }
        childrenChanged();
    }

    /**
     * Replaces the children by one text node, unless the only child already is
     * a text node with the same text.
     */
    public void replaceText(String value) {
        String cleanValue = Objects.requireNonNullElse(value, "");
        // Nothing changes when the sole child is already a text node with this text, so callers
        // can set text every frame without bumping structureRevision.
        if (children.size() == 1
                && children.get(0) instanceof UiTextNode text
                && text.text().equals(cleanValue)) {
            return;
        }
        // The new text node takes this element's source line.
        replaceChildren(new UiTextNode(cleanValue, sourceLine()));
    }

    public boolean hovered() {
        return hovered;
    }

    /**
     * The interaction setters only store their flag and bump no revision.
     */
    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public boolean active() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean focused() {
        return focused;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
        // Losing focus also clears focusVisible.
        if (!focused) {
            this.focusVisible = false;
        }
    }

    public boolean focusVisible() {
        // A focusVisible set while unfocused reads false here. It shows once setFocused(true) is
        // called, because only losing focus clears it.
        return focused && focusVisible;
    }

    public void setFocusVisible(boolean visible) {
        this.focusVisible = visible;
    }

    public boolean invalid() {
        return invalid;
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean disabled() {
        // Disabled when the attribute is present, either bare or with any value except "false" in
        // any case.
        return hasAttribute("disabled") && !"false".equalsIgnoreCase(attribute("disabled"));
    }

    /**
     * Elements below this one in pre-order, excluding this element and text nodes.
     */
    public List<UiElement> descendants() {
        List<UiElement> result = new ArrayList<>();
        collectDescendants(this, result);
        return List.copyOf(result);
    }

    /**
     * Package-private so that UiDocument can compare counters without outside code reading them.
     */
    long structureRevision() {
        return structureRevision;
    }

    long attributeRevision() {
        return attributeRevision;
    }

    long idRevision() {
        return idRevision;
    }

    private void markStructureChanged() {
        for (UiElement element = this; element != null; element = element.parent()) {
            element.structureRevision++;
        }
    }

    private void markAttributeChanged() {
        for (UiElement element = this; element != null; element = element.parent()) {
            element.attributeRevision++;
        }
    }

    private void markIdChanged() {
        for (UiElement element = this; element != null; element = element.parent()) {
            element.idRevision++;
        }
    }

    private void insertAt(UiNode child, int requestedIndex) {
        requireAcyclicInsertion(child);
        // Out-of-range indexes are clamped to the ends of the list instead of throwing.
        int targetIndex = Math.max(0, Math.min(requestedIndex, children.size()));
        UiElement previousParent = child.parent();
        if (previousParent == this) {
            int currentIndex = directChildIndex(child);
            // The removal below shifts later positions left by one, so a forward move needs a
            // smaller target.
            if (currentIndex < targetIndex) {
                targetIndex--;
            }
            // Already in place: no change and no revision bump.
            if (currentIndex == targetIndex) {
                return;
            }
            children.remove(currentIndex);
        } else if (previousParent != null) {
            previousParent.detachForMove(child);
        }

        // The parent link is set before the list insert, and childrenChanged runs last so the
        // bumps see the finished list.
        child.attachTo(this);
        children.add(targetIndex, child);
        childrenChanged();
    }

    /**
     * Used when a node moves to another element, so the old parent's list, caches and counters are
     * updated as well.
     */
    private void detachForMove(UiNode child) {
        int index = directChildIndex(child);
        children.remove(index);
        child.attachTo(null);
        childrenChanged();
    }

    private int directChildIndex(UiNode child) {
        int index = children.indexOf(child);
        // Both the list position and the back-link must agree, which catches a node whose parent
        // link points elsewhere.
        if (index < 0 || child.parent() != this) {
            throw new IllegalArgumentException("The UI node is not a direct child of this element");
        }
        return index;
    }

    private void requireAcyclicInsertion(UiNode child) {
        // Walks from this element up to the root. Inserting this element or any ancestor would
        // form a cycle; inserting a descendant is just a move.
        for (UiElement ancestor = this; ancestor != null; ancestor = ancestor.parent()) {
            if (ancestor == child) {
                throw new IllegalArgumentException("A UI node cannot contain itself or an ancestor");
            }
        }
    }

    private boolean sameChildren(UiNode[] replacements) {
        if (children.size() != replacements.length) {
            return false;
        }
        for (int index = 0; index < replacements.length; index++) {
            // Compared by identity, position by position.
            if (children.get(index) != replacements[index]) {
                return false;
            }
        }
        return true;
    }

    private void replaceChildrenWithMovedNodes(boolean prepend, UiNode[] additions) {
        UiNode[] safeAdditions = Objects.requireNonNull(additions, "additions").clone();
        Set<UiNode> moved = Collections.newSetFromMap(new IdentityHashMap<>());
        // Every addition is checked before anything changes; nulls, cycles and repeated nodes
        // throw IllegalArgumentException.
        for (UiNode addition : safeAdditions) {
            UiNode safeAddition = Objects.requireNonNull(addition, "addition");
            requireAcyclicInsertion(safeAddition);
            if (!moved.add(safeAddition)) {
                throw new IllegalArgumentException("A UI node cannot appear twice in one insertion");
            }
        }
        // An empty call is a no-op, but only after the checks above pass.
        if (safeAdditions.length == 0) {
            return;
        }

        List<UiNode> target = new ArrayList<>(children.size() + safeAdditions.length);
        if (prepend) {
            Collections.addAll(target, safeAdditions);
        }
        // Existing children that are also additions are left out here and placed with the
        // additions. With [a,b,c], append(a, d) gives [b,c,a,d], and prepend(c) gives [c,a,b].
        for (UiNode child : children) {
            if (!moved.contains(child)) {
                target.add(child);
            }
        }
        if (!prepend) {
            Collections.addAll(target, safeAdditions);
        }
        replaceChildren(target.toArray(UiNode[]::new));
    }

    /**
     * Every structural change must end here, or childElements would return a stale list and
     * UiDocument would keep an outdated index.
     */
    private void childrenChanged() {
        cachedChildElements = null;
        markStructureChanged();
    }

    private static void collectDescendants(UiElement parent, List<UiElement> output) {
        for (UiElement child : parent.childElements()) {
            output.add(child);
            collectDescendants(child, output);
        }
    }

    @Override
    public String textContent() {
        StringBuilder text = new StringBuilder();
        for (UiNode child : children) {
            String value = child.textContent();
            if (!value.isBlank()) {
                if (!text.isEmpty()) {
                    text.append(' ');
                }
                text.append(value.trim());
            }
        }
        return text.toString();
    }

    @Override
    public UiElement shallowCopy() {
        // Copies tag, attributes and interaction flags, but no children and no parent. The copy's
        // counters start at 0.
        UiElement copy = new UiElement(tagName, attributes, sourceLine());
        copy.hovered = hovered;
        copy.active = active;
        copy.focused = focused;
        copy.focusVisible = focusVisible;
        copy.invalid = invalid;
        return copy;
    }

    @Override
    public UiElement deepCopy() {
        UiElement copy = shallowCopy();
        for (UiNode child : children) {
            // The fresh copy has no parent, so appending bumps only its own counters.
            copy.appendChild(child.deepCopy());
        }
        return copy;
    }

    @Override
    public UiElement cloneNode(boolean deep) {
        return deep ? deepCopy() : shallowCopy();
    }

    private static String normalizeName(String value) {
        return Objects.requireNonNullElse(value, "").trim().toLowerCase(Locale.ROOT);
    }
}
