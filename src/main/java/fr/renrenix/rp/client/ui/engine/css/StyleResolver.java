/*
 * Computes an immutable style map for every element of a document and for each ::before or ::after
 * box its rules generate. resolve walks the tree from the root, and each element goes through
 * resolveElement in stages: initial and user-agent defaults, values inherited from the parent's
 * style, SVG presentation attributes, matching stylesheet rules, then the inline style attribute;
 * var() references are then substituted. Generated boxes are styled the same way by
 * resolveGeneratedStyle against their host. Between calls on the same document, the resolver keeps
 * the generated elements and earlier styles so unchanged entries are reused instead of rebuilt.
 */
package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.parser.CssParser;
import fr.renrenix.rp.client.ui.engine.svg.SvgElements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves inheritance, cascade priority, inline styles, and CSS variables
 * into an immutable map per element.
 */
public final class StyleResolver {
    /**
     * Cap on generated boxes per resolve call across the whole tree; it is checked before each
     * kind is tried, so once 4096 exist, later hosts get none.
     */
    public static final int MAX_GENERATED_PSEUDO_ELEMENTS = 4_096;

    /**
     * Properties copied from the parent's computed style when non-blank, at specificity 0, so any
     * matching rule replaces them.
     */
    private static final Set<String> INHERITED = Set.of(
            "color", "caret-color", "font-family", "font-size", "font-weight",
            "line-height", "text-align", "white-space", "letter-spacing", "word-spacing", "word-break",
            "overflow-wrap", "text-decoration", "text-transform",
            "fill", "fill-opacity", "stroke", "stroke-width", "stroke-opacity",
            "stroke-linecap", "stroke-linejoin");

    /**
     * Baseline values seeded at specificity -1 and order -1, so any inherited, attribute or rule
     * value replaces them.
     */
    private static final Map<String, String> INITIAL = Map.ofEntries(
            Map.entry("display", "block"),
            Map.entry("box-sizing", "border-box"),
            Map.entry("position", "static"),
            Map.entry("color", "#f4f0e8"),
            Map.entry("font-family", "Renrenix Sans"),
            Map.entry("font-size", "14px"),
            Map.entry("font-weight", "normal"),
            Map.entry("line-height", "1.25"),
            Map.entry("text-align", "left"),
            Map.entry("white-space", "normal"),
            Map.entry("letter-spacing", "normal"),
            Map.entry("word-spacing", "normal"),
            Map.entry("word-break", "normal"),
            Map.entry("overflow-wrap", "normal"),
            Map.entry("text-decoration", "none"),
            Map.entry("text-transform", "none"),
            Map.entry("opacity", "1"),
            Map.entry("overflow", "visible"),
            Map.entry("z-index", "0")
    );

    /**
     * Identity of the last resolved document; a different document clears all three caches below.
     */
    private UiDocument previousDocument;
    /**
     * Styles from the previous resolve, looked up so an unchanged element keeps the same
     * ComputedStyle instance.
     */
    private IdentityHashMap<UiElement, ComputedStyle> previousStyles = new IdentityHashMap<>();
    /**
     * Generated elements per host, kept across calls so the same pseudo node and its previous
     * style can be found again.
     */
    private final IdentityHashMap<UiElement, UiElement> beforeNodes = new IdentityHashMap<>();
    private final IdentityHashMap<UiElement, UiElement> afterNodes = new IdentityHashMap<>();

    /**
     * Each call builds a fresh Resolution; only the reuse caches carry over, and previousStyles is
     * replaced by this call's styles.
     */
    public ResolvedStyles resolve(UiDocument document, List<StyleSheet> sheets, double viewportWidth, double viewportHeight) {
        if (previousDocument != document) {
            previousDocument = document;
            previousStyles.clear();
            beforeNodes.clear();
            afterNodes.clear();
        }
        Resolution result = new Resolution();
        // The root has no parent style and no inherited variables, so it starts from the defaults
        // alone.
        resolveElement(document.root(), null, Map.of(), sheets, viewportWidth, viewportHeight, result);
        previousStyles = result.styles;
        return new ResolvedStyles(
                result.styles,
                result.layoutChildren,
                result.generatedHosts,
                result.generatedKinds);
    }

