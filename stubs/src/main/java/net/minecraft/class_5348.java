// Stand-in for the game (Yarn: text.StringVisitable), written from the mod's callers.
package net.minecraft;

/** Something that hands out its text piece by piece (with styles when asked). */
public interface class_5348 {
    java.util.Optional<class_3902> field_25309 = java.util.Optional.of(class_3902.field_17274); // TERMINATE_VISIT
    class_5348 field_25310 = new class_5348() { // EMPTY
        @Override public <T> java.util.Optional<T> method_27657(class_5348.class_5245<T> visitor) { return java.util.Optional.empty(); }
        @Override public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) { return java.util.Optional.empty(); }
    };

    <T> java.util.Optional<T> method_27657(class_5348.class_5245<T> visitor); // visit

    <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style); // visit

    static class_5348 method_29430(java.lang.String text) { return method_29431(text, class_2583.field_24360); } // plain

    static class_5348 method_29431(java.lang.String text, class_2583 style) { // styled
        return new class_5348() {
            @Override public <T> java.util.Optional<T> method_27657(class_5348.class_5245<T> visitor) { return visitor.accept(text); }
            @Override public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 parent) { return visitor.accept(style.method_27702(parent), text); }
        };
    }

    static class_5348 method_29433(class_5348... parts) { return method_29432(java.util.List.of(parts)); } // concat

    static class_5348 method_29432(java.util.List<? extends class_5348> parts) { // concat
        return new class_5348() {
            @Override
            public <T> java.util.Optional<T> method_27657(class_5348.class_5245<T> visitor) {
                for (class_5348 p : parts) {
                    java.util.Optional<T> r = p.method_27657(visitor);
                    if (r.isPresent()) return r;
                }
                return java.util.Optional.empty();
            }

            @Override
            public <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
                for (class_5348 p : parts) {
                    java.util.Optional<T> r = p.method_27658(visitor, style);
                    if (r.isPresent()) return r;
                }
                return java.util.Optional.empty();
            }
        };
    }

    /** All pieces joined. */
    default java.lang.String getString() {
        StringBuilder out = new StringBuilder();
        method_27657(s -> {
            out.append(s);
            return java.util.Optional.empty();
        });
        return out.toString();
    }

    // text.StringVisitable$Visitor
    interface class_5245<T> {
        java.util.Optional<T> accept(java.lang.String asString);
    }

    // text.StringVisitable$StyledVisitor
    interface class_5246<T> {
        java.util.Optional<T> accept(class_2583 style, java.lang.String asString);
    }
}
