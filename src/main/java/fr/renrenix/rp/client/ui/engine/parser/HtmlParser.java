/*
 * Builds a UiDocument tree and a list of diagnostics from a markup string. It moves a cursor left
 * to right over the source and keeps a stack of open elements that sits on a synthetic html
 * holder. Each '<' is handled as a comment, a declaration, a closing tag or an opening tag.
 * Opening tags pass through parseTag, then the SVG policy, the blocked-tag filter and the depth
 * limit, and are then attached to the top of the stack. Text between tags goes through appendText.
 * Raw-text bodies are copied verbatim, and chooseRoot reshapes the final tree into an html root.
 */
package fr.renrenix.rp.client.ui.engine.parser;

import fr.renrenix.rp.client.ui.engine.dom.UiDiagnostic;
import fr.renrenix.rp.client.ui.engine.dom.UiDocument;
import fr.renrenix.rp.client.ui.engine.dom.UiElement;
import fr.renrenix.rp.client.ui.engine.dom.UiNode;
import fr.renrenix.rp.client.ui.engine.dom.UiTextNode;
import fr.renrenix.rp.client.ui.engine.svg.SvgElements;
import fr.renrenix.rp.client.ui.engine.svg.SvgSecurityPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resilient low-level parser for the supported HTML/SVG subset used by client UI.
 * It recovers from malformed markup via diagnostics instead of throwing during rendering.
 */
public final class HtmlParser {
    /**
     * Counted in chars. Anything longer than 1,048,576 chars is cut off and parsed anyway.
     */
    private static final int MAX_SOURCE_LENGTH = 1024 * 1024;
    /**
     * Counts the synthetic holder plus every element and text node appended. Once the count is
     * reached, the main loop stops and the rest of the source is ignored.
     */
    private static final int MAX_NODES = 10_000;
    /**
     * Compared against the stack size, which includes the synthetic holder, so real elements can
     * nest at most 127 levels deep.
     */
    private static final int MAX_DEPTH = 128;
    /**
     * These are never pushed, so markup written after them becomes their sibling, not their child.
     */
    private static final Set<String> VOID_TAGS = Set.of("input", "img", "link", "meta", "br", "hr");
    /**
     * The body of these tags becomes one text node with no entity decoding and no tag parsing.
     */
    private static final Set<String> RAW_TEXT_TAGS = Set.of("script", "style");
    /**
     * These are dropped along with everything up to their matching closer, except embed, where
     * only the tag itself is dropped.
     */
    private static final Set<String> BLOCKED_TAGS = Set.of("iframe", "object", "embed", "video", "audio", "canvas");

