// Stand-in for the game (Yarn: client.resource.language.LanguageManager), written from the mod's callers.
package net.minecraft;

public class class_1076 implements class_4013 {
    private String field_5323 = "en_us"; // currentLanguageCode

    public String method_4669() { return field_5323; } // getLanguage

    public void method_4667(String languageCode) { this.field_5323 = languageCode; } // setLanguage

    /** As the game: en_us, then the selected language over it, becomes the language of I18n and of texts. */
    @Override
    public void method_14491(class_3300 manager) { // reload
        java.util.List<String> codes = field_5323.equals("en_us") ? java.util.List.of("en_us") : java.util.List.of("en_us", field_5323);
        class_1078 storage = class_1078.method_4675(manager, codes, false);
        class_1074.method_29391(storage);
        class_2477.method_29427(storage);
    }
}