    private void resolveElement(UiElement element, ComputedStyle parent, Map<String, String> inheritedVariables,
                                List<StyleSheet> sheets, double viewportWidth, double viewportHeight,
                                Resolution output) {
        Map<String, Winner> winners = new HashMap<>();
        // Every property starts at the initial value; the maps are rebuilt per element, so earlier
        // elements leave nothing behind.
        INITIAL.forEach((property, value) -> winners.put(property, new Winner(value, -1, -1)));
        if ("span".equals(element.tagName()) || "label".equals(element.tagName())) {
            winners.put("display", new Winner("inline", -1, -1));
        }
        applySvgDefaults(element, winners);
        applyUserAgentDefaults(element, winners);
        // Inherited entries use specificity 0 and order -1, so they beat defaults (-1) and lose to
        // any rule with specificity 0 or more, since rule orders start at 1.
        if (parent != null) {
            for (String property : INHERITED) {
                String value = parent.value(property);
                if (!value.isBlank()) {
                    winners.put(property, new Winner(value, 0, -1));
                }
            }
        }

        // Starts from the parent's variables, so a custom property declared on an ancestor is
        // visible to all its descendants unless redeclared.
        Map<String, String> variables = new LinkedHashMap<>(inheritedVariables);
        Map<String, Winner> variableWinners = new HashMap<>();
        // Applied after inheritance: attributes use specificity 0 and order 0, which beats an
        // inherited value (0, -1) but loses to every stylesheet rule.
        applySvgPresentationAttributes(element, winners);

        // Counted across all sheets, so on equal specificity a rule in a later sheet beats one in
        // an earlier sheet.
        int globalOrder = 0;
        for (StyleSheet sheet : sheets) {
            for (StyleRule rule : sheet.rules()) {
                globalOrder++;
                // Pseudo-element rules are handled only by resolveGeneratedStyle; rules whose
                // media condition fails at the current viewport are ignored.
                if (rule.pseudoElement() != CssPseudoElement.NONE
                        || !rule.media().matches(viewportWidth, viewportHeight)
                        || !rule.selector().matches(element)) {
                    continue;
                }
                int specificity = rule.selector().specificity();
                for (Map.Entry<String, String> declaration : rule.declarations().entrySet()) {
                    cascade(winners, variableWinners, declaration.getKey(), declaration.getValue(),
                            specificity, globalOrder);
                }
            }
        }

        if (element.hasAttribute("style")) {
            Map<String, String> inline = CssParser.parseDeclarations(element.attribute("style"));
            // Inline declarations use specificity 1000 and an order above any rule count, so they
            // win every tie.
            int order = Integer.MAX_VALUE - 1;
            inline.forEach((property, value) -> cascade(winners, variableWinners, property, value,
                    1000, order));
        }

        // Custom properties are resolved only after the cascade, so a var() anywhere sees the
        // winning value regardless of declaration order.
        variableWinners.forEach((property, winner) -> variables.put(property, winner.value()));
        Map<String, String> computed = new LinkedHashMap<>();
        winners.forEach((property, winner) -> computed.put(property,
                resolveVariables(winner.value(), variables, 0)));
        // Custom properties are also copied into the computed map, unresolved, alongside ordinary
        // properties.
        variables.forEach(computed::put);

        // The `hidden` attribute and the hidden classes always force
        // display: none, overriding any declared display value.
        if (element.hasAttribute("hidden")
                || element.hasClass("hidden")
                || element.hasClass("is-hidden")) {
            computed.put("display", "none");
        }

        ComputedStyle previous = previousStyles.get(element);
        // Reusing the earlier instance when the values are equal lets a consumer see by identity
        // that nothing changed.
        ComputedStyle style = previous != null && previous.values().equals(computed)
                ? previous : new ComputedStyle(computed);
        output.styles.put(element, style);

        List<UiElement> generated = generatedChildren(
                element, style, variables, sheets, viewportWidth, viewportHeight, output);
        if (!generated.isEmpty()) {
            List<UiElement> children = new ArrayList<>(
                    element.childElements().size() + generated.size());
            // A box from ::before goes ahead of the real children and ::after boxes go after them;
            // e.g. host children [a, b] with both kinds give [before, a, b, after].
            if (output.generatedKinds.get(generated.get(0)) == CssPseudoElement.BEFORE) {
                children.add(generated.get(0));
            }
            children.addAll(element.childElements());
            for (UiElement pseudo : generated) {
                if (output.generatedKinds.get(pseudo) == CssPseudoElement.AFTER) {
                    children.add(pseudo);
                }
            }
            // Only hosts with generated boxes get a layoutChildren entry.
            output.layoutChildren.put(element, List.copyOf(children));
        }

        // Children receive this element's style and variables, so inheritance flows strictly from
        // parent to child.
        for (UiElement child : element.childElements()) {
            resolveElement(child, style, variables, sheets, viewportWidth, viewportHeight, output);
        }
    }

