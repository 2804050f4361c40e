// Stand-in for the game (Yarn: client.resource.language.LanguageManager), written from the mod's callers.
package net.minecraft;

public class class_1076 {
    private String field_5323 = "en_us"; // currentLanguageCode

    public String method_4669() { return field_5323; } // getLanguage

    public void method_4667(String languageCode) { this.field_5323 = languageCode; } // setLanguage
}
