/*
 * Holds the user-editable JSON policy, which Gson reads into public fields named after its keys.
 * compile turns it into an immutable form used for item matching. load always yields an instance,
 * falling back to defaults. compile drops include rules with an unknown profile, and any rule
 * whose regex is null, blank or fails to compile, logging unknown profiles and invalid regexes.
 */
package fr.renrenix.rp.compat.bettercombat;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class BetterCombatCompatibilityConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Field initializers act as defaults for keys absent from the file, since Gson builds the
     * object through its no-argument constructor. An explicit null still overwrites them, hence
     * the null checks in compile.
     */
    public boolean enabled = true;
    public boolean audit_enabled = true;
    public int audit_log_limit = 64;
    public List<IncludeRule> include = new ArrayList<>();
    public List<String> exclude_item_id_regex = new ArrayList<>();

    public static BetterCombatCompatibilityConfig load(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return new BetterCombatCompatibilityConfig();
        }

        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            BetterCombatCompatibilityConfig loaded =
                    GSON.fromJson(reader, BetterCombatCompatibilityConfig.class);
            // An empty file or a literal null parses to null and is replaced by defaults.
            return loaded == null ? new BetterCombatCompatibilityConfig() : loaded;
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                    "Configuration Better Combat Renrenix illisible (valeurs par defaut utilisees): {}",
                    path,
                    exception);
            return new BetterCombatCompatibilityConfig();
        }
    }

    public Compiled compile() {
        List<CompiledRule> includes = new ArrayList<>();

        if (include != null) {
            for (IncludeRule rule : include) {
                // Explicit nulls are skipped silently. An omitted regex keeps the empty default
                // and is then dropped silently as blank by compilePattern.
                if (rule == null || rule.item_id_regex == null) {
                    continue;
                }

                Optional<BetterCombatWeaponProfile> profile =
                        BetterCombatWeaponProfile.parse(rule.profile);

                if (profile.isEmpty()) {
                    RenrenixRpMod.LOGGER.warn(
                            "Profil Better Combat inconnu dans une regle include: {}", rule.profile);
                    continue;
                }

                // Rule order is kept, and includedProfile returns the first match.
                compilePattern(rule.item_id_regex, "include")
                        .ifPresent(pattern -> includes.add(new CompiledRule(pattern, profile.get())));
            }
        }

        List<Pattern> excludes = new ArrayList<>();

        if (exclude_item_id_regex != null) {
            for (String regex : exclude_item_id_regex) {
                compilePattern(regex, "exclude").ifPresent(excludes::add);
            }
        }

        // The log limit is clamped: -5 becomes 0, 1000 becomes 512 and 64 stays 64.
        return new Compiled(
                enabled,
                audit_enabled,
                Math.max(0, Math.min(512, audit_log_limit)),
                List.copyOf(includes),
                List.copyOf(excludes));
    }

    private static Optional<Pattern> compilePattern(String regex, String section) {
        if (regex == null || regex.isBlank()) {
            return Optional.empty();
        }

        try {
            // Matching is case-insensitive and uses find, so patterns are unanchored. "sword"
            // matches "minecraft:diamond_sword" unless it is written with ^ and $.
            return Optional.of(Pattern.compile(regex, Pattern.CASE_INSENSITIVE));
        } catch (PatternSyntaxException exception) {
            RenrenixRpMod.LOGGER.warn("Regex Better Combat invalide dans {}: {}", section, regex);
            return Optional.empty();
        }
    }

    public static final class IncludeRule {
        public String item_id_regex = "";
        public String profile = BetterCombatWeaponProfile.GENERIC_MELEE.key();

        public IncludeRule() {
        }

        IncludeRule(String itemIdRegex, String profile) {
            this.item_id_regex = itemIdRegex;
            this.profile = profile;
        }
    }

    public record Compiled(
            boolean enabled,
            boolean auditEnabled,
            int auditLogLimit,
            List<CompiledRule> includes,
            List<Pattern> excludes) {
        /**
         * The first matching include wins, so a broad rule listed early hides later, narrower
         * ones.
         */
        Optional<BetterCombatWeaponProfile> includedProfile(String itemId) {
            if (itemId == null) {
                return Optional.empty();
            }

            for (CompiledRule rule : includes) {
                if (rule.pattern.matcher(itemId).find()) {
                    return Optional.of(rule.profile);
                }
            }

            return Optional.empty();
        }

        /**
         * True when any exclude pattern is found anywhere in the id.
         */
        boolean excludes(String itemId) {
            if (itemId == null) {
                return false;
            }

            return excludes.stream()
                    .anyMatch(pattern -> pattern.matcher(itemId).find());
        }
    }

    public record CompiledRule(Pattern pattern, BetterCombatWeaponProfile profile) {
    }
}