    private List<UiElement> generatedChildren(
            UiElement host,
            ComputedStyle hostStyle,
            Map<String, String> variables,
            List<StyleSheet> sheets,
            double viewportWidth,
            double viewportHeight,
            Resolution output) {
        List<UiElement> generated = new ArrayList<>(2);
        // Tries ::before first, then ::after, so the returned list keeps that order, as
        // resolveElement expects.
        for (CssPseudoElement kind : List.of(CssPseudoElement.BEFORE, CssPseudoElement.AFTER)) {
            if (output.generatedCount >= MAX_GENERATED_PSEUDO_ELEMENTS) {
                break;
            }
            GeneratedStyle generatedStyle = resolveGeneratedStyle(
                    host, hostStyle, variables, sheets, viewportWidth, viewportHeight, kind);
            if (generatedStyle == null) {
                continue;
            }
            IdentityHashMap<UiElement, UiElement> cache =
                    kind == CssPseudoElement.BEFORE ? beforeNodes : afterNodes;
            // The cached node per host is reused, so its previous style can match and the node
            // identity stays stable between calls.
            UiElement pseudo = cache.computeIfAbsent(
                    host, ignored -> generatedElement(host, kind));
            replaceGeneratedText(pseudo, generatedStyle.content());
            ComputedStyle previous = previousStyles.get(pseudo);
            ComputedStyle style = previous != null && previous.values().equals(generatedStyle.values())
                    ? previous : new ComputedStyle(generatedStyle.values());
            output.styles.put(pseudo, style);
            output.generatedHosts.put(pseudo, host);
            output.generatedKinds.put(pseudo, kind);
            // The count lives in Resolution, so the cap applies to the whole resolve call, not to
            // a single host.
            output.generatedCount++;
            generated.add(pseudo);
        }
        return List.copyOf(generated);
    }

