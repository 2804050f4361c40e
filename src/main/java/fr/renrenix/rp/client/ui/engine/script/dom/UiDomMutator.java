/*
 * Mediates every script-driven read and write on one UiDocument, checking node ownership, name
 * patterns, string lengths and tree depth, and accounting each step against a ScriptBudget. The
 * constructor registers the whole initial tree as owned, reserving one DOM_NODE unit per node plus
 * an estimated heap byte count. Creation, cloning and adoption add to that;
 * discardUnpublishedTrees, AdoptionLease.releaseDetached and close give it back. Mutations follow
 * one order: validate, check depth, charge operations, reserve bytes, mutate, then invalidate
 * styles, layout, text or image. After close most methods throw IllegalStateException.
 */
package fr.renrenix.rp.client.ui.engine.script.dom;

import fr.renrenix.rp.client.ui.engine.css.CssSelector;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.script.runtime.JsRuntimeFault;
import fr.renrenix.rp.client.ui.engine.script.security.ScriptBudget;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Owns every engine-created DOM node and caps persistent tree size accounting.
 */
public final class UiDomMutator implements AutoCloseable {
	/**
	 * Tag names are matched after trimming and lower-casing: a letter followed by up to 63
	 * letters, digits, colons, underscores or hyphens, so 64 characters at most; "DIV" becomes
	 * "div" and passes, while "1a" fails.
	 */
	private static final Pattern TAG_NAME = Pattern.compile("[a-z][a-z0-9:_-]{0,63}");
	/**
	 * Attribute names may also start with an underscore or colon and may contain dots, again
	 * capped at 64 characters.
	 */
	private static final Pattern ATTRIBUTE_NAME = Pattern.compile("[a-z_:][a-z0-9:._-]{0,63}");
	/**
	 * These names pass the tag pattern but are still rejected, with a TypeError rather than a
	 * SyntaxError.
	 */
	private static final Set<String> UNSUPPORTED_TAGS = Set.of(
			"iframe", "object", "embed", "video", "audio", "canvas");
	// Reserved for trusted Java code; guest scripts cannot change them.
	private static final Set<String> HOST_RESERVED_ATTRIBUTES = Set.of("bind", "action");

	private final UiDocument document;
	private final ScriptBudget budget;
	/**
	 * Only stored and returned by generation(); nothing else in this class reads it.
	 */
	private final long generation;
	/**
	 * Identity-based, so two nodes that compare equal are still tracked separately; membership
	 * here is the test every requireOwned call makes.
	 */
	private final Set<UiNode> ownedNodes = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * Running total of heap bytes this instance has reserved for owned nodes; every release is
	 * checked against it, and close hands all of it back.
	 */
	private long persistentDomBytes;
	private boolean closed;

	public UiDomMutator(UiDocument document, ScriptBudget budget, long generation) {
		this.document = Objects.requireNonNull(document, "document");
		this.budget = Objects.requireNonNull(budget, "budget");
		this.generation = generation;
		// Runs after the fields are set; a root deeper than maxDomDepth makes construction throw
		// before anything is reserved.
		registerInitialTree(document.root());
	}

	public UiDocument document() { requireOpen(); return document; }
	public long generation() { return generation; }

	public UiElement createElement(String tagName) {
		requireOpen();
		// Null becomes the empty string, which then fails the pattern, so it surfaces as a script
		// SyntaxError.
		String safeTag = Objects.requireNonNullElse(tagName, "").trim().toLowerCase(Locale.ROOT);
		if (!TAG_NAME.matcher(safeTag).matches()) {
			throw JsRuntimeFault.syntaxError("Invalid HTML tag name: " + safeTag);
		}
		if (UNSUPPORTED_TAGS.contains(safeTag)) {
			throw JsRuntimeFault.typeError("Unsupported UI element: " + safeTag);
		}
		// The operation is charged before the node is reserved, so if the reservation throws, the
		// charge has still been made.
		chargeIfActive(2);
		UiElement element = new UiElement(safeTag, Map.of(), 1);
		reserveOwnedNodes(1, persistentBytes(element));
		ownedNodes.add(element);
		return element;
	}

	public UiTextNode createTextNode(String text) {
		requireOpen();
		String safeText = requireBoundedText(text);
		// Costs one operation plus one per 32 characters: a 100-character text costs 1 + 3 = 4.
		chargeIfActive(1 + safeText.length() / 32);
		UiTextNode node = new UiTextNode(safeText, 1);
		reserveOwnedNodes(1, persistentBytes(node));
		ownedNodes.add(node);
		return node;
	}

