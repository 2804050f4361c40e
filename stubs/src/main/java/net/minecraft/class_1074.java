// Stand-in for the game (Yarn: client.resource.language.I18n), written from the mod's callers.
package net.minecraft;

public class class_1074 {
    private static volatile class_2477 field_25290 = class_2477.method_10517(); // language

    static void method_29391(class_2477 language) { field_25290 = language; } // setLanguage

    public static String method_4662(String key, Object... args) { // translate
        String format = field_25290.method_48307(key);
        try {
            return String.format(format, args);
        } catch (java.util.IllegalFormatException e) {
            return "Format error: " + format;
        }
    }

    public static boolean method_4663(String key) { return field_25290.method_4678(key); } // hasTranslation
}