    private GeneratedStyle resolveGeneratedStyle(
            UiElement host,
            ComputedStyle hostStyle,
            Map<String, String> variables,
            List<StyleSheet> sheets,
            double viewportWidth,
            double viewportHeight,
            CssPseudoElement kind) {
        // Same cascade as for elements, but generated boxes default to inline with pointer-events
        // none, always inherit from the host's style, and take no inline style.
        Map<String, Winner> winners = new HashMap<>();
        INITIAL.forEach((property, value) -> winners.put(property, new Winner(value, -1, -1)));
        winners.put("display", new Winner("inline", -1, -1));
        winners.put("pointer-events", new Winner("none", -1, -1));
        for (String property : INHERITED) {
            String value = hostStyle.value(property);
            if (!value.isBlank()) {
                winners.put(property, new Winner(value, 0, -1));
            }
        }
        Map<String, Winner> variableWinners = new HashMap<>();
        int globalOrder = 0;
        boolean matched = false;
        for (StyleSheet sheet : sheets) {
            for (StyleRule rule : sheet.rules()) {
                globalOrder++;
                if (rule.pseudoElement() != kind
                        || !rule.media().matches(viewportWidth, viewportHeight)
                        || !rule.selector().matches(host)) {
                    continue;
                }
                matched = true;
                // One extra specificity point: with selector specificity 0 the rule cascades at 1,
                // beating an inherited value at 0.
                int specificity = rule.selector().specificity() + 1;
                for (Map.Entry<String, String> declaration
                        : rule.declarations().entrySet()) {
                    cascade(winners, variableWinners, declaration.getKey(),
                            declaration.getValue(), specificity, globalOrder);
                }
            }
        }
        // No matching rule means no box for this kind.
        if (!matched) {
            return null;
        }
        // Host variables plus those declared in the pseudo-element rules, which win over the
        // host's.
        Map<String, String> generatedVariables = new LinkedHashMap<>(variables);
        variableWinners.forEach((property, winner) ->
                generatedVariables.put(property, winner.value()));
        Map<String, String> computed = new LinkedHashMap<>();
        winners.forEach((property, winner) -> computed.put(property,
                resolveVariables(winner.value(), generatedVariables, 0)));
        generatedVariables.forEach(computed::put);
        // Missing content counts as normal; a value that fails to parse, or that parses to empty,
        // drops the box instead of failing the whole resolve.
        Optional<CssGeneratedContent> authored;
        try {
            authored = CssGeneratedContent.parse(computed.getOrDefault("content", "normal"));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
        if (authored.isEmpty()) {
            return null;
        }
        return new GeneratedStyle(Map.copyOf(computed), authored.get().resolve(host));
    }

    /**
     * Builds the synthetic element for a generated box, marked with its kind in lower case (before
     * or after), hidden from accessibility, and tagged with the host's source line.
     */
    private static UiElement generatedElement(UiElement host, CssPseudoElement kind) {
        return new UiElement(
                "renrenix-pseudo",
                Map.of("data-renrenix-pseudo", kind.name().toLowerCase(Locale.ROOT),
                        "aria-hidden", "true"),
                host.sourceLine());
    }

    /**
     * When the node already holds exactly one text node, its text is updated in place, and only if
     * it differs; otherwise the children are replaced with the new text.
     */
    private static void replaceGeneratedText(UiElement pseudo, String content) {
        if (pseudo.children().size() == 1) {
            UiNode child = pseudo.children().get(0);
            if (child instanceof UiTextNode text) {
                if (!text.text().equals(content)) {
                    text.setText(content);
                }
                return;
            }
        }
        pseudo.replaceText(content);
    }

    /**
     * Tags that never render, plus elements with the hidden attribute, get display none at default
     * priority.
     */
    private static void applyUserAgentDefaults(UiElement element, Map<String, Winner> winners) {
        String tag = element.tagName();
        if ("head".equals(tag) || "link".equals(tag) || "style".equals(tag)
                || "script".equals(tag) || "template".equals(tag)
                || element.hasAttribute("hidden")) {
            winners.put("display", new Winner("none", -1, -1));
        }
    }

    /**
     * Paint defaults for SVG content, at default priority so inherited values and rules override
     * them; only SVG root tags get display inline.
     */
    private static void applySvgDefaults(UiElement element, Map<String, Winner> winners) {
        if (!isSvgElement(element)) {
            return;
        }
        if (SvgElements.isRoot(element.tagName())) {
            winners.put("display", new Winner("inline", -1, -1));
        }
        winners.put("fill", new Winner("black", -1, -1));
        winners.put("fill-opacity", new Winner("1", -1, -1));
        winners.put("stroke", new Winner("none", -1, -1));
        winners.put("stroke-width", new Winner("1", -1, -1));
        winners.put("stroke-opacity", new Winner("1", -1, -1));
        winners.put("stroke-linecap", new Winner("butt", -1, -1));
        winners.put("stroke-linejoin", new Winner("miter", -1, -1));
    }

    /**
     * Listed attributes on SVG elements act as styles between inherited values and stylesheet
     * rules.
     */
    private static void applySvgPresentationAttributes(
            UiElement element, Map<String, Winner> winners) {
        if (!isSvgElement(element)) {
            return;
        }
        for (String property : List.of("color", "fill", "fill-opacity", "stroke",
                "stroke-width", "stroke-opacity", "stroke-linecap", "stroke-linejoin",
                "opacity", "display", "visibility")) {
            if (element.hasAttribute(property)) {
                putWinner(winners, property, element.attribute(property), 0, 0);
            }
        }
    }

    /**
     * An element counts as SVG only if its tag is allowed and it, or an ancestor, is an SVG root.
     */
    private static boolean isSvgElement(UiElement element) {
        if (!SvgElements.isAllowed(element.tagName())) {
            return false;
        }
        for (UiElement current = element; current != null; current = current.parent()) {
            if (SvgElements.isRoot(current.tagName())) {
                return true;
            }
        }
        return false;
    }

    private static void cascade(Map<String, Winner> winners, Map<String, Winner> variableWinners,
                                String rawProperty, String value, int specificity, int order) {
        // Property names are trimmed and lower-cased, so Color and color compete as one property.
        String property = rawProperty.trim().toLowerCase(Locale.ROOT);
        if (property.startsWith("--")) {
            putWinner(variableWinners, property, value, specificity, order);
        } else {
            putWinner(winners, property, value, specificity, order);
        }
    }

    /**
     * A higher specificity wins; on equal specificity the later or equal order replaces the
     * current winner; e.g. a current (0, -1) is replaced by (0, 3).
     */
    private static void putWinner(Map<String, Winner> winners, String property, String value,
                                  int specificity, int order) {
        Winner current = winners.get(property);
        if (current == null
                || specificity > current.specificity()
                || specificity == current.specificity() && order >= current.order()) {
            winners.put(property, new Winner(value, specificity, order));
        }
    }

    /**
     * Replaces each var(name, fallback) with the variable's value, else the fallback, else an
     * empty string; e.g. 1px solid var(--c, red) with --c unset gives 1px solid red.
     */
    static String resolveVariables(String rawValue, Map<String, String> variables, int depth) {
        String value = rawValue == null ? "" : rawValue.trim();
        // The depth limit ends self-references: --a set to var(--a) recurses until depth 13
        // returns the literal var(--a) text.
        if (depth > 12 || !value.contains("var(")) {
            return value;
        }
        StringBuilder resolved = new StringBuilder();
        int cursor = 0;
        while (cursor < value.length()) {
            int opening = value.indexOf("var(", cursor);
            if (opening < 0) {
                resolved.append(value.substring(cursor));
                break;
            }
            resolved.append(value, cursor, opening);
            // opening + 3 points at the var( parenthesis; without a match the rest of the value is
            // copied as-is.
            int close = CssParser.matchingParenthesis(value, opening + 3);
            if (close < 0) {
                resolved.append(value.substring(opening));
                break;
            }
            String arguments = value.substring(opening + 4, close);
            List<String> parts = CssParser.splitTopLevel(arguments, ',');
            // Lower-cased like the declared names, so var(--Accent) finds --Accent.
            String variable = parts.isEmpty() ? "" : parts.get(0).trim().toLowerCase(Locale.ROOT);
            String replacement = variables.get(variable);
            if (replacement == null && parts.size() > 1) {
                // A fallback may contain commas, so all parts after the name are rejoined.
                replacement = String.join(",", parts.subList(1, parts.size())).trim();
            }
            // Substituted text is resolved again, so variables that reference other variables or
            // have var() fallbacks expand fully.
            resolved.append(resolveVariables(replacement == null ? "" : replacement, variables,
                    depth + 1));
            cursor = close + 1;
        }
        return resolved.toString().trim();
    }

    /**
     * A candidate value with its priority; -1 marks defaults and inherited values that carry no
     * rule order.
     */
    private record Winner(String value, int specificity, int order) {
    }

    private record GeneratedStyle(Map<String, String> values, String content) {
    }

    /**
     * Per-call output; all maps are identity-keyed, so elements are told apart by instance, not by
     * equality.
     */
    private static final class Resolution {
        private final IdentityHashMap<UiElement, ComputedStyle> styles = new IdentityHashMap<>();
        private final IdentityHashMap<UiElement, List<UiElement>> layoutChildren =
                new IdentityHashMap<>();
        private final IdentityHashMap<UiElement, UiElement> generatedHosts =
                new IdentityHashMap<>();
        private final IdentityHashMap<UiElement, CssPseudoElement> generatedKinds =
                new IdentityHashMap<>();
        private int generatedCount;
    }
}
