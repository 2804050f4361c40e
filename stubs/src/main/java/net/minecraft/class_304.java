// Stand-in for the game (Yarn: client.option.KeyBinding), written from the mod's callers.
package net.minecraft;

public class class_304 implements Comparable<class_304> {
    /** Every key binding made, by translation key (the game's KEYS_BY_ID). */
    private static final java.util.Map<String, class_304> field_1657 = new java.util.LinkedHashMap<>(); // KEYS_BY_ID
    private final String translationKey;
    private final String category;
    private final class_3675.class_306 defaultKey;
    private class_3675.class_306 boundKey;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.category = category;
        this.defaultKey = type.method_1447(code);
        this.boundKey = defaultKey;
        field_1657.put(translationKey, this);
    }

    /** The binding bound to the key (the last one made, as the game's KEY_TO_BINDINGS), or null. */
    private static class_304 boundTo(class_3675.class_306 key) {
        class_304 found = null;
        for (class_304 binding : field_1657.values()) if (binding.boundKey.equals(key)) found = binding;
        return found;
    }

    /** Stand-in only: the binding of the translation key (the game's options read KEYS_BY_ID through allKeys), or null. */
    static class_304 byTranslationKey(String translationKey) { return field_1657.get(translationKey); }

    public static void method_1420(class_3675.class_306 key) { // onKeyPressed
        class_304 binding = boundTo(key);
        if (binding != null) binding.timesPressed++;
    }

    public static void method_1437() { // unpressAll
        for (class_304 binding : field_1657.values()) {
            binding.timesPressed = 0;
            binding.pressed = false;
        }
    }

    public static void method_1416(class_3675.class_306 key, boolean pressed) { // setKeyPressed
        class_304 binding = boundTo(key);
        if (binding != null) binding.pressed = pressed;
    }

    public String method_1431() { return translationKey; } // getTranslationKey

    public String method_1423() { return category; } // getCategory

    public boolean method_1415() { return boundKey.method_1444() == -1; } // isUnbound

    public boolean method_1417(int keyCode, int scanCode) { // matchesKey
        return keyCode == -1 ? boundKey.method_1442() == class_3675.class_307.field_1671 && boundKey.method_1444() == scanCode
                : boundKey.method_1442() == class_3675.class_307.field_1668 && boundKey.method_1444() == keyCode;
    }

    public boolean method_1434() { return pressed; } // isPressed

    public boolean method_1436() { // wasPressed
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_23481(boolean pressed) { // setPressed
        if (pressed && !this.pressed) timesPressed++;
        this.pressed = pressed;
    }

    public void method_1422(class_3675.class_306 boundKey) { this.boundKey = boundKey; } // setBoundKey

    public class_3675.class_306 method_1429() { return defaultKey; } // getDefaultKey

    public String method_1428() { return boundKey.method_1441(); } // getBoundKeyTranslationKey

    public class_2561 method_16007() { return class_2561.method_43471(boundKey.method_1441()); } // getBoundKeyLocalizedText

    @Override
    public int compareTo(class_304 other) {
        return category.equals(other.category) ? translationKey.compareTo(other.translationKey) : category.compareTo(other.category);
    }
}
