/*
 * Wraps a root UiElement with its diagnostics and two kinds of change tracking. Per-flag revision
 * counters and a set of dirty flags are raised together by the invalidate methods, while
 * clearDirty lowers only the flags, so counters keep rising. An element list and id lookup are
 * built lazily from the tree and rebuilt only when the root's structure or id revision has moved.
 * Element mutations bump these revisions on every ancestor up to the root.
 */
package fr.renrenix.rp.client.ui.engine.dom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class UiDocument {
    private final UiElement root;
    private final String source;
    private final List<UiDiagnostic> diagnostics;
    private final EnumMap<UiDirtyFlag, Long> revisions = new EnumMap<>(UiDirtyFlag.class);
    /**
     * Every flag starts dirty, so a new or copied document is treated as needing all work once.
     */
    private final EnumSet<UiDirtyFlag> dirtyFlags = EnumSet.allOf(UiDirtyFlag.class);
    /**
     * Identity-based, so elements are kept apart even if equal by value.
     */
    private final Set<UiElement> dirtyTextElements = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * No real revision equals Long.MIN_VALUE because element counters start at 0, so the first
     * lookup always builds the index.
     */
    private long indexedStructureRevision = Long.MIN_VALUE;
    private long indexedIdRevision = Long.MIN_VALUE;
    private List<UiElement> indexedElements = List.of();
    private Map<String, UiElement> indexedIds = Map.of();

    public UiDocument(UiElement root, String source, List<UiDiagnostic> diagnostics) {
        this.root = Objects.requireNonNull(root, "root");
        this.source = Objects.requireNonNullElse(source, "<memory>");
        // Copied into a private list, so later changes to the caller's list do not reach this
        // document.
        this.diagnostics = new ArrayList<>(Objects.requireNonNullElse(diagnostics, List.<UiDiagnostic>of()));
        // Each counter starts at 1.
        for (UiDirtyFlag flag : UiDirtyFlag.values()) {
            revisions.put(flag, 1L);
        }
    }

    public UiElement root() {
        return root;
    }

    public String source() {
        return source;
    }

    public List<UiDiagnostic> diagnostics() {
        return List.copyOf(diagnostics);
    }

    public void addDiagnostic(UiDiagnostic diagnostic) {
        diagnostics.add(Objects.requireNonNull(diagnostic));
    }

    public Optional<UiElement> elementById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        // Non-id attribute changes do not bump idRevision, so they do not force a rebuild here.
        refreshIndex();
        return Optional.ofNullable(indexedIds.get(id));
    }

    public List<UiElement> elements() {
        refreshIndex();
        return indexedElements;
    }

    public long structureRevision() {
        return root.structureRevision();
    }

    public long attributeRevision() {
        return root.attributeRevision();
    }

    /**
     * Rebuilds only when either root counter differs from the values cached at the last build.
     * Both values are read before indexing so they match the snapshot taken.
     */
    private void refreshIndex() {
        long structureRevision = root.structureRevision();
        long idRevision = root.idRevision();
        if (indexedStructureRevision == structureRevision && indexedIdRevision == idRevision) {
            return;
        }

        List<UiElement> elements = new ArrayList<>();
        Map<String, UiElement> ids = new LinkedHashMap<>();
        index(root, elements, ids);
        indexedElements = List.copyOf(elements);
        indexedIds = Map.copyOf(ids);
        indexedStructureRevision = structureRevision;
        indexedIdRevision = idRevision;
    }

    /**
     * Walks depth-first in pre-order. With putIfAbsent, an id shared by several elements maps to
     * the first one in document order.
     */
    private static void index(UiElement element, List<UiElement> elements, Map<String, UiElement> ids) {
        elements.add(element);
        ids.putIfAbsent(element.id(), element);
        for (UiElement child : element.childElements()) {
            index(child, elements, ids);
        }
    }

    public long styleRevision() {
        return revision(UiDirtyFlag.STYLE);
    }

    public long layoutRevision() {
        return revision(UiDirtyFlag.LAYOUT);
    }

    public void invalidateStyles() {
        mark(UiDirtyFlag.STYLE, UiDirtyFlag.PAINT);
    }

    public void invalidateLayout() {
        mark(UiDirtyFlag.LAYOUT, UiDirtyFlag.PAINT);
    }

    public void invalidatePaint() {
        mark(UiDirtyFlag.PAINT);
    }

    /**
     * A null element still raises TEXT and PAINT; it just adds nothing to the per-element set.
     */
    public void invalidateText(UiElement element) {
        if (element != null) {
            dirtyTextElements.add(element);
        }
        // Text and image changes also bump PAINT, so a painter watching only PAINT sees them.
        mark(UiDirtyFlag.TEXT, UiDirtyFlag.PAINT);
    }

    public void invalidateImage() {
        mark(UiDirtyFlag.IMAGE, UiDirtyFlag.PAINT);
    }

    public long revision(UiDirtyFlag flag) {
        // The default only applies if a counter were missing; the constructor fills every flag.
        return revisions.getOrDefault(Objects.requireNonNull(flag), 1L);
    }

    public Set<UiDirtyFlag> dirtyFlags() {
        // A snapshot; later marks or clears do not show in it.
        return Collections.unmodifiableSet(EnumSet.copyOf(dirtyFlags));
    }

    public Set<UiElement> dirtyTextElements() {
        Set<UiElement> copy = Collections.newSetFromMap(new IdentityHashMap<>());
        copy.addAll(dirtyTextElements);
        return Collections.unmodifiableSet(copy);
    }

    /**
     * Null arrays and null entries are skipped. Clearing TEXT also empties the set of dirty text
     * elements; revision counters are left as they are.
     */
    public void clearDirty(UiDirtyFlag... flags) {
        if (flags == null) {
            return;
        }
        for (UiDirtyFlag flag : flags) {
            if (flag == null) {
                continue;
            }
            dirtyFlags.remove(flag);
            if (flag == UiDirtyFlag.TEXT) {
                dirtyTextElements.clear();
            }
        }
    }

    /**
     * Each call raises the flag and adds one to its counter. For example, invalidateLayout on a
     * fresh document takes LAYOUT and PAINT from 1 to 2.
     */
    private void mark(UiDirtyFlag... flags) {
        for (UiDirtyFlag flag : flags) {
            dirtyFlags.add(flag);
            revisions.compute(flag, (ignored, value) -> value == null ? 1L : value + 1L);
        }
    }

    /**
     * Copies the tree and diagnostics only; dirty flags, dirty text elements and counters start
     * over as in a new document.
     */
    public UiDocument deepCopy() {
        return new UiDocument(root.deepCopy(), source, diagnostics);
    }
}
