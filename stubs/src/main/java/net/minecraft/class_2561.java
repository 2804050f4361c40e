// Stand-in for the game (Yarn: text.Text), written from the mod's callers.
package net.minecraft;

/** A chat text: content, style, siblings. getString joins the content and the siblings' strings. */
public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    class_2583 method_10866(); // getStyle

    class_7417 method_10851(); // getContent

    java.util.List<class_2561> method_10855(); // getSiblings

    class_5481 method_30937(); // asOrderedText

    @Override
    default java.lang.String getString() { return class_5348.super.getString(); }

    default java.lang.String method_10858(int length) { // asTruncatedString
        java.lang.String s = getString();
        return s.length() <= length ? s : s.substring(0, length);
    }

    @Override
    default <T> java.util.Optional<T> method_27657(class_5348.class_5245<T> visitor) { // visit
        java.util.Optional<T> r = method_10851().method_27659(visitor);
        if (r.isPresent()) return r;
        for (class_2561 sibling : method_10855()) {
            r = sibling.method_27657(visitor);
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    @Override
    default <T> java.util.Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) { // visit
        class_2583 own = method_10866().method_27702(style);
        java.util.Optional<T> r = method_10851().method_27660(visitor, own);
        if (r.isPresent()) return r;
        for (class_2561 sibling : method_10855()) {
            r = sibling.method_27658(visitor, own);
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    default class_5250 method_27662() { return class_5250.method_43477(method_10851()); } // copyContentOnly

    default class_5250 method_27661() { // copy
        return new class_5250(method_10851(), new java.util.ArrayList<>(method_10855()), method_10866());
    }

    static class_5250 method_43470(java.lang.String text) { return class_5250.method_43477(new class_2585(text)); } // literal
    static class_5250 method_43471(java.lang.String key) { return class_5250.method_43477(new class_2588(key, null, new Object[0])); } // translatable
    static class_5250 method_43469(java.lang.String key, Object... args) { return class_5250.method_43477(new class_2588(key, null, args)); } // translatable
    static class_5250 method_48321(java.lang.String key, java.lang.String fallback) { return class_5250.method_43477(new class_2588(key, fallback, new Object[0])); } // translatableWithFallback
    static class_5250 method_48322(java.lang.String key, java.lang.String fallback, Object... args) { return class_5250.method_43477(new class_2588(key, fallback, args)); } // translatableWithFallback
    static class_5250 method_43473() { return class_5250.method_43477(class_7417.field_39004); } // empty
    static class_2561 method_30163(java.lang.String text) { return text != null ? method_43470(text) : class_5250.method_43477(class_7417.field_39004); } // of

    // text.Text$Serializer
    class class_2562 {
        private static final com.google.gson.Gson GSON = new com.google.gson.GsonBuilder().disableHtmlEscaping().create();

        public static java.lang.String method_10867(class_2561 text) { return GSON.toJson(method_10868(text)); } // toJson

        public static com.google.gson.JsonElement method_10868(class_2561 text) { // toJsonTree
            com.google.gson.JsonObject json = new com.google.gson.JsonObject();
            class_7417 content = text.method_10851();
            if (content instanceof class_2585 literal) {
                json.addProperty("text", literal.comp_737());
            } else if (content instanceof class_2588 tr) {
                json.addProperty("translate", tr.method_11022());
                if (tr.method_48323() != null) json.addProperty("fallback", tr.method_48323());
                if (tr.method_11023().length > 0) {
                    com.google.gson.JsonArray with = new com.google.gson.JsonArray();
                    for (Object arg : tr.method_11023()) {
                        if (arg instanceof class_2561 t) with.add(method_10868(t));
                        else if (arg instanceof Number n) with.add(n);
                        else if (arg instanceof Boolean b) with.add(b);
                        else with.add(java.lang.String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            } else {
                // Only literal and translatable contents are written here, and any other content
                // comes out as an empty "text". The game also writes keybind, score, selector and
                // nbt contents under their own keys.
                json.addProperty("text", "");
            }
            class_2583 style = text.method_10866();
            if (style.color != null) json.addProperty("color", style.color.method_27721());
            if (style.bold != null) json.addProperty("bold", style.bold);
            if (style.italic != null) json.addProperty("italic", style.italic);
            if (style.underlined != null) json.addProperty("underlined", style.underlined);
            if (style.strikethrough != null) json.addProperty("strikethrough", style.strikethrough);
            if (style.obfuscated != null) json.addProperty("obfuscated", style.obfuscated);
            if (style.insertion != null) json.addProperty("insertion", style.insertion);
            if (style.font != null) json.addProperty("font", style.font.toString());
            if (style.clickEvent != null) {
                com.google.gson.JsonObject click = new com.google.gson.JsonObject();
                click.addProperty("action", style.clickEvent.method_10845().method_10846());
                click.addProperty("value", style.clickEvent.method_10844());
                json.add("clickEvent", click);
            }
            // Only show_text hover events are written here. The game also serializes show_item and
            // show_entity hovers, which this stub drops.
            if (style.hoverEvent != null && style.hoverEvent.method_10891(class_2568.class_5247.field_24342) != null) {
                com.google.gson.JsonObject hover = new com.google.gson.JsonObject();
                hover.addProperty("action", "show_text");
                hover.add("contents", method_10868(style.hoverEvent.method_10891(class_2568.class_5247.field_24342)));
                json.add("hoverEvent", hover);
            }
            if (!text.method_10855().isEmpty()) {
                com.google.gson.JsonArray extra = new com.google.gson.JsonArray();
                for (class_2561 sibling : text.method_10855()) extra.add(method_10868(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        public static class_5250 method_10877(java.lang.String json) { // fromJson
            if (json == null) return null;
            return method_10872(com.google.gson.JsonParser.parseString(json));
        }

        public static class_5250 method_10873(java.lang.String json) { return method_10877(json); } // fromLenientJson

        public static class_5250 method_10872(com.google.gson.JsonElement json) { // fromJson
            if (json == null || json.isJsonNull()) return null;
            if (json.isJsonPrimitive()) return class_2561.method_43470(json.getAsString());
            if (json.isJsonArray()) {
                class_5250 first = null;
                for (com.google.gson.JsonElement e : json.getAsJsonArray()) {
                    class_5250 t = method_10872(e);
                    if (first == null) first = t;
                    else first.method_10852(t);
                }
                // An empty array gives an empty text in this stub, unlike the game, which throws a
                // JsonParseException for an empty component array.
                return first == null ? class_2561.method_43473() : first;
            }
            com.google.gson.JsonObject o = json.getAsJsonObject();
            class_5250 text;
            if (o.has("text")) {
                text = class_2561.method_43470(o.get("text").getAsString());
            } else if (o.has("translate")) {
                java.util.List<Object> args = new java.util.ArrayList<>();
                if (o.has("with")) {
                    for (com.google.gson.JsonElement e : o.getAsJsonArray("with")) {
                        class_5250 arg = method_10872(e);
                        args.add(arg.method_10851() instanceof class_2585 lit && arg.method_10866().method_10967() && arg.method_10855().isEmpty() ? lit.comp_737() : arg);
                    }
                }
                java.lang.String fallback = o.has("fallback") ? o.get("fallback").getAsString() : null;
                text = class_2561.method_48322(o.get("translate").getAsString(), fallback, args.toArray());
            } else {
                // An object with neither "text" nor "translate" becomes an empty text here. The
                // game would read a score, selector, keybind or nbt key, or throw a
                // JsonParseException.
                text = class_2561.method_43473();
            }
            class_2583 style = class_2583.field_24360;
            if (o.has("color")) style = style.method_27703(class_5251.method_27719(o.get("color").getAsString()));
            if (o.has("bold")) style = style.method_10982(o.get("bold").getAsBoolean());
            if (o.has("italic")) style = style.method_10978(o.get("italic").getAsBoolean());
            if (o.has("underlined")) style = style.method_30938(o.get("underlined").getAsBoolean());
            if (o.has("strikethrough")) style = style.method_36140(o.get("strikethrough").getAsBoolean());
            if (o.has("obfuscated")) style = style.method_36141(o.get("obfuscated").getAsBoolean());
            if (o.has("insertion")) style = style.method_10975(o.get("insertion").getAsString());
            if (o.has("font")) style = style.method_27704(class_2960.method_12829(o.get("font").getAsString()));
            if (o.has("clickEvent")) {
                com.google.gson.JsonObject click = o.getAsJsonObject("clickEvent");
                class_2558.class_2559 action = class_2558.class_2559.method_10848(click.get("action").getAsString());
                if (action != null) style = style.method_10958(new class_2558(action, click.get("value").getAsString()));
            }
            if (o.has("hoverEvent")) {
                com.google.gson.JsonObject hover = o.getAsJsonObject("hoverEvent");
                // Hover actions other than show_text are skipped here, while the game also reads
                // show_item and show_entity hovers.
                if ("show_text".equals(hover.get("action").getAsString()) && hover.has("contents")) {
                    style = style.method_10949(new class_2568(class_2568.class_5247.field_24342, method_10872(hover.get("contents"))));
                }
            }
            text.method_10862(style);
            if (o.has("extra")) for (com.google.gson.JsonElement e : o.getAsJsonArray("extra")) text.method_10852(method_10872(e));
            return text;
        }
    }
}