    /**
     * Malformed markup is recorded in the returned document's diagnostics and parsing carries on
     * where it can.
     */
    public UiDocument parse(String sourceText, String sourceName) {
        String source = sourceText == null ? "" : sourceText;
        // The name is only used to label diagnostics and the document.
        String name = sourceName == null || sourceName.isBlank() ? "<memory>" : sourceName;

        List<UiDiagnostic> diagnostics = new ArrayList<>();
        if (source.length() > MAX_SOURCE_LENGTH) {
            diagnostics.add(error(name, 1, "HTML exceeds the 1 MiB safety limit"));
            // The cut can split a tag, which then shows up as an unclosed-tag error.
            source = source.substring(0, MAX_SOURCE_LENGTH);
        }

        // Acts as a temporary parent for top-level nodes. closeElement never pops it, so
        // stack.peek() always has a target.
        UiElement synthetic = new UiElement("html", Map.of(), 1);
        Deque<UiElement> stack = new ArrayDeque<>();
        stack.push(synthetic);

        int cursor = 0;
        int nodes = 1;

        // Hitting the node cap ends the loop early; the error for that case is added after the
        // loop.
        while (cursor < source.length() && nodes < MAX_NODES) {
            int opening = source.indexOf('<', cursor);
            if (opening < 0) {
                // Handles trailing text after the last '<'.
                nodes += appendText(stack.peek(), source.substring(cursor), lineAt(source, cursor));
                break;
            }

            if (opening > cursor) {
                nodes += appendText(stack.peek(), source.substring(cursor, opening), lineAt(source, cursor));
            }

            if (source.startsWith("<!--", opening)) {
                // The search starts after "<!--", so "<!-->" does not close itself; in "<!-->x-->"
                // the comment ends at the second "-->".
                int end = source.indexOf("-->", opening + 4);
                cursor = end < 0 ? source.length() : end + 3;
                if (end < 0) {
                    diagnostics.add(warning(name, lineAt(source, opening), "Unclosed HTML comment"));
                }
                continue;
            }

            // Quoted '>' characters inside attribute values do not end the tag.
            int close = findTagEnd(source, opening + 1);
            if (close < 0) {
                diagnostics.add(error(name, lineAt(source, opening), "Unclosed HTML tag"));
                // Everything from this '<' onward is discarded, including any text.
                break;
            }

            String token = source.substring(opening + 1, close).trim();
            int line = lineAt(source, opening);
            cursor = close + 1;

            // Handles "<>", doctype declarations and processing instructions, which are dropped
            // without a diagnostic.
            if (token.isBlank() || token.startsWith("!") || token.startsWith("?")) {
                continue;
            }

            if (token.startsWith("/")) {
                closeElement(token.substring(1).trim(), stack, diagnostics, name, line);
                continue;
            }

            // "<br/>" gives the token "br/", which becomes "br" with selfClosing set.
            boolean selfClosing = token.endsWith("/");
            if (selfClosing) {
                token = token.substring(0, token.length() - 1).trim();
            }

            ParsedTag parsed = parseTag(token, diagnostics, name, line);
            // A tag with an invalid name is dropped, but the text and tags after it are still
            // parsed.
            if (parsed.name().isBlank()) {
                continue;
            }

            // An element counts as inside SVG when any open element is an SVG root. The policy is
            // told whether no such root is currently open.
            boolean insideSvg = stack.stream().anyMatch(openElement -> SvgElements.isRoot(openElement.tagName()));
            if (insideSvg || SvgElements.isRoot(parsed.name())) {
                Optional<String> rejection = SvgSecurityPolicy.rejection(parsed.name(), parsed.attributes(), !insideSvg);
                if (rejection.isPresent()) {
                    diagnostics.add(warning(name, line, rejection.get() + "; element ignored"));
                    if (!selfClosing) {
                        // A rejected element's whole subtree is skipped, so its children are never
                        // checked or built.
                        cursor = skipElement(source, parsed.name(), cursor);
                    }
                    continue;
                }
            }
            if (BLOCKED_TAGS.contains(parsed.name())) {
                diagnostics.add(warning(name, line, "Unsupported <" + parsed.name() + "> element ignored"));
                // For embed, only the tag is dropped; any content after it is still parsed into
                // the current parent.
                if (!selfClosing && !"embed".equals(parsed.name())) {
                    cursor = skipElement(source, parsed.name(), cursor);
                }
                continue;
            }

            // The over-deep tag is dropped but not skipped, so its content is attached to the
            // current top of the stack.
            if (stack.size() >= MAX_DEPTH) {
                diagnostics.add(error(name, line, "HTML nesting exceeds 128 levels"));
                continue;
            }

            UiElement element = new UiElement(parsed.name(), parsed.attributes(), line);
            stack.peek().appendChild(element);
            nodes++;

            // For raw-text tags, the cursor jumps over the body and the closer, and the element is
            // never pushed.
            if (!selfClosing && RAW_TEXT_TAGS.contains(parsed.name())) {
                int rawClose = findRawTextClose(source, parsed.name(), cursor);
                int rawEnd = rawClose < 0 ? source.length() : rawClose;
                // An empty body adds no text node, and the node cap is checked again here.
                if (rawEnd > cursor && nodes < MAX_NODES) {
                    element.appendChild(new fr.renrenix.rp.client.ui.engine.dom.UiTextNode(source.substring(cursor, rawEnd), lineAt(source, cursor)));
                    nodes++;
                }
                if (rawClose < 0) {
                    diagnostics.add(error(name, line, "Unclosed raw-text element <" + parsed.name() + ">"));
                    cursor = source.length();
                    continue;
                }
                // rawClose + 2 is just past "</", and findTagEnd finds that closer's '>'.
                int rawTagEnd = findTagEnd(source, rawClose + 2);
                cursor = rawTagEnd < 0 ? source.length() : rawTagEnd + 1;
                continue;
            }

            // Self-closing and void elements stay leaves.
            if (!selfClosing && !VOID_TAGS.contains(parsed.name())) {
                stack.push(element);
            }
        }

        if (nodes >= MAX_NODES) {
            // Reports the line of the last consumed character; the max keeps the index
            // non-negative when cursor is 0.
            diagnostics.add(error(name, lineAt(source, Math.max(0, cursor - 1)), "HTML exceeds the 10000 node safety limit"));
        }

        UiElement root = chooseRoot(synthetic);
        // Any stack entry besides the synthetic holder is an element still open at end of input.
        if (!stack.isEmpty() && stack.size() > 1) {
            diagnostics.add(warning(name, root.sourceLine(), "One or more HTML tags were not closed"));
        }
        return new UiDocument(root, name, diagnostics);
    }

