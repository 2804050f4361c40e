// Stand-in for the game (Yarn: client.resource.language.TranslationStorage), written from the mod's callers.
package net.minecraft;

// Reads assets/<namespace>/lang/<code>.json of every namespace, later codes overriding earlier ones.
public class class_1078 extends class_2477 {
    private final java.util.Map<String, String> field_5330; // translations
    private final boolean rightToLeft;

    private class_1078(java.util.Map<String, String> translations, boolean rightToLeft) {
        this.field_5330 = translations;
        this.rightToLeft = rightToLeft;
    }

    public static class_1078 method_4675(class_3300 resourceManager, java.util.List<String> definitions, boolean rightToLeft) { // load
        java.util.Map<String, String> translations = new java.util.HashMap<>();
        for (String code : definitions) {
            for (String namespace : resourceManager.method_14487()) {
                // Only one file is read per namespace and code, where the game reads that file
                // from every resource pack in turn, higher packs overriding.
                resourceManager.method_14486(new class_2960(namespace, "lang/" + code + ".json")).ifPresent(resource -> {
                    try (java.io.Reader reader = new java.io.InputStreamReader(resource.method_14482(), java.nio.charset.StandardCharsets.UTF_8)) {
                        com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                        // Values are kept as written, while the game turns %d and %f specifiers
                        // into %s.
                        for (java.util.Map.Entry<String, com.google.gson.JsonElement> entry : json.entrySet()) translations.put(entry.getKey(), entry.getValue().getAsString());
                    } catch (java.io.IOException | RuntimeException e) {
                        System.err.println("Skipped language file " + namespace + ":lang/" + code + ".json: " + e);
                    }
                });
            }
        }
        return new class_1078(java.util.Map.copyOf(translations), rightToLeft);
    }

    @Override
    public String method_4679(String key, String fallback) { return field_5330.getOrDefault(key, fallback); } // get

    @Override
    public boolean method_4678(String key) { return field_5330.containsKey(key); } // hasTranslation

    @Override
    public boolean method_29428() { return rightToLeft; } // isRightToLeft
}
