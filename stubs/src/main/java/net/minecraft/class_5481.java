// Stand-in for the game (Yarn: text.OrderedText), written from the mod's callers.
package net.minecraft;

/** Text as a sequence of styled code points. */
@FunctionalInterface
public interface class_5481 {
    class_5481 field_26385 = visitor -> true; // EMPTY

    boolean accept(class_5224 visitor);

    static class_5481 method_30741(int codePoint, class_2583 style) { return visitor -> visitor.accept(0, style, codePoint); } // styled

    static class_5481 method_30747(java.lang.String text, class_2583 style) { // styledForwardsVisitedString
        return visitor -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                if (!visitor.accept(index++, style, cp)) return false;
                i += Character.charCount(cp);
            }
            return true;
        };
    }

    static class_5481 method_30749(java.util.List<class_5481> parts) { // concat
        return visitor -> {
            for (class_5481 p : parts) if (!p.accept(visitor)) return false;
            return true;
        };
    }

    static class_5481 method_34909(class_5481... parts) { return method_30749(java.util.List.of(parts)); } // concat
    static class_5481 method_30742(class_5481 a, class_5481 b) { return method_34909(a, b); } // concat
}
