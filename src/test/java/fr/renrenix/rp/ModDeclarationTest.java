/*
 * Checks that the mod's declaration files point at real classes of the expected kinds, and that
 * every complete translation key written in the main sources has English text. The two helpers do
 * the reading: one parses a classpath resource as a JSON object, the other resolves a class by
 * name. The first test walks fabric.mod.json and each mixin config it lists. The second scans the
 * Java source tree with a pattern and gathers the keys that en_us.json lacks.
 */
package fr.renrenix.rp;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** fabric.mod.json and the mixin config name classes of the build that implement what the loader expects. */
class ModDeclarationTest {
    static JsonObject read(String resource) throws Exception {
        try (var reader = new InputStreamReader(ModDeclarationTest.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    static Class<?> load(String name) throws ClassNotFoundException {
        // Passing false resolves the class without running its static initialisers, so listed
        // classes are checked by type alone.
        return Class.forName(name, false, ModDeclarationTest.class.getClassLoader());
    }

    @Test
    void entryPointsMixinsAndPluginExistAndImplementTheirKeys() throws Exception {
        JsonObject mod = read("fabric.mod.json");
        assertEquals(RenrenixRpMod.MOD_ID, mod.get("id").getAsString());
        Map<String, Class<?>> required = Map.of("main", ModInitializer.class, "client", ClientModInitializer.class,
                "preLaunch", PreLaunchEntrypoint.class, "voicechat", VoicechatPlugin.class);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        // Exact set equality: an extra entrypoint kind, or one of the four left out, fails the
        // test.
        assertEquals(required.keySet(), entrypoints.keySet());
        for (String key : entrypoints.keySet()) {
            for (var name : entrypoints.getAsJsonArray(key)) {
                assertTrue(required.get(key).isAssignableFrom(load(name.getAsString())), name + " for " + key);
            }
        }
        for (var configName : mod.getAsJsonArray("mixins")) {
            JsonObject config = read(configName.getAsString());
            // Each listed config must name a plugin; if the key is absent, get returns null and
            // the call on it throws, which also fails the test.
            assertTrue(IMixinConfigPlugin.class.isAssignableFrom(load(config.get("plugin").getAsString())));
            for (String side : new String[] {"mixins", "client", "server"}) {
                // The side arrays are optional, so a config may list mixins under any of the three
                // keys or none.
                if (!config.has(side)) continue;
                for (var mixin : config.getAsJsonArray(side)) {
                    // Mixin entries are short names, resolved against the config's own "package".
                    Class<?> type = load(config.get("package").getAsString() + "." + mixin.getAsString());
                    assertTrue(type.isAnnotationPresent(Mixin.class) || hasMixinAnnotation(type), mixin.getAsString());
                }
            }
        }
    }

    private static boolean hasMixinAnnotation(Class<?> type) throws Exception {
        // @Mixin is kept in the class file only (CLASS retention): read it there.
        try (var in = type.getClassLoader().getResourceAsStream(type.getName().replace('.', '/') + ".class")) {
            // ISO-8859-1 maps every byte to exactly one char, so a plain contains finds the
            // descriptor's bytes anywhere in the class file.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains("Lorg/spongepowered/asm/mixin/Mixin;");
        }
    }

    /** A complete key written in the sources (a prefix that the code completes ends with a dot and is left out). */
    private static final Pattern LITERAL_KEY = Pattern.compile(
            "\"((?:screen|key|key\\.categories|item|block|message|container|itemGroup|tooltip)\\.renrenix_rp(?:\\.[a-z0-9_.]*[a-z0-9_])?)\"");

    @Test
    void everyTranslationKeyWrittenInTheSourcesHasItsText() throws Exception {
        JsonObject english = read("assets/renrenix_rp/lang/en_us.json");
        TreeSet<String> missing = new TreeSet<>();
        // The path is resolved against the working directory's parent, so the test only finds the
        // sources when run from a directory beside src.
        try (Stream<Path> sources = Files.walk(Path.of("../src/main/java"))) {
            for (Path source : sources.filter(path -> path.toString().endsWith(".java")).toList()) {
                // "item.renrenix_rp.sword" matches, as does "item.renrenix_rp" alone;
                // "item.renrenix_rp." does not, because a key must end with a letter, digit or
                // underscore.
                Matcher key = LITERAL_KEY.matcher(Files.readString(source));
                while (key.find()) if (!english.has(key.group(1))) missing.add(key.group(1));
            }
        }
        // The TreeSet lists each missing key once, sorted, in the failure message.
        assertTrue(missing.isEmpty(), "missing from en_us.json: " + missing);
    }
}