	public UiNode appendChild(UiElement parent, UiNode child) {
		requireOwned(parent);
		requireOwned(child);
		// Depth is checked before charging, so an over-deep insertion throws a RangeError without
		// costing operations or touching the tree.
		ensureInsertionDepth(parent, child);
		chargeIfActive(3);
		// The revision is read first so that invalidation happens only if the element really
		// changed structure; an IllegalArgumentException from the node becomes a script TypeError.
		long structureRevision = document.structureRevision();
		try { parent.appendChild(child); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
		return child;
	}

	public void append(UiElement parent, UiNode... children) {
		requireOwned(parent);
		UiNode[] safeChildren = safeNodes(children);
		// Every child is depth-checked before the charge, so a single failing child leaves the
		// tree and the budget untouched.
		for (UiNode child : safeChildren) {
			ensureInsertionDepth(parent, child);
		}
		// Costs two plus one per child: appending three nodes costs 5.
		chargeIfActive(2 + safeChildren.length);
		long structureRevision = document.structureRevision();
		try { parent.append(safeChildren); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
	}

	public void prepend(UiElement parent, UiNode... children) {
		requireOwned(parent);
		UiNode[] safeChildren = safeNodes(children);
		for (UiNode child : safeChildren) {
			ensureInsertionDepth(parent, child);
		}
		chargeIfActive(2 + safeChildren.length);
		long structureRevision = document.structureRevision();
		try { parent.prepend(safeChildren); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
	}

	public UiNode insertBefore(UiElement parent, UiNode child, UiNode reference) {
		requireOwned(parent);
		requireOwned(child);
		// A null reference skips the ownership check and is passed to UiElement.insertBefore
		// unchanged.
		if (reference != null) {
			requireOwned(reference);
		}
		ensureInsertionDepth(parent, child);
		chargeIfActive(3);
		long structureRevision = document.structureRevision();
		try { parent.insertBefore(child, reference); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
		return child;
	}

	public UiNode remove(UiNode node) {
		requireOwned(node);
		if (node == document.root()) {
			throw JsRuntimeFault.typeError("The document root cannot be removed");
		}
		// A detached node is returned with no charge and no change. Detaching keeps the node owned
		// and its bytes reserved so it can be reinserted; only discardUnpublishedTrees or close
		// release them.
		if (node.parent() != null) {
			chargeIfActive(2);
			long structureRevision = document.structureRevision();
			node.remove();
			invalidateStructureIfChanged(structureRevision);
		}
		return node;
	}

	public UiNode removeChild(UiElement parent, UiNode child) {
		requireOwned(parent);
		requireOwned(child);
		// Parenthood is compared by identity here, so a node under a different parent fails with
		// this message before UiElement.removeChild runs.
		if (child.parent() != parent) {
			throw JsRuntimeFault.typeError("The UI node is not a direct child of this element");
		}
		chargeIfActive(3);
		long structureRevision = document.structureRevision();
		try { parent.removeChild(child); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
		return child;
	}

	public UiNode replaceWith(UiNode node, UiNode replacement) {
		requireOwned(node);
		requireOwned(replacement);
		if (node == document.root()) {
			throw JsRuntimeFault.typeError("The document root cannot be replaced");
		}
		UiElement parent = node.parent();
		// Only an attached node is replaced. The depth check uses the old node's parent, and the
		// method returns the replaced node, not the replacement.
		if (parent != null) {
			ensureInsertionDepth(parent, replacement);
			chargeIfActive(3);
			long structureRevision = document.structureRevision();
			try { node.replaceWith(replacement); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
			invalidateStructureIfChanged(structureRevision);
		}
		return node;
	}

	public void replaceChildren(UiElement parent, UiNode... replacements) {
		requireOwned(parent);
		UiNode[] safeReplacements = safeNodes(replacements);
		for (UiNode replacement : safeReplacements) {
			ensureInsertionDepth(parent, replacement);
		}
		chargeIfActive(2 + safeReplacements.length);
		long structureRevision = document.structureRevision();
		try { parent.replaceChildren(safeReplacements); } catch (IllegalArgumentException exception) { throw JsRuntimeFault.typeError(exception.getMessage()); }
		invalidateStructureIfChanged(structureRevision);
	}

	public UiNode cloneNode(UiNode node, boolean deep) {
		requireOwned(node);
		// The clone is measured before anything is charged or reserved; a deep clone of an element
		// with three descendants counts 4 nodes and costs 2 + 4 = 6 operations.
		UiNode clone = node.cloneNode(deep);
		int count = countNodes(clone);
		int height = subtreeHeight(clone);
		if (height > budget.limits().runtime().maxDomDepth()) {
			throw JsRuntimeFault.rangeError("Cloned DOM subtree exceeds the depth limit");
		}
		chargeIfActive(2 + count);
		reserveOwnedNodes(count, persistentBytes(clone));
		// The clone is registered only after the reservation succeeds, so a refused reservation
		// leaves it unowned.
		registerOwnedTree(clone);
		return clone;
	}

	public void setAttribute(UiElement element, String name, String value) {
		setAttributeInternal(element, name, value, true);
	}
	/**
	 * Restores a framework attribute without charging an operation to the script budget.
	 */
	public void restoreFrameworkAttribute(UiElement element, String name, boolean present, String value) {
		// Unlike the public setters, this skips the operation charge, but it still reserves or
		// releases heap bytes and still rejects the bind and action names.
		if (present) {
			setAttributeInternal(element, name, value, false);
		} else {
			removeAttributeInternal(element, name, false);
		}
	}

	/**
	 * Keeps the byte total matched to the element: a growing value reserves the extra bytes before
	 * the write and hands them back if the write throws, while a shrinking value releases the
	 * difference only after success.
	 */
	private void setAttributeInternal(UiElement element, String name, String value, boolean chargeOperation) {
		requireOwned(element);
		String key = requireAttributeName(name);
		requireMutableAttribute(key);
		String safeValue = requireBoundedText(value);
		String previous = element.attribute(key);
		boolean existed = element.hasAttribute(key);
		// For example, changing class from "ab" (20 bytes) to "abcd" (24 bytes) gives a delta of
		// 4, because the name's 26 bytes appear on both sides.
		long previousBytes = existed ? attributeBytes(key, previous) : 0L;
		long nextBytes = attributeBytes(key, safeValue);
		long delta = nextBytes - previousBytes;
		// Rewriting an identical value costs nothing and triggers no invalidation, although the
		// element is still written.
		boolean changed = !existed || !previous.equals(safeValue);
		if (changed && chargeOperation) chargeIfActive(2 + safeValue.length() / 32);
		if (delta > 0L) reservePersistentBytes(delta);
		try {
			element.setAttribute(key, safeValue);
		} catch (RuntimeException | Error failure) {
			if (delta > 0L) releasePersistentBytes(delta);
			throw failure;
		}
		if (delta < 0L) releasePersistentBytes(-delta);
		if (changed) invalidateAttribute(key);
	}

	public void removeAttribute(UiElement element, String name) {
		removeAttributeInternal(element, name, true);
	}

	/**
	 * An absent attribute is a silent no-op: no charge, no release and no invalidation.
	 */
	private void removeAttributeInternal(UiElement element, String name, boolean chargeOperation) {
		requireOwned(element);
		String key = requireAttributeName(name);
		requireMutableAttribute(key);
		if (element.hasAttribute(key)) {
			// The size is read before removal, because the value is gone afterwards.
			long released = attributeBytes(key, element.attribute(key));
			if (chargeOperation) chargeIfActive(2);
			element.removeAttribute(key);
			releasePersistentBytes(released);
			invalidateAttribute(key);
		}
	}

	public void setText(UiTextNode node, String text) {
		requireOwned(node);
		String safeText = requireBoundedText(text);
		// Identical text returns early, so a no-op is free; otherwise the charge and the byte
		// delta follow the same reserve-then-write order as attribute writes.
		if (node.text().equals(safeText)) return;
		long delta = stringBytes(safeText) - stringBytes(node.text());
		chargeIfActive(1 + safeText.length() / 32);
		if (delta > 0L) reservePersistentBytes(delta);
		try { node.setText(safeText); } catch (RuntimeException | Error failure) {
			if (delta > 0L) releasePersistentBytes(delta);
			throw failure;
		}
		if (delta < 0L) releasePersistentBytes(-delta);
		// Only the parent's text is invalidated; styles and layout are left alone.
		document.invalidateText(node.parent());
	}

	public void setTextContent(UiElement element, String text) {
		requireOwned(element);
		String safeText = requireBoundedText(text);
		// Skips all work when the element already holds exactly what this call would build.
		if (sameTextContentRepresentation(element, safeText)) return;
		// Replacing children requires a new bounded text node; charge it before DOM mutation.
		if (!safeText.isEmpty()) ensureInsertionDepth(element, new UiTextNode("", 1));
		// The unowned empty probe above has height 1, so the depth check confirms one extra level
		// fits before anything is charged.
		chargeIfActive(2 + safeText.length() / 32);
		// createTextNode charges and reserves the new node on top of this call's charge; the
		// previous children are not released from ownership here.
		if (safeText.isEmpty()) element.replaceChildren(); else element.replaceChildren(createTextNode(safeText));
		// No revision check is needed here, because the early return has already ruled out a
		// no-op.
		invalidateStructure();
	}

	/**
	 * Compares the only representations {@link #setTextContent} can create:
	 * either no child, or exactly one {@link UiTextNode} with the same text.
	 */
	private static boolean sameTextContentRepresentation(UiElement element, String text) {
		// Empty text matches only an element that has no children at all.
		if (text.isEmpty()) return element.children().isEmpty();
		return element.children().size() == 1
				&& element.children().get(0) instanceof UiTextNode existing
				&& existing.text().equals(text);
	}

	public void setFocused(UiElement element, boolean focused) {
		requireOwned(element);
		// A focus change only restyles; it does not invalidate layout or text.
		if (element.focused() == focused) return;
		chargeIfActive(1);
		element.setFocused(focused);
		document.invalidateStyles();
	}

	public void setValue(UiElement element, String value) {
		requireOwned(element);
		// Both are read before the write: previous is null only when the attribute was absent, and
		// existed guards that case before equals runs.
		String previous = element.attribute("value");
		boolean existed = element.hasAttribute("value");
		// setAttribute already charges and restyles; the text and layout invalidation below runs
		// only when the stored value actually changed.
		setAttribute(element, "value", value);
		if (existed && previous.equals(element.attribute("value"))) return;
		// The value is stored in the content attribute; refresh text and layout of the element.
		document.invalidateText(element);
		document.invalidateLayout();
	}

	public UiElement getElementById(String id) {
		requireOpen();
		String safeId = requireBoundedText(id);
		chargeIfActive(1);
		// The lookup is document-wide and takes no owned argument; a missing id yields null.
		return document.elementById(safeId).orElse(null);
	}

	public boolean matches(UiElement element, String selector) {
		requireOwned(element);
		CssSelector parsed = requireSelector(selector);
		chargeIfActive(1);
		return parsed.matches(element);
	}

	public UiElement closest(UiElement element, String selector) {
		requireOwned(element);
		CssSelector parsed = requireSelector(selector);
		// Charges one operation per element tested, the start element included: a match on the
		// grandparent costs 3.
		for (UiElement cursor = element; cursor != null; cursor = cursor.parent()) {
			chargeIfActive(1);
			if (parsed.matches(cursor)) return cursor;
		}
		return null;
	}

	public UiElement querySelector(String selector) {
		CssSelector parsed = requireSelector(selector);
		// Charges one operation per element visited and stops at the first match, so the cost
		// depends on where that match falls in iteration order.
		for (UiElement element : document.elements()) {
			chargeIfActive(1);
			if (parsed.matches(element)) return element;
		}
		return null;
	}

	public List<UiElement> querySelectorAll(String selector) {
		CssSelector parsed = requireSelector(selector);
		List<UiElement> matches = new ArrayList<>();
		// Every element is visited and charged, matching or not; the result is an unmodifiable
		// copy.
		for (UiElement element : document.elements()) {
			chargeIfActive(1);
			if (parsed.matches(element)) matches.add(element);
		}
		return List.copyOf(matches);
	}

	public UiElement querySelector(UiElement scope, String selector) {
		requireOwned(scope);
		CssSelector parsed = requireSelector(selector);
		// The search covers only what scope.descendants() yields, charged one operation per
		// element.
		for (UiElement element : scope.descendants()) {
			chargeIfActive(1);
			if (parsed.matches(element)) return element;
		}
		return null;
	}

	public List<UiElement> querySelectorAll(UiElement scope, String selector) {
		requireOwned(scope);
		CssSelector parsed = requireSelector(selector);
		List<UiElement> matches = new ArrayList<>();
		for (UiElement element : scope.descendants()) {
			chargeIfActive(1);
			if (parsed.matches(element)) matches.add(element);
		}
		return List.copyOf(matches);
	}

	/**
	 * Unlike most methods, this answers false after close instead of throwing, and it answers
	 * false for null.
	 */
	public boolean owns(UiNode node) { return !closed && node != null && ownedNodes.contains(node); }

	/**
	 * Grants ownership of detached generated subtrees. The returned lease can roll
	 * back that ownership only while the adopted nodes remain detached.
	 */
	public AdoptionLease adoptGeneratedSubtrees(List<? extends UiNode> roots) {
		requireOpen();
		// Roots are copied first; null or empty input returns an empty lease without touching the
		// budget.
		List<? extends UiNode> safeRoots = roots == null ? List.of() : List.copyOf(roots);
		if (safeRoots.isEmpty()) return new AdoptionLease(Set.of());
		Set<UiNode> visited = Collections.newSetFromMap(new IdentityHashMap<>());
		Set<UiNode> additions = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		for (UiNode root : safeRoots) {
			UiNode safeRoot = Objects.requireNonNull(root, "root");
			// Already-owned roots may stay attached, but an unowned root must have no parent.
			if (!ownedNodes.contains(safeRoot) && safeRoot.parent() != null)
				throw new IllegalArgumentException("A generated DOM root must be detached before adoption");
			pending.addLast(safeRoot);
		}
		long bytes = 0L;
		while (!pending.isEmpty()) {
			UiNode node = pending.removeLast();
			// The visited set makes duplicate roots count once; owned nodes are still walked, so
			// unowned descendants beneath them are adopted too.
			if (!visited.add(node)) continue;
			if (!ownedNodes.contains(node)) {
				additions.add(node);
				bytes = saturatingAdd(bytes, persistentBytesOf(node));
			}
			if (node instanceof UiElement element) for (UiNode child : element.children()) pending.addLast(child);
		}
		if (additions.isEmpty()) return new AdoptionLease(Set.of());
		// Costs one plus one per newly owned node: a detached element with two text children costs
		// 1 + 3 = 4.
		chargeIfActive(1 + additions.size());
		// Ownership is added only after both reservations succeed.
		reserveOwnedNodes(additions.size(), bytes);
		ownedNodes.addAll(additions);
		return new AdoptionLease(additions);
	}

	/**
	 * Handle for one adoption, holding an identity-set copy of exactly the nodes that adoption
	 * added, so rollback always works on that fixed set.
	 */
	public final class AdoptionLease {
		private final Set<UiNode> additions;
		private boolean released;

		private AdoptionLease(Set<UiNode> additions) {
			Set<UiNode> snapshot = Collections.newSetFromMap(new IdentityHashMap<>());
			snapshot.addAll(additions);
			this.additions = snapshot;
		}

		public boolean empty() { return additions.isEmpty(); }

		/** Rolls back ownership only for a still-detached, still-owned generated tree. */
		public void releaseDetached() {
			requireOpen();
			// A repeated call, or a call on an empty lease, is a no-op.
			if (released || additions.isEmpty()) {
				released = true;
				return;
			}
			// Bytes are recomputed from the nodes' current content rather than taken from the
			// adoption, because text and attribute edits through this mutator have since reserved
			// or released their own deltas.
			long currentBytes = 0L;
			// Every check runs before any removal, so a failing check leaves ownership and the
			// budget unchanged.
			for (UiNode node : additions) {
				if (!ownedNodes.contains(node)) throw new IllegalStateException("Generated DOM adoption no longer owns all reserved nodes");
				if (isAttachedToDocument(node)) throw new IllegalStateException("Attached generated DOM cannot release its ownership");
				currentBytes = saturatingAdd(currentBytes, persistentBytesOf(node));
			}
			if (currentBytes > persistentDomBytes) throw new IllegalStateException("Persistent DOM byte accounting underflow");
			for (UiNode node : additions) if (!ownedNodes.remove(node)) throw new IllegalStateException("Generated DOM ownership rollback failed");
			budget.release(ScriptBudget.Resource.DOM_NODE, additions.size());
			releasePersistentBytes(currentBytes);
			released = true;
		}
	}

	public int ownedNodeCount() { requireOpen(); return ownedNodes.size(); }

	/**
	 * Releases ownership and budget for fully detached trees that were never
	 * published into the document.
	 */
	void discardUnpublishedTrees(List<? extends UiNode> roots) {
		// Validates every root and walks every node before changing anything; the document root,
		// an attached root or any unowned node in the trees throws and leaves ownership and the
		// budget as they were.
		requireOpen();
		List<? extends UiNode> safeRoots = roots == null ? List.of() : roots;
		if (safeRoots.isEmpty()) return;
		Set<UiNode> discarded = Collections.newSetFromMap(new IdentityHashMap<>());
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		for (UiNode root : safeRoots) {
			UiNode safeRoot = Objects.requireNonNull(root, "root");
			if (safeRoot == document.root() || safeRoot.parent() != null) {
				throw new IllegalStateException("Only unpublished detached DOM trees can be discarded");
			}
			pending.addLast(safeRoot);
		}
		long releasedBytes = 0L;
		while (!pending.isEmpty()) {
			UiNode node = pending.removeLast();
			// A node reached twice is counted and released only once.
			if (!discarded.add(node)) continue;
			if (!ownedNodes.contains(node)) {
				throw new IllegalStateException("Cannot discard a DOM node not owned by this generation");
			}
			releasedBytes = saturatingAdd(releasedBytes, persistentBytesOf(node));
			if (node instanceof UiElement element) {
				for (UiNode child : element.children()) pending.addLast(child);
			}
		}
		if (releasedBytes > persistentDomBytes) {
			throw new IllegalStateException("Persistent DOM byte accounting underflow");
		}
		for (UiNode node : discarded) {
			if (!ownedNodes.remove(node)) throw new IllegalStateException("DOM ownership rollback failed");
		}
		// Each discarded node returns one DOM_NODE unit, plus its current byte estimate.
		budget.release(ScriptBudget.Resource.DOM_NODE, discarded.size());
		releasePersistentBytes(releasedBytes);
	}
	void validateSelector(String selector) { requireSelector(selector); }
	String boundedString(String value) { requireOpen(); return requireBoundedText(value); }
	/**
	 * Single-node form; ownership is checked here and again inside the list form.
	 */
	String textContent(UiNode node) { requireOwned(node); return textContent(List.of(node)); }

	/**
	 * Concatenates text nodes in document order: roots and children are pushed in reverse, so
	 * popping from the end gives a depth-first, left-to-right walk.
	 */
	String textContent(List<? extends UiNode> roots) {
		requireOpen();
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		List<? extends UiNode> safeRoots = roots == null ? List.of() : roots;
		for (int index = safeRoots.size() - 1; index >= 0; index--) {
			UiNode root = safeRoots.get(index);
			requireOwned(root);
			pending.addLast(root);
		}
		StringBuilder text = new StringBuilder();
		int limit = budget.limits().collections().maxStringCharacters();
		while (!pending.isEmpty()) {
			UiNode current = pending.removeLast();
			chargeIfActive(1);
			if (current instanceof UiTextNode leaf) {
				String value = leaf.text();
				// Written as a subtraction so the check cannot overflow int; reaching the limit
				// exactly is allowed.
				if (value.length() > limit - text.length()) {
					throw JsRuntimeFault.rangeError("DOM textContent exceeds the runtime character limit");
				}
				// With the per-node charge above, a 100-character text node costs 1 + 3 = 4, and
				// even an empty one costs 1 + 1.
				chargeIfActive(Math.max(1L, value.length() / 32L));
				text.append(value);
			} else if (current instanceof UiElement element) {
				List<UiNode> children = element.children();
				for (int index = children.size() - 1; index >= 0; index--) pending.addLast(children.get(index));
			}
		}
		return text.toString();
	}

	/** Charges a host call at least one operation. */
	void chargeHostCall(long operations) { requireOpen(); chargeIfActive(Math.max(1L, operations)); }

	@Override
	public void close() {
		// Idempotent. It releases the whole node count and all persistent bytes at once, then
		// marks the mutator closed so later calls throw.
		if (closed) return;
		int count = ownedNodes.size();
		ownedNodes.clear();
		if (count > 0) budget.release(ScriptBudget.Resource.DOM_NODE, count);
		if (persistentDomBytes > 0L) {
			budget.release(ScriptBudget.Resource.HEAP_BYTES, persistentDomBytes);
			persistentDomBytes = 0L;
		}
		closed = true;
	}

	private void registerInitialTree(UiNode root) {
		int count = countNodes(root);
		int height = subtreeHeight(root);
		// Depth is checked before reserving, so an over-deep initial tree reserves nothing.
		if (height > budget.limits().runtime().maxDomDepth()) {
			throw JsRuntimeFault.rangeError("Initial DOM exceeds the runtime depth limit");
		}
		reserveOwnedNodes(count, persistentBytes(root));
		registerOwnedTree(root);
	}

	private void registerOwnedTree(UiNode root) {
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		pending.add(root);
		while (!pending.isEmpty()) {
			UiNode node = pending.removeLast();
			// A node already in the set is skipped together with its children.
			if (!ownedNodes.add(node) || !(node instanceof UiElement element)) continue;
			for (UiNode child : element.children()) {
				pending.add(child);
			}
		}
	}


	/** Checks whether the node's topmost ancestor is the document root. */
	private boolean isAttachedToDocument(UiNode node) {
		// Walks up to the topmost ancestor; a detached subtree ends at its own top node, and the
		// result is compared by identity with the document root.
		UiNode root = node;
		while (root.parent() != null) root = root.parent();
		return root == document.root();
	}

	private UiNode[] safeNodes(UiNode[] nodes) {
		// Copies the varargs array and checks each entry's ownership, so a null array means no
		// nodes, and a single foreign or null entry rejects the whole call before any change.
		UiNode[] safe = nodes == null ? new UiNode[0] : nodes.clone();
		for (UiNode node : safe) {
			requireOwned(node);
		}
		return safe;
	}

	private void ensureInsertionDepth(UiElement parent, UiNode child) {
		// Counts the parent plus each ancestor above it: a parent in root→a→parent gives 3, and
		// adding a lone text node of height 1 yields depth 4, which must not exceed maxDomDepth.
		int ancestors = 1;
		for (UiElement cursor = parent.parent(); cursor != null; cursor = cursor.parent()) {
			ancestors++;
		}
		// The subtree height includes the subtree root; the sum is evaluated in 64-bit.
		long resultingDepth = (long) ancestors + subtreeHeight(child);
		if (resultingDepth > budget.limits().runtime().maxDomDepth()) {
			throw JsRuntimeFault.rangeError("DOM mutation exceeds the runtime depth limit");
		}
	}

	/**
	 * Iterative, without recursion; it counts elements and text nodes alike.
	 */
	private int countNodes(UiNode root) {
		int count = 0;
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		pending.add(root);
		while (!pending.isEmpty()) {
			UiNode node = pending.removeLast();
			count++;
			if (node instanceof UiElement element) {
				for (UiNode child : element.children()) {
					pending.add(child);
				}
			}
		}
		return count;
	}

	/**
	 * Height counts the nodes on the longest root-to-leaf path: a lone text node is 1, and an
	 * element with one text child is 2.
	 */
	private int subtreeHeight(UiNode root) {
		int maximum = 0;
		ArrayDeque<SubtreeEntry> pending = new ArrayDeque<>();
		pending.add(new SubtreeEntry(root, 1));
		while (!pending.isEmpty()) {
			SubtreeEntry entry = pending.removeLast();
			maximum = Math.max(maximum, entry.depth());
			if (entry.node() instanceof UiElement element) {
				for (UiNode child : element.children()) {
					pending.add(new SubtreeEntry(child, entry.depth() + 1));
				}
			}
		}
		return maximum;
	}

	private void reserveOwnedNodes(int count, long stringBytes) {
		// A zero count also skips the byte reservation.
		if (count <= 0) return;
		budget.reserve(ScriptBudget.Resource.DOM_NODE, count);
		try {
			reservePersistentBytes(stringBytes);
		} catch (RuntimeException | Error failure) {
			budget.release(ScriptBudget.Resource.DOM_NODE, count);
			throw failure;
		}
	}

	private void reservePersistentBytes(long bytes) {
		if (bytes <= 0L) return;
		// The budget is reserved first, so if reserve throws, the counter stays untouched.
		budget.reserve(ScriptBudget.Resource.HEAP_BYTES, bytes);
		persistentDomBytes = saturatingAdd(persistentDomBytes, bytes);
	}

	private void releasePersistentBytes(long bytes) {
		if (bytes <= 0L) return;
		// Checked before the budget call, so an over-release leaves both the budget and the
		// counter unchanged.
		if (bytes > persistentDomBytes) throw new IllegalStateException("Persistent DOM byte accounting underflow");
		budget.release(ScriptBudget.Resource.HEAP_BYTES, bytes);
		persistentDomBytes -= bytes;
	}

	/**
	 * Sums persistentBytesOf over the whole subtree; a childless div with class="x" is 22 + 26 +
	 * 18 = 66.
	 */
	private static long persistentBytes(UiNode root) {
		long bytes = 0L;
		ArrayDeque<UiNode> pending = new ArrayDeque<>();
		pending.add(root);
		while (!pending.isEmpty()) {
			UiNode node = pending.removeLast();
			bytes = saturatingAdd(bytes, persistentBytesOf(node));
			if (node instanceof UiElement element) for (UiNode child : element.children()) pending.add(child);
		}
		return bytes;
	}

	private static long persistentBytesOf(UiNode node) {
		// Elements count their tag plus every attribute name and value; any other node kind counts
		// zero.
		if (node instanceof UiTextNode text) return stringBytes(text.text());
		if (node instanceof UiElement element) {
			long bytes = stringBytes(element.tagName());
			for (Map.Entry<String, String> attribute : element.attributes().entrySet()) {
				bytes = saturatingAdd(bytes, attributeBytes(attribute.getKey(), attribute.getValue()));
			}
			return bytes;
		}
		return 0L;
	}

	private static long attributeBytes(String name, String value) {
		return saturatingAdd(stringBytes(name), stringBytes(value));
	}

	private static long stringBytes(String value) {
		String safe = Objects.requireNonNullElse(value, "");
		// "abc" costs 16 + 3 × 2 = 22, while null or empty costs 16; lengths whose product would
		// overflow saturate to Long.MAX_VALUE.
		long characters = safe.length();
		// Deliberately approximate UTF-16 memory plus a small fixed header.
		return characters > (Long.MAX_VALUE - 16L) / 2L ? Long.MAX_VALUE : 16L + characters * 2L;
	}

	private static long saturatingAdd(long left, long right) {
		// Clamps positive overflow, so (Long.MAX_VALUE - 5) + 10 gives Long.MAX_VALUE; a negative
		// right operand is added unchecked.
		return right > 0L && left > Long.MAX_VALUE - right ? Long.MAX_VALUE : left + right;
	}

	private <T extends UiNode> T requireOwned(T node) {
		// Checks open state first, then null, then membership; any node not registered with this
		// instance fails the identity lookup.
		requireOpen();
		if (node == null) {
			throw JsRuntimeFault.typeError("DOM node cannot be null");
		}
		if (!ownedNodes.contains(node)) {
			throw JsRuntimeFault.typeError("DOM node belongs to another runtime generation");
		}
		return node;
	}

	private String requireBoundedText(String value) {
		// Null is treated as empty, and the length is compared in UTF-16 chars against
		// maxStringCharacters.
		String safeValue = Objects.requireNonNullElse(value, "");
		if (safeValue.length() > budget.limits().collections().maxStringCharacters()) {
			throw JsRuntimeFault.rangeError("DOM string exceeds the runtime character limit");
		}
		return safeValue;
	}

	private static String requireAttributeName(String name) {
		// Normalization means " Class " is checked and stored as "class".
		String key = Objects.requireNonNullElse(name, "").trim().toLowerCase(Locale.ROOT);
		if (!ATTRIBUTE_NAME.matcher(key).matches()) {
			throw JsRuntimeFault.syntaxError("Invalid HTML attribute name: " + key);
		}
		return key;
	}

	private static void requireMutableAttribute(String name) {
		// Checked after normalization, so "BIND" is rejected as well.
		if (HOST_RESERVED_ATTRIBUTES.contains(name)) {
			throw JsRuntimeFault.typeError("The " + name + " attribute is reserved for trusted Java resources");
		}
	}

	private CssSelector requireSelector(String selector) {
		requireOpen();
		String source = Objects.requireNonNullElse(selector, "");
		// Length is checked before parsing, so oversized selectors never reach CssSelector.parse;
		// null parses as the empty string.
		if (source.length() > budget.limits().collections().maxStringCharacters()) {
			throw JsRuntimeFault.rangeError("Selector exceeds the runtime character limit");
		}
		CssSelector parsed = CssSelector.parse(source);
		if (!parsed.valid()) {
			throw JsRuntimeFault.syntaxError("Invalid CSS selector: " + source);
		}
		return parsed;
	}

	private void invalidateStructure() {
		document.invalidateStyles();
		document.invalidateLayout();
	}

	private void invalidateStructureIfChanged(long previousRevision) {
		// An unchanged revision means the mutation altered nothing, so both invalidations are
		// skipped.
		if (document.structureRevision() != previousRevision) invalidateStructure();
	}

	private void invalidateAttribute(String name) {
		document.invalidateStyles();
		// Every attribute change restyles; only src also refreshes the image and the layout.
		if ("src".equals(name)) {
			document.invalidateImage();
			document.invalidateLayout();
		}
	}

	private void chargeIfActive(long operations) {
		// Outside an active turn, operations are free, but node and heap reservations still apply;
		// negative counts are clamped to zero.
		if (budget.snapshot().activeTurn() != null) {
			budget.charge(Math.max(0L, operations));
		}
	}

	private void requireOpen() {
		if (closed) {
			throw new IllegalStateException("The JavaScript DOM mutator is closed");
		}
	}
}