    /**
     * If the holder has exactly one child element and it is named html, a copy of that element is
     * returned. Otherwise every child of the holder, text included, is copied under a new html >
     * body pair, so "<p>a</p>" becomes html > body > p.
     */
    private static UiElement chooseRoot(UiElement synthetic) {
        List<UiElement> roots = synthetic.childElements();
        if (roots.size() == 1 && "html".equals(roots.get(0).tagName())) {
            return roots.get(0).deepCopy();
        }

        UiElement html = new UiElement("html", Map.of(), 1);
        UiElement body = new UiElement("body", Map.of(), 1);
        html.appendChild(body);
        for (UiNode child : synthetic.children()) {
            body.appendChild(child.deepCopy());
        }
        return html;
    }

    /**
     * Pops elements down to the nearest open element with the same name and warns for each one
     * closed on the way. With span open inside div, "</div>" warns about span and then pops div.
     */
    private static void closeElement(
        String rawName,
        Deque<UiElement> stack,
        List<UiDiagnostic> diagnostics,
        String source,
        int line
    ) {
        // Only the first word counts, lowercased, so "</DIV x>" closes "div".
        String name = firstWord(rawName).toLowerCase(Locale.ROOT);
        if (name.isBlank()) {
            return;
        }
        if (stack.size() <= 1) {
            diagnostics.add(warning(source, line, "Unexpected closing tag </" + name + ">"));
            return;
        }

        // Checking first means a closer with no matching opener leaves the stack untouched instead
        // of emptying it.
        boolean found = stack.stream().anyMatch(openElement -> openElement.tagName().equals(name));
        if (!found) {
            diagnostics.add(warning(source, line, "Closing tag </" + name + "> has no opener"));
            return;
        }

        // The size guard keeps the synthetic holder on the stack.
        while (stack.size() > 1) {
            UiElement element = stack.pop();
            if (element.tagName().equals(name)) {
                return;
            }
            diagnostics.add(warning(source, line, "Implicitly closed <" + element.tagName() + "> before </" + name + ">"));
        }
    }

