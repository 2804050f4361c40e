// Stand-in for the game (Yarn: client.util.InputUtil), written from the mod's callers.
package net.minecraft;

public class class_3675 {
    /** Stand-in only: the keys held down (GLFW codes); no keyboard here, so empty unless set. */
    public static final java.util.Set<Integer> PRESSED_KEYS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * The window handle is ignored; the answer comes only from PRESSED_KEYS, whereas the game asks
     * GLFW whether the key is down in that window.
     */
    public static boolean method_15987(long handle, int code) { return PRESSED_KEYS.contains(code); } // isKeyPressed

    static boolean isPressed(int code) { return PRESSED_KEYS.contains(code); }

    /** The game's names of the keyboard keys (key.keyboard.NAME) that are not a single letter, digit or sign, by GLFW code. */
    private static final java.util.Map<Integer, String> KEY_NAMES = new java.util.HashMap<>();

    static {
        String[] names = {"32 space", "256 escape", "257 enter", "258 tab", "259 backspace", "260 insert", "261 delete", "262 right",
                "263 left", "264 down", "265 up", "266 page.up", "267 page.down", "268 home", "269 end", "280 caps.lock",
                "340 left.shift", "341 left.control", "342 left.alt", "343 left.win", "344 right.shift", "345 right.control",
                "346 right.alt", "348 menu", "39 apostrophe", "44 comma", "45 minus", "46 period", "47 slash", "59 semicolon",
                "61 equal", "91 left.bracket", "92 backslash", "93 right.bracket", "96 grave.accent"};
        for (String entry : names) KEY_NAMES.put(Integer.parseInt(entry.split(" ")[0]), entry.split(" ")[1]);
        for (int f = 1; f <= 25; f++) KEY_NAMES.put(289 + f, "f" + f);
    }

    /** The key of a translation key as options.txt holds it (key.keyboard.e, key.keyboard.tab, key.mouse.left...); unknown: -1. */
    public static class_3675.class_306 method_15981(String translationKey) { // fromTranslationKey
        String[] parts = translationKey.split("\\.", 3);
        if (parts.length == 3 && parts[1].equals("mouse")) {
            int button = switch (parts[2]) {
                case "left" -> 0;
                case "right" -> 1;
                case "middle" -> 2;
                default -> parts[2].matches("\\d+") ? Integer.parseInt(parts[2]) - 1 : -1;
            };
            return class_307.field_1672.method_1447(button);
        }
        String name = parts.length == 3 && parts[1].equals("keyboard") ? parts[2] : "unknown";
        int code = -1;
        if (name.length() == 1) code = Character.toUpperCase(name.charAt(0));
        for (java.util.Map.Entry<Integer, String> entry : KEY_NAMES.entrySet()) if (entry.getValue().equals(name)) code = entry.getKey();
        return class_307.field_1668.method_1447(code);
    }

    public static class_3675.class_306 method_15985(int keyCode, int scanCode) { // fromKeyCode
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    // client.util.InputUtil$Key
    public static final class class_306 {
        private final String translationKey;
        private final class_3675.class_307 type;
        private final int code;

        public class_306(String translationKey, class_3675.class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        public class_3675.class_307 method_1442() { return type; } // getCategory
        public int method_1444() { return code; } // getCode
        public String method_1441() { return translationKey; } // getTranslationKey

        @Override
        public boolean equals(Object other) {
            return other instanceof class_306 key && key.type == type && key.code == code;
        }

        @Override
        public int hashCode() { return java.util.Objects.hash(type, code); }
    }

    // client.util.InputUtil$Type
    public enum class_307 {
        field_1668, // KEYSYM
        field_1671, // SCANCODE
        field_1672; // MOUSE

        public class_3675.class_306 method_1447(int code) { // createFromCode
            String name = this == field_1672 ? "key.mouse." + (code == 0 ? "left" : code == 1 ? "right" : code == 2 ? "middle" : String.valueOf(code + 1))
                    : this == field_1671 ? "scancode." + code
                    : code == -1 ? "key.keyboard.unknown"
                    : "key.keyboard." + (code > 32 && code < 128 && !KEY_NAMES.containsKey(code) ? String.valueOf((char) Character.toLowerCase(code)) : KEY_NAMES.getOrDefault(code, String.valueOf(code)));
            // A new key object is built on every call, whereas the game caches one per type and
            // code, so keys here compare equal without being the same object.
            return new class_3675.class_306(name, this, code);
        }
    }
}
