// Stand-in for the game (Yarn: client.util.InputUtil), written from the mod's callers.
package net.minecraft;

public class class_3675 {
    /** Stand-in only: the keys held down (GLFW codes); no keyboard here, so empty unless set. */
    public static final java.util.Set<Integer> PRESSED_KEYS = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static boolean method_15987(long handle, int code) { return PRESSED_KEYS.contains(code); } // isKeyPressed

    static boolean isPressed(int code) { return PRESSED_KEYS.contains(code); }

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
            String prefix = this == field_1672 ? "key.mouse." : this == field_1671 ? "scancode." : "key.keyboard.";
            return new class_3675.class_306(prefix + code, this, code);
        }
    }
}