    /**
     * The name runs to the first whitespace and must match the pattern; otherwise a blank name is
     * returned with an error. Attributes are read in order into a LinkedHashMap, where a repeated
     * key overwrites the value but keeps its first position. For example, `a href='x' disabled`
     * gives {href=x, disabled=""}.
     */
    private static ParsedTag parseTag(String token, List<UiDiagnostic> diagnostics, String source, int line) {
        int cursor = 0;
        while (cursor < token.length() && !Character.isWhitespace(token.charAt(cursor))) {
            cursor++;
        }
        String name = token.substring(0, cursor).trim().toLowerCase(Locale.ROOT);
        if (!name.matches("[a-z][a-z0-9:_-]*")) {
            diagnostics.add(error(source, line, "Invalid HTML tag name: " + name));
            return new ParsedTag("", Map.of());
        }

        Map<String, String> attributes = new LinkedHashMap<>();
        while (cursor < token.length()) {
            while (cursor < token.length() && Character.isWhitespace(token.charAt(cursor))) {
                cursor++;
            }
            int start = cursor;
            while (cursor < token.length() && isAttributeNameCharacter(token.charAt(cursor))) {
                cursor++;
            }
            // A character that cannot start a name, such as a stray '=' or quote, is warned about
            // and skipped one at a time so the loop always advances.
            if (cursor == start) {
                if (cursor < token.length()) {
                    diagnostics.add(warning(source, line, "Ignored character in <" + name + "> attributes: " + token.charAt(cursor)));
                    cursor++;
                }
                continue;
            }

            // Attribute keys are lowercased, just like tag names.
            String key = token.substring(start, cursor).toLowerCase(Locale.ROOT);
            while (cursor < token.length() && Character.isWhitespace(token.charAt(cursor))) {
                cursor++;
            }

            // A bare attribute such as "disabled" keeps the empty string as its value.
            String value = "";
            if (cursor < token.length() && token.charAt(cursor) == '=') {
                cursor++;
                while (cursor < token.length() && Character.isWhitespace(token.charAt(cursor))) {
                    cursor++;
                }
                if (cursor < token.length() && (token.charAt(cursor) == '\'' || token.charAt(cursor) == '"')) {
                    char quote = token.charAt(cursor++);
                    int valueStart = cursor;
                    while (cursor < token.length() && token.charAt(cursor) != quote) {
                        cursor++;
                    }
                    value = token.substring(valueStart, cursor);
                    // If the quote is never closed, the value runs to the end of the token.
                    if (cursor < token.length()) {
                        cursor++;
                    } else {
                        diagnostics.add(warning(source, line, "Unclosed quoted value for attribute " + key));
                    }
                } else {
                    // An unquoted value runs to the next whitespace and may contain quotes or '='.
                    int valueStart = cursor;
                    while (cursor < token.length() && !Character.isWhitespace(token.charAt(cursor))) {
                        cursor++;
                    }
                    value = token.substring(valueStart, cursor);
                }
            }

            // Only values are entity-decoded; keys are taken as written.
            attributes.put(key, decodeEntities(value));
        }

        return new ParsedTag(name, attributes);
    }

    private static int appendText(UiElement parent, String raw, int line) {
        // Decoding happens before collapsing, so &nbsp; turns into a plain space and merges with
        // neighbouring whitespace.
        String text = decodeEntities(raw).replaceAll("\\s+", " ").trim();
        // Whitespace-only runs add nothing, so the space in "<b>a</b> <i>b</i>" is lost. The
        // return value feeds the caller's node count.
        if (text.isBlank()) {
            return 0;
        }
        parent.appendChild(new fr.renrenix.rp.client.ui.engine.dom.UiTextNode(text, line));
        return 1;
    }

    /**
     * Returns the index of the first '>' outside a quoted run, or -1 if there is none. A quote
     * opens a run that only the same quote character ends, so `title="x>y">` ends at the last '>'.
     * An unmatched quote makes the scan reach the end and return -1.
     */
    private static int findTagEnd(String source, int start) {
        char quote = 0;
        for (int index = start; index < source.length(); index++) {
            char character = source.charAt(index);
            if (quote != 0) {
                if (character == quote) {
                    quote = 0;
                }
                continue;
            }
            if (character == '\'' || character == '"') {
                quote = character;
                continue;
            }
            if (character == '>') {
                return index;
            }
        }
        return -1;
    }

    /**
     * Returns the index of the '<' in the first case-insensitive "</name" that is followed by '>'
     * or whitespace and later by a '>'. For example, "</scripts>" is passed over for script.
     */
    private static int findRawTextClose(String source, String tagName, int fromIndex) {
        String needle = "</" + tagName;
        int cursor = fromIndex;
        while (cursor < source.length()) {
            int candidate = indexOfIgnoreCase(source, needle, cursor);
            if (candidate < 0) {
                return -1;
            }
            int afterName = candidate + needle.length();
            if (afterName < source.length()) {
                char boundary = source.charAt(afterName);
                if (boundary == '>' || Character.isWhitespace(boundary)) {
                    int tagEnd = findTagEnd(source, afterName);
                    if (tagEnd >= 0) {
                        return candidate;
                    }
                }
            }
            // Moves past the rejected candidate so the search cannot find the same spot twice.
            cursor = Math.max(candidate + 2, afterName);
        }
        return -1;
    }

