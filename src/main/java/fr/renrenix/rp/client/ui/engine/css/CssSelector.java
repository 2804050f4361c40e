/*
 * Parses a selector string into a chain of compound selectors joined by descendant or child
 * combinators, then tests UI elements against that chain from the rightmost compound back toward
 * the root. Parsing scans with small quote- and escape-aware counters and hands each compound to
 * Compound.parse, which reads tag, id, classes, attribute conditions and pseudo-classes. For
 * :is(), :where() and :not() arguments it recurses through CssSelector.parse, carrying a function
 * depth capped at 64. Malformed input yields an instance whose valid flag is false and which
 * matches nothing. Specificity is summed per compound at construction and stored with the
 * unmodifiable lists.
 */
package fr.renrenix.rp.client.ui.engine.css;

import fr.renrenix.rp.client.ui.engine.dom.UiElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and matches a CSS selector subset.
 * <p>The selector supports descendant and child combinators, the attribute
 * forms {@code [attr]}, {@code =}, {@code ~=}, {@code |=}, {@code ^=},
 * {@code $=}, {@code *=}, a fixed set of simple pseudo-classes, the
 * structural pseudo-functions {@code :nth-child()} and {@code :nth-of-type()}
 * and the selector-list forms {@code :is()}, {@code :where()} and
 * {@code :not()}.</p>
 */
public final class CssSelector {
    /**
     * Cap on parenthesis nesting, shared by the pre-scan in exceedsMaximumFunctionDepth and the
     * recursive parse; going past it makes the selector invalid instead of recursing further.
     */
    private static final int MAX_FUNCTION_DEPTH = 64;

    private final String source;
    /**
     * Compounds are kept in source order, left to right; combinators.get(i) joins compounds i and
     * i+1, so a valid selector holds exactly one fewer combinator than compounds.
     */
    private final List<Compound> compounds;
    private final List<Combinator> combinators;
    private final int specificity;
    private final boolean valid;

    private CssSelector(String source, List<Compound> compounds,
                        List<Combinator> combinators, boolean valid) {
        this.source = source;
        this.compounds = List.copyOf(compounds);
        this.combinators = List.copyOf(combinators);
        // Validity is rechecked here, so an empty compound list, as from invalid(), or a
        // mismatched combinator count can never produce a selector that matches, whatever the
        // parser reported.
        this.valid = valid && !compounds.isEmpty()
                && combinators.size() == compounds.size() - 1;
        // Summed even when the selector is invalid; for example 'div.a > #b' gives (1 + 10) + 100
        // = 111.
        this.specificity = compounds.stream().mapToInt(Compound::specificity).sum();
    }

    /**
     * Parses a complete selector, including descendant and child combinators.
     */
    public static CssSelector parse(String raw) {
        // Null becomes an empty string, which the private overload then rejects as blank.
        String source = Objects.requireNonNullElse(raw, "").trim();
        // The pre-scan runs only at this public entry; nested arguments from selectorList go
        // straight to the private overload with their own depth count.
        if (exceedsMaximumFunctionDepth(source)) {
            return invalid(source);
        }
        return parse(source, 0);
    }
    /**
     * Walks the string compound by compound, recording between each pair the combinator seen: a
     * '>' gives CHILD, bare whitespace gives DESCENDANT. Parsing stops at the first structural
     * error but keeps the compounds read so far, and the false valid flag makes them inert.
     * functionDepth counts the enclosing :is/:where/:not levels.
     */
    private static CssSelector parse(String raw, int functionDepth) {
        String source = Objects.requireNonNullElse(raw, "").trim();
        // The depth guard is repeated here because selectorList also enters this overload for
        // nested arguments.
        if (source.isBlank() || functionDepth > MAX_FUNCTION_DEPTH) {
            return invalid(source);
        }

        List<Compound> compounds = new ArrayList<>();
        List<Combinator> combinators = new ArrayList<>();
        boolean valid = true;
        int cursor = skipWhitespace(source, 0);
        Combinator pending = null;
        while (cursor < source.length()) {
            // A leading '>' has no left-hand compound, so '> a' is rejected.
            if (source.charAt(cursor) == '>') {
                valid = false;
                break;
            }
            int end = compoundEnd(source, cursor);
            if (end <= cursor) {
                valid = false;
                break;
            }
            // valid is accumulated with &= so one bad compound spoils the whole selector while
            // later compounds are still collected.
            Compound compound = Compound.parse(source.substring(cursor, end), functionDepth);
            valid &= compound.valid();
            if (!compounds.isEmpty()) {
                // A combinator is added only from the second compound on, which keeps the list one
                // shorter than compounds.
                combinators.add(pending == null ? Combinator.DESCENDANT : pending);
            }
            compounds.add(compound);
            pending = null;

            // Whether whitespace follows the compound is noted before it is skipped, because after
            // skipping only the next character shows whether a '>' turns the gap into a child
            // combinator.
            boolean separatedByWhitespace = end < source.length()
                    && Character.isWhitespace(source.charAt(end));
            cursor = skipWhitespace(source, end);
            if (cursor >= source.length()) {
                break;
            }
            if (source.charAt(cursor) == '>') {
                pending = Combinator.CHILD;
                cursor = skipWhitespace(source, cursor + 1);
                // A '>' must be followed by a compound: 'a >' and 'a > > b' both end parsing as
                // invalid.
                if (cursor >= source.length() || source.charAt(cursor) == '>') {
                    valid = false;
                    break;
                }
            } else if (separatedByWhitespace) {
                pending = Combinator.DESCENDANT;
            } else {
                valid = false;
                break;
            }
        }
        // Invalid results still carry the compounds parsed so far; matches() ignores them through
        // the valid flag.
        return new CssSelector(source, compounds, combinators, valid);
    }

