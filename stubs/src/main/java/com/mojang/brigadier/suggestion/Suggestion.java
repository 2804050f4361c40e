// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

import java.util.Objects;

/** One completion: the text that replaces a range of the line, with an optional tooltip. */
public class Suggestion implements Comparable<Suggestion> {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text) {
        this(range, text, null);
    }

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public StringRange getRange() {
        return range;
    }

    public String getText() {
        return text;
    }

    public Message getTooltip() {
        return tooltip;
    }

    /** The line with this suggestion put in place of its range. */
    public String apply(String input) {
        if (range.getStart() == 0 && range.getEnd() == input.length()) {
            return text;
        }
        return input.substring(0, range.getStart()) + text + input.substring(range.getEnd());
    }

    /** The same suggestion widened to the given range, filling in from the line. */
    public Suggestion expand(String command, StringRange range) {
        if (range.equals(this.range)) {
            return this;
        }
        StringBuilder result = new StringBuilder();
        if (range.getStart() < this.range.getStart()) {
            result.append(command, range.getStart(), this.range.getStart());
        }
        result.append(text);
        if (range.getEnd() > this.range.getEnd()) {
            result.append(command, this.range.getEnd(), range.getEnd());
        }
        return new Suggestion(range, result.toString(), tooltip);
    }

    @Override
    public int compareTo(Suggestion other) {
        return text.compareTo(other.text);
    }

    public int compareToIgnoreCase(Suggestion other) {
        return text.compareToIgnoreCase(other.text);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Suggestion that && range.equals(that.range) && text.equals(that.text)
            && Objects.equals(tooltip, that.tooltip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(range, text, tooltip);
    }

    @Override
    public String toString() {
        return "Suggestion{" + range + ", '" + text + "'}";
    }
}