    /**
     * Returns the index just after the closer that balances the already-consumed opener, or the
     * source length if none is found. Only tags with the same name change the depth, and
     * self-closing ones leave it unchanged, so nested same-name elements are skipped together.
     */
    private static int skipElement(String source, String tagName, int fromIndex) {
        int depth = 1;
        int cursor = fromIndex;
        while (cursor < source.length()) {
            int opening = source.indexOf('<', cursor);
            if (opening < 0) {
                return source.length();
            }
            int close = findTagEnd(source, opening + 1);
            if (close < 0) {
                return source.length();
            }
            String token = source.substring(opening + 1, close).trim();
            boolean closing = token.startsWith("/");
            boolean selfClosing = token.endsWith("/");
            String clean = closing ? token.substring(1).trim() : token;
            // Strips the trailing '/' so "<svg/>" yields the name "svg".
            if (selfClosing && !clean.isEmpty()) {
                clean = clean.substring(0, clean.length() - 1).trim();
            }
            String name = firstWord(clean).toLowerCase(Locale.ROOT);
            if (tagName.equals(name)) {
                if (closing) {
                    depth--;
                } else if (!selfClosing) {
                    depth++;
                }
                if (depth == 0) {
                    return close + 1;
                }
            }
            cursor = close + 1;
        }
        return source.length();
    }

    /**
     * Gives a 1-based line number by counting newlines before index. Each call rescans from the
     * start of the source.
     */
    private static int lineAt(String source, int index) {
        int line = 1;
        for (int cursor = 0; cursor < Math.min(index, source.length()); cursor++) {
            if (source.charAt(cursor) == '\n') {
                line++;
            }
        }
        return line;
    }

    /**
     * Lowercases the whole source on every call so the needle can be matched regardless of case.
     */
    private static int indexOfIgnoreCase(String source, String needle, int fromIndex) {
        return source.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT), fromIndex);
    }

    private static String firstWord(String value) {
        int whitespace = 0;
        while (whitespace < value.length() && !Character.isWhitespace(value.charAt(whitespace))) {
            whitespace++;
        }
        return value.substring(0, whitespace);
    }

    /**
     * Besides letters and digits, only '-', '_', ':' and '@' are accepted, so a name like "a.b"
     * stops at the dot.
     */
    private static boolean isAttributeNameCharacter(char character) {
        return Character.isLetterOrDigit(character)
            || character == '-'
            || character == '_'
            || character == ':'
            || character == '@';
    }

    /**
     * All references are decoded in a single pass, so "&amp;lt;" becomes the literal text "&lt;"
     * rather than "<", and decoded text is never decoded again.
     */
    private static String decodeEntities(String value) {
        // Recognizes only these six named references plus decimal and hex numeric ones; any other
        // '&' text is left as written.
        Matcher matcher = Pattern.compile("&(lt|gt|quot|apos|nbsp|amp|#x[0-9a-fA-F]+|#[0-9]+);").matcher(value);
        StringBuffer decoded = new StringBuffer();
        while (matcher.find()) {
            try {
                String token = matcher.group(1);
                String replacement = switch (token) {
                    case "lt" -> "<";
                    case "gt" -> ">";
                    case "quot" -> "\"";
                    case "apos" -> "'";
                    case "nbsp" -> " ";
                    case "amp" -> "&";
                    // "&#x41;" gives the token "#x41", then "x41", then 0x41 = 65, so the output
                    // is "A"; "&#65;" gives the same result.
                    default -> {
                        String number = token.substring(1);
                        int codePoint = number.startsWith("x") || number.startsWith("X")
                            ? Integer.parseInt(number.substring(1), 16)
                            : Integer.parseInt(number);
                        yield Character.toString(codePoint);
                    }
                };
                // quoteReplacement stops a decoded '$' or '\' from being read as a group
                // reference.
                matcher.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
            } catch (IllegalArgumentException exception) {
                // A number too large for an int, or an invalid code point, keeps the original
                // reference text, as with "&#99999999999;".
                matcher.appendReplacement(decoded, Matcher.quoteReplacement(matcher.group()));
            }
        }
        matcher.appendTail(decoded);
        return decoded.toString();
    }

    /**
     * Here, source is the document name used to label the diagnostic, not the markup.
     */
    private static UiDiagnostic warning(String source, int line, String message) {
        return new UiDiagnostic(UiDiagnostic.Severity.WARNING, source, line, message);
    }

    private static UiDiagnostic error(String source, int line, String message) {
        return new UiDiagnostic(UiDiagnostic.Severity.ERROR, source, line, message);
    }

    /**
     * A blank name tells the caller to drop the tag.
     */
    private record ParsedTag(String name, Map<String, String> attributes) {
    }
}
