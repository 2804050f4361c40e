/*
 * Holds the HUD settings stored in renrenix-hud.json, cached in a static instance on the first
 * get(). Loading reads the JSON with Gson, keeps defaults on a missing, empty or unreadable file,
 * forces values into their allowed ranges through sanitize, and writes the result straight back,
 * so the file matches the sanitized state. setMagicVisualQuality is the one setter here, and it
 * saves as well.
 */
package fr.renrenix.rp.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3532;

public final class RenrenixHudConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static RenrenixHudConfig instance;

    public boolean enabled = true;
    /**
     * Always reset to false by sanitize.
     */
    @Deprecated public boolean creativePreview = false;
    public float scale = 1f;
    public int marginX = 10;
    public int marginY = 10;
    public String healthSide = "LEFT";
    public String hungerSide = "RIGHT";
    public float startAngle = 270f;

    // Arc settings are forced back to a full clockwise ring on sanitize.
    public float arcDegrees = 360f;
    public boolean clockwise = true;
    public boolean showValues = false;

    public boolean reduceAnimations = false;

    /** Magic visual quality, clamped to 0..2. */
    public int magicVisualQuality = 2;

    RenrenixHudConfig() {}

    public static RenrenixHudConfig get() {
        if (instance == null) instance = load();
        return instance;
    }

    private static RenrenixHudConfig load() {
        RenrenixHudConfig config = new RenrenixHudConfig();
        Path file = configFile();
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                RenrenixHudConfig loaded = GSON.fromJson(reader, RenrenixHudConfig.class);
                // A null result, as from an empty file, keeps the defaults.
                if (loaded != null) config = loaded;
            } catch (Exception exception) {
                RenrenixRpMod.LOGGER.warn("Configuration du HUD Renrenix illisible, valeurs par défaut utilisées", exception);
            }
        }
        config.sanitize();
        // Saving after sanitize rewrites the file with corrected values and creates it on first
        // launch.
        config.save();
        return config;
    }

    void sanitize() {
        // enabled and showValues are overwritten too, whatever the file held.
        enabled = true;
        creativePreview = false;
        magicVisualQuality = class_3532.method_15340(magicVisualQuality, 0, 2);
        scale = finiteOrDefault(scale, 1f);
        // A non-finite scale becomes 1 first, then the value is bounded to 0.78..1.50.
        scale = class_3532.method_15363(scale, 0.78f, 1.50f);
        marginX = class_3532.method_15340(marginX, 2, 80);
        marginY = class_3532.method_15340(marginY, 2, 80);
        startAngle = normalizeAngle(finiteOrDefault(startAngle, 270f));
        arcDegrees = 360f;
        clockwise = true;
        showValues = false;
        healthSide = normalizeSide(healthSide, "LEFT");
        hungerSide = normalizeSide(hungerSide, "RIGHT");
        // Equal sides, e.g. both RIGHT, reset to health LEFT and hunger RIGHT.
        if (healthSide.equals(hungerSide)) {
            healthSide = "LEFT";
            hungerSide = "RIGHT";
        }
    }

    public void setMagicVisualQuality(int value) {
        setMagicVisualQuality(value, configFile());
    }

    /**
     * Package-private overload takes the target path, so the value can be written to a file other
     * than the config one.
     */
    void setMagicVisualQuality(int value, Path file) {
        magicVisualQuality = class_3532.method_15340(value, 0, 2);
        save(file);
    }

    private void save() {
        save(configFile());
    }

    /**
     * Creates parent folders first; any failure is logged and swallowed, leaving the in-memory
     * value changed.
     */
    private void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) { GSON.toJson(this, writer); }
        } catch (Exception exception) { RenrenixRpMod.LOGGER.warn("Impossible de créer la configuration du HUD Renrenix", exception); }
    }

    private static float normalizeAngle(float angle) {
        // Java % keeps the sign, so -90 gives -90 and the branch adds 360 to reach 270; 450 gives
        // 90.
        float normalized = angle % 360f;
        return normalized < 0f ? normalized + 360f : normalized;
    }

    private static float finiteOrDefault(float value, float fallback) {
        return Float.isFinite(value) ? value : fallback;
    }

    private static String normalizeSide(String side, String fallback) {
        // Trims and upper-cases with Locale.ROOT, so " right " becomes RIGHT; null or unknown
        // values take the fallback.
        String clean = side == null ? "" : side.trim().toUpperCase(Locale.ROOT);
        return "LEFT".equals(clean) || "RIGHT".equals(clean) ? clean : fallback;
    }
    private static Path configFile() { return FabricLoader.getInstance().getConfigDir().resolve("renrenix-hud.json"); }
}