    /**
     * The empty compound list forces valid to false in the constructor and leaves specificity at
     * 0.
     */
    private static CssSelector invalid(String source) {
        return new CssSelector(source, List.of(), List.of(), false);
    }

    /**
     * Rejects selectors whose parenthesis nesting exceeds the maximum function
     * depth before recursive pseudo parsing, so deeply nested input cannot
     * exhaust the thread stack.
     */
    private static boolean exceedsMaximumFunctionDepth(String source) {
        // Counts open parentheses outside quotes; a backslash skips the next character so an
        // escaped '(' does not count, and stray ')' never drive the depth below zero. For example
        // 'a:not(:not(b))' peaks at depth 2.
        int depth = 0;
        char quote = 0;
        boolean escaped = false;
        for (int index = 0; index < source.length(); index++) {
            char character = source.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (character == '\\') {
                escaped = true;
                continue;
            }
            if (quote != 0) {
                if (character == quote) {
                    quote = 0;
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
            } else if (character == '(' && ++depth > MAX_FUNCTION_DEPTH) {
                return true;
            } else if (character == ')' && depth > 0) {
                depth--;
            }
        }
        return false;
    }

    /**
     * Tests whether the selector applies to {@code element}.
     */
    public boolean matches(UiElement element) {
        // Matching starts at the rightmost compound, which must describe the element itself;
        // earlier compounds are checked against its ancestors.
        return valid && matches(element, compounds.size() - 1);
    }

    /**
     * Recursive right-to-left check: the compound at index must match element, then the combinator
     * to its left decides whether the next compound must match the direct parent (CHILD) or any
     * ancestor (DESCENDANT). Descendant steps backtrack over every ancestor, so deep trees with
     * several descendant combinators can revisit many paths.
     */
    private boolean matches(UiElement element, int index) {
        // A null element here means a CHILD or ancestor step ran past the root.
        if (element == null || index < 0 || !compounds.get(index).matches(element)) {
            return false;
        }
        // Index 0 is the leftmost compound; once it matches no ancestor constraints remain.
        if (index == 0) {
            return true;
        }
        Combinator combinator = combinators.get(index - 1);
        if (combinator == Combinator.CHILD) {
            // If element is the root, its null parent fails at the null check of the next call.
            return matches(element.parent(), index - 1);
        }
        // Ancestors are tried from nearest upward and the first that lets the remaining prefix
        // match wins; for 'x y', an element y whose grandparent is x matches after its parent
        // fails.
        for (UiElement ancestor = element.parent(); ancestor != null; ancestor = ancestor.parent()) {
            if (matches(ancestor, index - 1)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the simplified CSS specificity: 100 per id, 10 per class,
     * attribute or pseudo-class and 1 per type.
     */
    public int specificity() {
        return specificity;
    }

    public boolean valid() {
        return valid;
    }

    public String source() {
        return source;
    }

    // Finds the end of the compound starting at start, ignoring separators
    // inside brackets, parentheses, quotes and escapes.
    private static int compoundEnd(String source, int start) {
        // Closers are not checked for balance here; a stray ']' or ')' leaves a nonzero count, so
        // later separators are not treated as ends and the rest of the string forms one compound
        // that Compound.parse then judges.
        int brackets = 0;
        int parentheses = 0;
        char quote = 0;
        boolean escaped = false;
        for (int index = start; index < source.length(); index++) {
            char character = source.charAt(index);
            if (escaped) {
                escaped = false;
                continue;
            }
            if (character == '\\') {
                escaped = true;
                continue;
            }
            if (quote != 0) {
                if (character == quote) {
                    quote = 0;
                }
                continue;
            }
            // Quote tracking keeps values such as [title='a b'] inside one compound despite the
            // space.
            if (character == '\'' || character == '"') {
                quote = character;
            } else if (character == '[') {
                brackets++;
            } else if (character == ']') {
                brackets--;
            } else if (character == '(') {
                parentheses++;
            } else if (character == ')') {
                parentheses--;
            } else if (brackets == 0 && parentheses == 0
                    && (character == '>' || Character.isWhitespace(character))) {
                // Only whitespace and '>' end a compound at nesting zero, so 'div.a:hover' is one
                // compound; the separator's own index is returned, e.g. 1 for 'a > b' from 0, so
                // the caller's substring excludes it.
                return index;
            }
        }
        // No separator means the compound runs to the end of the string.
        return source.length();
    }

    /**
     * Returns the first non-whitespace index at or after cursor, or source.length() if none.
     */
    private static int skipWhitespace(String source, int cursor) {
        while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
            cursor++;
        }
        return cursor;
    }

    /**
     * Relation between a compound and the one to its left: DESCENDANT allows any ancestor, CHILD
     * only the direct parent.
     */
    private enum Combinator {
        DESCENDANT,
        CHILD
    }

    /**
     * One simple-selector sequence with no combinators: tag defaults to '*', id is empty when
     * absent, and names are lowercased at parse time. valid records any syntax error inside the
     * compound, and an invalid compound matches nothing.
     */
    private record Compound(
            String tag,
            String id,
            List<String> classes,
            List<AttributeCondition> attributes,
            List<PseudoCondition> pseudoClasses,
            boolean valid) {
        /**
         * Pseudo-classes accepted without parentheses; any other bare name invalidates the
         * compound, and SimplePseudo.matches has a case for each of these.
         */
        private static final List<String> SUPPORTED_SIMPLE_PSEUDO = List.of(
                "root", "hover", "active", "focus", "focus-visible", "disabled", "invalid",
                "first-child", "last-child", "first-of-type", "last-of-type");

        /**
         * List.copyOf makes the record's lists unmodifiable.
         */
        private Compound {
            classes = List.copyOf(classes);
            attributes = List.copyOf(attributes);
            pseudoClasses = List.copyOf(pseudoClasses);
        }

        /**
         * Reads an optional leading type name, then a run of prefixed parts: '#' id, '.' class,
         * ':' pseudo with optional parenthesised argument, and '[...]' attribute. A repeated '#'
         * overwrites the earlier id, so '#a#b' keeps only b.
         */
        static Compound parse(String raw, int functionDepth) {
            String value = raw.trim();
            String tag = "*";
            String id = "";
            List<String> classes = new ArrayList<>();
            List<AttributeCondition> attributes = new ArrayList<>();
            List<PseudoCondition> pseudo = new ArrayList<>();
            boolean valid = !value.isBlank();
            int cursor = 0;

            // Anything not starting with a prefix character is read as the type name, including
            // '*'.
            if (cursor < value.length() && value.charAt(cursor) != '.'
                    && value.charAt(cursor) != '#' && value.charAt(cursor) != ':'
                    && value.charAt(cursor) != '[') {
                int start = cursor;
                while (cursor < value.length() && isName(value.charAt(cursor))) {
                    cursor++;
                }
                tag = value.substring(start, cursor).toLowerCase(Locale.ROOT);
                // isName also accepts '*', so names mixing '*' with letters are read and then
                // rejected here; an empty tag, as when the compound starts with an unknown
                // character, also fails the pattern.
                valid &= "*".equals(tag) || tag.matches("[a-z][a-z0-9_-]*");
            }

            while (cursor < value.length()) {
                // The prefix is consumed first, so cursor points just past it when the name is
                // read.
                char prefix = value.charAt(cursor++);
                if (prefix == '[') {
                    // matchingBracket is given the '[' index and returns the first unquoted,
                    // unescaped ']' after it, or -1.
                    int close = matchingBracket(value, cursor - 1);
                    if (close < 0) {
                        valid = false;
                        break;
                    }
                    // The text between the brackets goes to AttributeParser; null means malformed,
                    // which invalidates the compound while parsing continues past the ']'.
                    AttributeCondition condition = AttributeCondition.parse(value.substring(cursor, close));
                    if (condition == null) {
                        valid = false;
                    } else {
                        attributes.add(condition);
                    }
                    cursor = close + 1;
                    continue;
                }

                int start = cursor;
                while (cursor < value.length() && isName(value.charAt(cursor))) {
                    cursor++;
                }
                String name = value.substring(start, cursor).toLowerCase(Locale.ROOT);
                // A prefix with no name after it, as in 'a.' or 'a#', stops parsing.
                if (name.isBlank()) {
                    valid = false;
                    break;
                }
                switch (prefix) {
                    case '#' -> id = name;
                    case '.' -> classes.add(name);
                    case ':' -> {
                        // A ':' name followed directly by '(' is a functional pseudo; the argument
                        // is the text between the matching parentheses and may itself contain
                        // nested functions.
                        if (cursor < value.length() && value.charAt(cursor) == '(') {
                            int close = matchingParenthesis(value, cursor);
                            if (close < 0) {
                                valid = false;
                                // Moving cursor to the end stops the outer while loop, since this
                                // break only leaves the switch.
                                cursor = value.length();
                                break;
                            }
                            String argument = value.substring(cursor + 1, close);
                            PseudoCondition condition = functionalPseudo(name, argument, functionDepth);
                            if (condition == null) {
                                valid = false;
                            } else {
                                pseudo.add(condition);
                            }
                            cursor = close + 1;
                        } else if (SUPPORTED_SIMPLE_PSEUDO.contains(name)) {
                            pseudo.add(new SimplePseudo(name));
                        } else {
                            valid = false;
                        }
                    }
                    // Any other prefix character, such as '+' or '~', invalidates the compound.
                    default -> valid = false;
                }
            }
            return new Compound(tag, id, classes, attributes, pseudo, valid);
        }

        /**
         * Returns false at the first failed condition; the tag is compared with element.tagName()
         * as given.
         */
        boolean matches(UiElement element) {
            if (!valid || !("*".equals(tag) || tag.equals(element.tagName()))) {
                return false;
            }
            // The element id is lowercased before comparing because the selector id was lowercased
            // at parse time.
            if (!id.isBlank() && !id.equals(element.id().toLowerCase(Locale.ROOT))) {
                return false;
            }
            for (String className : classes) {
                if (!element.hasClass(className)) {
                    return false;
                }
            }
            for (AttributeCondition attribute : attributes) {
                if (!attribute.matches(element)) {
                    return false;
                }
            }
            for (PseudoCondition pseudo : pseudoClasses) {
                if (!pseudo.matches(element)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Simplified sum: 100 for an id, 10 per class and attribute, each pseudo's own value, and
         * 1 for a named tag. Example: 'li.a[x]:hover' gives 1 + 20 + 10 = 31.
         */
        int specificity() {
            int tagSpecificity = "*".equals(tag) ? 0 : 1;
            int pseudoSpecificity = pseudoClasses.stream().mapToInt(PseudoCondition::specificity).sum();
            return (id.isBlank() ? 0 : 100) + (classes.size() + attributes.size()) * 10
                    + pseudoSpecificity + tagSpecificity;
        }

        /**
         * Builds the condition for name(argument); returns null for an unknown function or a bad
         * argument, which the caller turns into an invalid compound.
         */
        private static PseudoCondition functionalPseudo(String name, String argument, int functionDepth) {
            if ("nth-child".equals(name) || "nth-of-type".equals(name)) {
                NthExpression expression = NthExpression.parse(argument);
                // nth-child and nth-of-type share NthPseudo, differing only in whether siblings
                // with other tags are counted.
                return expression == null ? null
                        : new NthPseudo("nth-of-type".equals(name), expression);
            }
            if ("not".equals(name) || "is".equals(name) || "where".equals(name)) {
                SelectorListMode mode = switch (name) {
                    case "not" -> SelectorListMode.NOT;
                    case "is" -> SelectorListMode.IS;
                    default -> SelectorListMode.WHERE;
                };
                // Depth goes up by one per nesting level, and forgiving mode is on for :is() and
                // :where() only.
                SelectorArguments arguments = selectorList(argument, functionDepth + 1, mode != SelectorListMode.NOT);
                // :is() and :where() use forgiving parsing and drop selectors
                // that cannot be parsed instead of invalidating the entire rule.
                if (!arguments.valid() || (mode == SelectorListMode.NOT
                        && arguments.selectors().isEmpty())) {
                    // A :not() whose list is empty is rejected, while an empty :is() or :where()
                    // is kept and matches nothing.
                    return null;
                }
                List<CssSelector> selectors = arguments.selectors();
                // :where() always contributes 0; :is() and :not() take their most specific
                // argument, so :is(.a, #b) counts 100, and an empty list counts 0.
                int specificity = mode == SelectorListMode.WHERE ? 0
                        : selectors.stream().mapToInt(CssSelector::specificity).max().orElse(0);
                return new SelectorListPseudo(mode, selectors, specificity);
            }
            return null;
        }

        /**
         * Splits argument on top-level commas and parses each piece as a full selector at the
         * given depth. Strict mode fails the whole list on any blank or invalid piece; forgiving
         * mode skips them, so ':is(, .a)' keeps only '.a'.
         */
        private static SelectorArguments selectorList(String argument, int functionDepth, boolean forgiving) {
            // Each nested level passes functionDepth + 1, so recursion stops past 64 levels even
            // without the public pre-scan.
            if (functionDepth > MAX_FUNCTION_DEPTH) {
                return SelectorArguments.invalid();
            }
            SelectorParts parts = splitSelectorList(argument);
            if (!parts.valid()) {
                return SelectorArguments.invalid();
            }
            List<CssSelector> selectors = new ArrayList<>(parts.values().size());
            for (String part : parts.values()) {
                if (part.isBlank()) {
                    if (forgiving) {
                        continue;
                    }
                    return SelectorArguments.invalid();
                }
                // Calls the private overload, so the pre-scan is skipped and the depth continues
                // from the caller's count.
                CssSelector selector = CssSelector.parse(part, functionDepth);
                if (!selector.valid()) {
                    if (forgiving) {
                        continue;
                    }
                    return SelectorArguments.invalid();
                }
                selectors.add(selector);
            }
            return new SelectorArguments(selectors, true);
        }

        /**
         * Comma splitter that ignores commas inside brackets, parentheses and quotes; unlike
         * compoundEnd it rejects unbalanced closers, unclosed quotes and a trailing backslash. An
         * empty source gives one empty part.
         */
        private static SelectorParts splitSelectorList(String source) {
            List<String> parts = new ArrayList<>();
            int brackets = 0;
            int parentheses = 0;
            int start = 0;
            char quote = 0;
            boolean escaped = false;
            for (int index = 0; index < source.length(); index++) {
                char character = source.charAt(index);
                if (escaped) {
                    escaped = false;
                    continue;
                }
                if (character == '\\') {
                    escaped = true;
                    continue;
                }
                if (quote != 0) {
                    if (character == quote) {
                        quote = 0;
                    }
                    continue;
                }
                if (character == '\'' || character == '"') {
                    quote = character;
                } else if (character == '[') {
                    brackets++;
                } else if (character == ']') {
                    if (--brackets < 0) {
                        return SelectorParts.invalid();
                    }
                } else if (character == '(') {
                    parentheses++;
                } else if (character == ')') {
                    if (--parentheses < 0) {
                        return SelectorParts.invalid();
                    }
                } else if (character == ',' && brackets == 0 && parentheses == 0) {
                    // Parts are trimmed; consecutive commas yield blank parts that selectorList
                    // then skips or rejects.
                    parts.add(source.substring(start, index).trim());
                    start = index + 1;
                }
            }
            if (escaped || quote != 0 || brackets != 0 || parentheses != 0) {
                return SelectorParts.invalid();
            }
            // The text after the last comma is always added, so n top-level commas give n + 1
            // parts.
            parts.add(source.substring(start).trim());
            return new SelectorParts(parts, true);
        }

        /**
         * No nesting is counted: the first unquoted, unescaped ']' after opening closes the
         * attribute.
         */
        private static int matchingBracket(String source, int opening) {
            char quote = 0;
            boolean escaped = false;
            for (int index = opening + 1; index < source.length(); index++) {
                char character = source.charAt(index);
                if (escaped) {
                    escaped = false;
                    continue;
                }
                if (character == '\\') {
                    escaped = true;
                    continue;
                }
                if (quote != 0) {
                    if (character == quote) {
                        quote = 0;
                    }
                    continue;
                }
                if (character == '\'' || character == '"') {
                    quote = character;
                } else if (character == ']') {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Starts at the opening '(' itself so it raises depth to 1, and returns the ')' that
         * brings depth back to 0, or -1 if the string ends first. In 'not(:is(a))' from index 3,
         * depth goes 1, 2, 1, 0 and index 10 is returned.
         */
        private static int matchingParenthesis(String source, int opening) {
            int depth = 0;
            char quote = 0;
            boolean escaped = false;
            for (int index = opening; index < source.length(); index++) {
                char character = source.charAt(index);
                if (escaped) {
                    escaped = false;
                    continue;
                }
                if (character == '\\') {
                    escaped = true;
                    continue;
                }
                if (quote != 0) {
                    if (character == quote) {
                        quote = 0;
                    }
                    continue;
                }
                if (character == '\'' || character == '"') {
                    quote = character;
                } else if (character == '(') {
                    depth++;
                } else if (character == ')' && --depth == 0) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Characters allowed in tag, id, class and pseudo names; '*' is included so a bare '*'
         * reads as the universal tag.
         */
        private static boolean isName(char value) {
            return Character.isLetterOrDigit(value) || value == '-' || value == '_' || value == '*';
        }

        /**
         * Result of selectorList: the accepted selectors plus whether the list as a whole was
         * accepted.
         */
        private record SelectorArguments(List<CssSelector> selectors, boolean valid) {
            private SelectorArguments {
                selectors = List.copyOf(selectors);
            }

            private static SelectorArguments invalid() {
                return new SelectorArguments(List.of(), false);
            }
        }

        /**
         * Result of splitSelectorList: trimmed comma-separated pieces plus whether quotes,
         * brackets and parentheses balanced.
         */
        private record SelectorParts(List<String> values, boolean valid) {
            private SelectorParts {
                values = List.copyOf(values);
            }

            private static SelectorParts invalid() {
                return new SelectorParts(List.of(), false);
            }
        }
    }

    /**
     * PRESENT is [attr]; the others stand for =, ~=, |=, ^=, $= and *= in that order.
     */
    private enum AttributeOperator {
        PRESENT, EQUALS, INCLUDES, DASH_MATCH, PREFIX, SUFFIX, SUBSTRING
    }

    /**
     * One bracketed test; the name is lowercased at parse time, while the value keeps its case and
     * is compared case-sensitively.
     */
    private record AttributeCondition(String name, AttributeOperator operator, String value) {
        private static AttributeCondition parse(String raw) {
            AttributeParser parser = new AttributeParser(raw);
            return parser.parse();
        }

        boolean matches(UiElement element) {
            if (!element.hasAttribute(name)) {
                return false;
            }
            if (operator == AttributeOperator.PRESENT) {
                return true;
            }
            // PRESENT already returned above; its case below only keeps the switch expression
            // exhaustive.
            String actual = element.attribute(name);
            return switch (operator) {
                case PRESENT -> true;
                case EQUALS -> actual.equals(value);
                case INCLUDES -> includesToken(actual, value);
                // Accepts the exact value or the value followed by '-', so [lang|=en] matches 'en'
                // and 'en-GB' but not 'english'.
                case DASH_MATCH -> actual.equals(value) || actual.startsWith(value + "-");
                // These three forms never match an empty value; the parser yields an empty value
                // only from quotes, as in [a^=''].
                case PREFIX -> !value.isEmpty() && actual.startsWith(value);
                case SUFFIX -> !value.isEmpty() && actual.endsWith(value);
                case SUBSTRING -> !value.isEmpty() && actual.contains(value);
            };
        }

        /**
         * Whitespace-separated token test for ~=: an expected value that is blank or contains
         * whitespace never matches. For actual ' x  y ' the trimmed split gives the tokens 'x' and
         * 'y'.
         */
        private static boolean includesToken(String actual, String expected) {
            if (expected.isBlank() || expected.chars().anyMatch(Character::isWhitespace)) {
                return false;
            }
            for (String token : actual.trim().split("\\s+")) {
                if (token.equals(expected)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Cursor-based reader for the text inside one pair of square brackets; each instance is used
     * once, advancing cursor from 0 and returning null on any syntax error.
     */
    private static final class AttributeParser {
        private final String source;

        private int cursor;

        private AttributeParser(String source) {
            this.source = source;
        }

        /**
         * Reads a name, an optional operator and a value, allowing whitespace around each;
         * anything left after the value rejects the whole condition, so [a=b c] gives null.
         */
        private AttributeCondition parse() {
            skipWhitespace();
            int nameStart = cursor;
            while (cursor < source.length() && isAttributeName(source.charAt(cursor))) {
                cursor++;
            }
            if (cursor == nameStart) {
                return null;
            }
            String name = source.substring(nameStart, cursor).toLowerCase(Locale.ROOT);
            skipWhitespace();
            // Only whitespace after the name means a bare presence test such as [disabled].
            if (cursor == source.length()) {
                return new AttributeCondition(name, AttributeOperator.PRESENT, "");
            }

            AttributeOperator operator = readOperator();
            if (operator == null) {
                return null;
            }
            skipWhitespace();
            // An operator with nothing after it, as in [a=], is rejected.
            if (cursor >= source.length()) {
                return null;
            }
            String value = readValue();
            if (value == null) {
                return null;
            }
            skipWhitespace();
            if (cursor != source.length()) {
                return null;
            }
            return new AttributeCondition(name, operator, value);
        }

        /**
         * Consumes one character for '=' or two for the two-character operators; the first read
         * needs no bounds check because parse calls this only when cursor is before the end.
         */
        private AttributeOperator readOperator() {
            char first = source.charAt(cursor++);
            if (first == '=') {
                return AttributeOperator.EQUALS;
            }
            // A lone '~', '|', '^', '$' or '*' without '=' returns null, and so does an unknown
            // first character such as '!', through the default branch.
            if (cursor >= source.length() || source.charAt(cursor++) != '=') {
                return null;
            }
            return switch (first) {
                case '~' -> AttributeOperator.INCLUDES;
                case '|' -> AttributeOperator.DASH_MATCH;
                case '^' -> AttributeOperator.PREFIX;
                case '$' -> AttributeOperator.SUFFIX;
                case '*' -> AttributeOperator.SUBSTRING;
                default -> null;
            };
        }

        /**
         * Quoted values go to readQuotedValue; unquoted ones stop at whitespace, treat a backslash
         * as escaping the next character, and reject quotes, '=', '[' and ']' as well as an empty
         * result.
         */
        private String readValue() {
            char first = source.charAt(cursor);
            if (first == '\'' || first == '"') {
                return readQuotedValue(first);
            }

            StringBuilder value = new StringBuilder();
            while (cursor < source.length()) {
                char character = source.charAt(cursor);
                if (Character.isWhitespace(character)) {
                    break;
                }
                if (character == '\'' || character == '"' || character == '='
                        || character == '[' || character == ']') {
                    return null;
                }
                if (character == '\\') {
                    if (++cursor >= source.length()) {
                        return null;
                    }
                    character = source.charAt(cursor);
                }
                value.append(character);
                cursor++;
            }
            return value.isEmpty() ? null : value.toString();
        }

        /**
         * Skips the opening quote and copies characters until the same quote, unescaping backslash
         * pairs; returns null if the string ends first. An empty quoted value is allowed.
         */
        private String readQuotedValue(char quote) {
            cursor++;
            StringBuilder value = new StringBuilder();
            while (cursor < source.length()) {
                char character = source.charAt(cursor++);
                if (character == quote) {
                    return value.toString();
                }
                if (character == '\\') {
                    if (cursor >= source.length()) {
                        return null;
                    }
                    character = source.charAt(cursor++);
                }
                value.append(character);
            }
            return null;
        }

        private void skipWhitespace() {
            while (cursor < source.length() && Character.isWhitespace(source.charAt(cursor))) {
                cursor++;
            }
        }

        /**
         * Attribute names also accept ':', which isName does not allow for tag, id and class
         * names.
         */
        private static boolean isAttributeName(char value) {
            return Character.isLetterOrDigit(value) || value == '-' || value == '_'
                    || value == ':';
        }
    }

    /**
     * Shared by the simple, nth and selector-list pseudo-classes; each reports its own specificity
     * because :where() contributes 0 and :is()/:not() follow their arguments.
     */
    private interface PseudoCondition {
        boolean matches(UiElement element);

        int specificity();
    }

    /**
     * Keyword pseudo-class; names are limited to SUPPORTED_SIMPLE_PSEUDO at parse time, and the
     * default branch matches nothing.
     */
    private record SimplePseudo(String name) implements PseudoCondition {
        @Override
        public boolean matches(UiElement element) {
            return switch (name) {
                // :root is any element without a parent, whatever its tag.
                case "root" -> element.parent() == null;
                case "hover" -> element.hovered();
                case "active" -> element.active();
                case "focus" -> element.focused();
                case "focus-visible" -> element.focusVisible();
                case "disabled" -> element.disabled();
                case "invalid" -> element.invalid();
                case "first-child" -> isEdgeChild(element, true, false);
                case "last-child" -> isEdgeChild(element, false, false);
                case "first-of-type" -> isEdgeChild(element, true, true);
                case "last-of-type" -> isEdgeChild(element, false, true);
                default -> false;
            };
        }

        @Override
        public int specificity() {
            return 10;
        }
    }

    private enum SelectorListMode {
        NOT, IS, WHERE
    }

    /**
     * Holds the parsed argument selectors; NOT inverts an any-match, while IS and WHERE use it
     * directly and differ only in the specificity computed at parse time.
     */
    private record SelectorListPseudo(SelectorListMode mode, List<CssSelector> selectors,
                                      int specificity) implements PseudoCondition {
        private SelectorListPseudo {
            selectors = List.copyOf(selectors);
        }

        @Override
        public boolean matches(UiElement element) {
            // Each argument is matched as a full selector ending at this element, so ':is(ul li)'
            // also checks the element's ancestors.
            boolean anyMatch = selectors.stream().anyMatch(selector -> selector.matches(element));
            return mode == SelectorListMode.NOT ? !anyMatch : anyMatch;
        }
    }

    /**
     * Finds the element's 1-based position among its parent's children, or among same-tag siblings
     * for nth-of-type, by walking the list until the identical instance appears, then tests that
     * position.
     */
    private record NthPseudo(boolean sameTypeOnly, NthExpression expression) implements PseudoCondition {
        @Override
        public boolean matches(UiElement element) {
            UiElement parent = element.parent();
            if (parent == null) {
                return false;
            }
            int position = 0;
            for (UiElement sibling : parent.childElements()) {
                // For nth-of-type, siblings with other tags are skipped without advancing
                // position.
                if (sameTypeOnly && !sibling.tagName().equals(element.tagName())) {
                    continue;
                }
                position++;
                // Identity, not equality, locates the element among its siblings.
                if (sibling == element) {
                    return expression.matches(position);
                }
            }
            return false;
        }

        @Override
        public int specificity() {
            return 10;
        }
    }

    /**
     * An+B formula with step as A and offset as B, held as long so large coefficients parse
     * without int overflow.
     */
    private record NthExpression(long step, long offset) {
        /**
         * Group 1 is the leading sign, group 2 the digits before n, groups 3 and 4 the sign and
         * digits of B, and group 5 a plain integer; whitespace is allowed only around the sign of
         * B.
         */
        private static final Pattern FORMULA = Pattern.compile(
                "^([+-]?)(?:(\\d*)n(?:\\s*([+-])\\s*(\\d+))?|(\\d+))$", Pattern.CASE_INSENSITIVE);

        private static NthExpression parse(String raw) {
            String value = Objects.requireNonNullElse(raw, "").trim();
            if (value.isEmpty()) {
                return null;
            }
            // odd is 2n+1 and even is 2n.
            if ("odd".equalsIgnoreCase(value)) {
                return new NthExpression(2, 1);
            }
            if ("even".equalsIgnoreCase(value)) {
                return new NthExpression(2, 0);
            }

            Matcher matcher = FORMULA.matcher(value);
            if (!matcher.matches()) {
                return null;
            }
            try {
                String sign = matcher.group(1);
                String integer = matcher.group(5);
                if (integer != null) {
                    // A plain integer such as '3' or '-1' gives step 0, so only that exact
                    // position matches.
                    return new NthExpression(0, Long.parseLong(sign + integer));
                }
                String coefficient = matcher.group(2);
                // An empty coefficient means a step of 1, negated for '-n'; '-n+3' gives step -1
                // and offset 3.
                long step = coefficient.isEmpty() ? 1 : Long.parseLong(coefficient);
                if ("-".equals(sign)) {
                    step = -step;
                }
                long offset = 0;
                if (matcher.group(3) != null) {
                    offset = Long.parseLong(matcher.group(3) + matcher.group(4));
                }
                return new NthExpression(step, offset);
            } catch (NumberFormatException exception) {
                return null;
            }
        }

        /**
         * A position matches when it equals step*k + offset for some k >= 0. For 2n+1 at position
         * 5 the difference is 4, 4 % 2 == 0 and 4 / 2 = 2, so it matches; for -n+3 at position 5
         * the difference is 2 and 2 / -1 = -2, so it fails.
         */
        boolean matches(int position) {
            long difference = (long) position - offset;
            if (step == 0) {
                // With step 0 only the exact offset matches.
                return difference == 0;
            }
            return difference % step == 0 && difference / step >= 0;
        }
    }

    /**
     * Shared by :first-child, :last-child and their -of-type forms: scans siblings from the chosen
     * end, and the first sibling counted, any or same tag only, decides the answer by identity.
     */
    private static boolean isEdgeChild(UiElement element, boolean first, boolean sameTypeOnly) {
        UiElement parent = element.parent();
        // An element without a parent is neither first nor last.
        if (parent == null) {
            return false;
        }
        List<UiElement> siblings = parent.childElements();
        if (first) {
            for (UiElement sibling : siblings) {
                if (sameTypeOnly && !sibling.tagName().equals(element.tagName())) {
                    continue;
                }
                return sibling == element;
            }
            return false;
        }
        // The backward scan mirrors the forward one for the last-child cases.
        for (int index = siblings.size() - 1; index >= 0; index--) {
            UiElement sibling = siblings.get(index);
            if (!sameTypeOnly || sibling.tagName().equals(element.tagName())) {
                return sibling == element;
            }
        }
        return false;
    }
}
