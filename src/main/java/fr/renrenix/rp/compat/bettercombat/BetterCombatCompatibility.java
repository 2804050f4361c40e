/*
 * Binds Better Combat weapon presets to items that lack attributes, following a JSON policy and
 * only for the exact supported Better Combat version. Mod initialization copies the policy
 * template and Better Combat's fallback file into the config directory when they are missing, then
 * rewrites the fallback blacklist to ".*". applyAfterDedicatedProfilesLoaded later loads and
 * compiles the policy and opens Better Combat's weapon registry through reflection. It then walks
 * every item and reports an audit to the log and to a diagnostics file.
 */
package fr.renrenix.rp.compat.bettercombat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.RenrenixRpMod;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Integration with Better Combat 1.9.0+1.20.1.
 *
 * <p>Binds registry items to Better Combat presets through its runtime API, leaving preset
 * interpretation to the installed Better Combat version.
 */
public final class BetterCombatCompatibility implements ModInitializer {
    static final String BETTER_COMBAT_MOD_ID = "bettercombat";

    /**
     * Compared by exact string equality against Fabric's friendly version, so "1.9.0+1.20.1"
     * passes and "1.9.1+1.20.1" does not.
     */
    static final String SUPPORTED_VERSION = "1.9.0+1.20.1";
    private static final String CONFIG_TEMPLATE =
            "/assets/renrenix_rp/compat/bettercombat/better-combat-compat.json";
    private static final String FALLBACK_TEMPLATE =
            "/assets/renrenix_rp/compat/bettercombat/fallback_compatibility.json";
    /**
     * Group 1 matches the quoted blacklist key, the colon and the whitespace around it. The rest
     * matches one JSON string literal that may hold backslash escapes; only that literal is
     * replaced.
     */
    private static final Pattern FALLBACK_BLACKLIST =
            Pattern.compile("(\\\"blacklist_item_id_regex\\\"\\s*:\\s*)\\\"(?:\\\\.|[^\\\"\\\\])*\\\"");

    @Override
    public void onInitialize() {
        // Templates are installed only for the supported version. An absent or different version
        // leaves the config directory untouched.
        if (installedVersion().filter(BetterCombatCompatibility::isSupportedVersion).isEmpty()) {
            return;
        }

        installTemplates();
    }

    /**
     * Entry point for the registry pass; its outcome is reported only through the log and the
     * audit file.
     */
    public static void applyAfterDedicatedProfilesLoaded() {
        applyProfiles();
    }

    private static boolean applyProfiles() {
        Optional<String> installedVersion = installedVersion();

        // An absent Better Combat is a silent no-op, while a wrong version below is logged.
        if (installedVersion.isEmpty()) {
            return false;
        }

        if (!isSupportedVersion(installedVersion.get())) {
            RenrenixRpMod.LOGGER.warn(
                    "Compatibilite Better Combat desactivee: version {} trouvee, {} attendue",
                    installedVersion.get(),
                    SUPPORTED_VERSION);
            return false;
        }

        Path configPath = FabricLoader.getInstance()
                .getConfigDir()
                .resolve("renrenix-rp/better-combat-compat.json");
        // load falls back to defaults on a missing or unreadable file, so a policy always exists
        // here.
        BetterCombatCompatibilityConfig.Compiled policy =
                BetterCombatCompatibilityConfig.load(configPath).compile();

        if (!policy.enabled()) {
            RenrenixRpMod.LOGGER.info("Compatibilite Better Combat desactivee par configuration");
            return false;
        }

        // A reflective failure while opening the API aborts the whole pass. Per-item failures are
        // caught inside applyRegistryPolicy instead.
        try {
            RuntimeApi api = RuntimeApi.open();
            Audit audit = applyRegistryPolicy(api, policy);
            reportAudit(audit, policy);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            RenrenixRpMod.LOGGER.error(
                    "API Better Combat 1.9.0 incompatible; aucun profil Renrenix applique",
                    exception);
            return false;
        }
    }

    // Walks every registered item in identifier order and binds a preset where the policy allows it.
    private static Audit applyRegistryPolicy(
            RuntimeApi api, BetterCombatCompatibilityConfig.Compiled policy)
            throws ReflectiveOperationException {
        int existing = 0;
        int assigned = 0;
        int excluded = 0;
        int candidates = 0;
        List<String> uncovered = new ArrayList<>();
        Map<BetterCombatWeaponProfile, Integer> assignedProfiles = new EnumMap<>(BetterCombatWeaponProfile.class);

        // Sorting by the identifier's string form makes the walk and the audit order repeatable;
        // for example, "minecraft:bow" comes before "minecraft:iron_sword".
        List<class_2960> ids = class_7923.field_41178.method_10235().stream()
                .sorted(Comparator.comparing(class_2960::toString))
                .toList();

        for (class_2960 id : ids) {
            class_1792 item = class_7923.field_41178.method_10223(id);

            // The class_1802.field_8162 entry is skipped before any check and is counted nowhere.
            if (item == class_1802.field_8162) {
                continue;
            }

            // The reflected lookups take a stack, so every check below runs on a fresh stack of
            // this item.
            class_1799 stack = new class_1799(item);

            try {
                // Items that already resolve to attributes are counted as existing and left as
                // they are. This check runs ahead of any exclusion rule.
                if (api.hasAttributes(stack)) {
                    existing++;
                    continue;
                }

                // Exclusion is checked before profile lookup, so an excluded item is never counted
                // as a candidate.
                if (BetterCombatItemPolicy.isExplicitlyExcluded(stack, id, policy)) {
                    excluded++;
                    continue;
                }

                Optional<BetterCombatWeaponProfile> profile =
                        BetterCombatItemPolicy.profileFor(stack, id, policy);

                if (profile.isEmpty()) {
                    // Items without a profile count as candidates only when the policy marks them
                    // for auditing; the rest are skipped silently.
                    if (BetterCombatItemPolicy.shouldAuditUncovered(stack, id, policy)) {
                        candidates++;
                        uncovered.add(id + " -> aucun profil compatible");
                    }

                    continue;
                }

                candidates++;

                // register returns true whenever it does not throw, so the second hasAttributes
                // lookup is what decides between assigned and uncovered.
                if (api.register(id, profile.get()) && api.hasAttributes(stack)) {
                    assigned++;
                    assignedProfiles.merge(profile.get(), 1, Integer::sum);
                } else {
                    uncovered.add(id + " -> " + profile.get().presetId());
                }
            } catch (RuntimeException | ReflectiveOperationException exception) {
                // The item is recorded and the walk moves on. Because the exception may occur
                // before candidates is incremented, uncovered can hold more entries than
                // candidates minus assigned. Errors are not caught here and end the whole walk.
                uncovered.add(id + " -> erreur: " + exception.getClass().getSimpleName());
            }
        }

        // Immutable copies freeze the totals handed to reportAudit.
        return new Audit(existing, candidates, assigned, excluded, Map.copyOf(assignedProfiles), List.copyOf(uncovered));
    }

    private static void reportAudit(
            Audit audit, BetterCombatCompatibilityConfig.Compiled policy) {
        // With auditing off, neither the log summary nor the diagnostics file is produced.
        if (!policy.auditEnabled()) {
            return;
        }

        RenrenixRpMod.LOGGER.info(
                "Audit Better Combat: {} profils existants preserves, {}/{} objets completes, {} exclus, {} non couverts",
                audit.existing(),
                audit.assigned(),
                audit.candidates(),
                audit.excluded(),
                audit.uncovered().size());

        // Only the first auditLogLimit uncovered entries reach the log; the config clamps that
        // limit to 0 to 512. The file below lists all of them.
        audit.uncovered().stream()
                .limit(policy.auditLogLimit())
                .forEach(id -> RenrenixRpMod.LOGGER.warn(
                        "Objet Better Combat non couvert: {}", id));

        // Files.write with default options truncates, so each run replaces the previous report.
        Path report = FabricLoader.getInstance().getConfigDir()
                .resolve("renrenix-rp/diagnostics/better-combat-audit.txt");
        List<String> lines = new ArrayList<>();
        lines.add("Better Combat " + SUPPORTED_VERSION + " / Renrenix");
        lines.add("existing_profiles=" + audit.existing());
        lines.add("policy_candidates=" + audit.candidates());
        lines.add("assigned=" + audit.assigned());
        lines.add("excluded=" + audit.excluded());
        lines.add("uncovered=" + audit.uncovered().size());
        // Enum keys sort by declaration order, giving one profile.<key>=<count> line per assigned
        // profile.
        audit.assignedProfiles().entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .forEach(entry -> lines.add("profile." + entry.getKey().key() + "=" + entry.getValue()));
        lines.addAll(audit.uncovered());

        // A write failure is only logged; registrations already made stay in place.
        try {
            Files.createDirectories(report.getParent());
            Files.write(report, lines, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn(
                    "Impossible d'ecrire l'audit Better Combat: {}", report, exception);
        }
    }

    static boolean isSupportedVersion(String version) {
        return SUPPORTED_VERSION.equals(version);
    }

    /**
     * Empty when Better Combat is not loaded.
     */
    private static Optional<String> installedVersion() {
        return FabricLoader.getInstance()
                .getModContainer(BETTER_COMBAT_MOD_ID)
                .map(ModContainer::getMetadata)
                .map(metadata -> metadata.getVersion().getFriendlyString());
    }

    /**
     * Copying happens only for missing files, but the blacklist is rechecked on every call. A
     * fallback file that already existed is therefore also rewritten to ".*" when it follows
     * schema 1.
     */
    static void installTemplates() {
        Path config = FabricLoader.getInstance().getConfigDir();
        copyTemplateIfMissing(CONFIG_TEMPLATE, config.resolve("renrenix-rp/better-combat-compat.json"));
        Path fallback = config.resolve("bettercombat/fallback_compatibility.json");
        copyTemplateIfMissing(FALLBACK_TEMPLATE, fallback);
        ensureNativeFallbackDisabled(fallback);
    }

    /**
     * Forces Better Combat's regex fallback blacklist to ".*" when the file follows schema 1.
     * Files with any other layout, or with several blacklist fields, are left untouched.
     */
    static boolean ensureNativeFallbackDisabled(Path config) {
        // Returns true when the blacklist already is ".*" or has just been rewritten to it. A
        // false result leaves the file unchanged.
        if (config == null || !Files.exists(config)) {
            return false;
        }

        String original;
        JsonObject root;

        try {
            original = Files.readString(config, StandardCharsets.UTF_8);
            root = JsonParser.parseString(original).getAsJsonObject();
        } catch (IOException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn(
                    "Fallback Better Combat illisible, aucun ecrasement effectue: {}",
                    config,
                    exception);
            return false;
        }

        // Every structural requirement must hold. A schema_version of 2, a non-string blacklist or
        // a missing fallback_compatibility array each leave the file preserved.
        if (!root.has("schema_version")
                || !root.get("schema_version").isJsonPrimitive()
                || !root.getAsJsonPrimitive("schema_version").isNumber()
                || root.get("schema_version").getAsInt() != 1
                || !root.has("blacklist_item_id_regex")
                || !root.get("blacklist_item_id_regex").isJsonPrimitive()
                || !root.getAsJsonPrimitive("blacklist_item_id_regex").isString()
                || !root.has("fallback_compatibility")
                || !root.get("fallback_compatibility").isJsonArray()) {
            RenrenixRpMod.LOGGER.warn(
                    "Fallback Better Combat hors schema 1; fichier preserve: {}",
                    config);
            return false;
        }

        // Already disabled: nothing is written, so repeated startups leave the file alone.
        if (".*".equals(root.get("blacklist_item_id_regex").getAsString())) {
            return true;
        }

        // The value is replaced in the raw text rather than by re-serializing the parsed tree, so
        // the rest of the file keeps its exact text and layout.
        Matcher matcher = FALLBACK_BLACKLIST.matcher(original);

        // The parsed key exists but the text pattern did not find it, for example when the key is
        // written with escapes. The file is left alone.
        if (!matcher.find()) {
            return false;
        }

        // Skips past group 1 so only the string literal is cut out. For "blacklist_item_id_regex":
        // "foo", group 1 is 27 characters long and the span covers "foo" with its quotes.
        int valueStart = matcher.start() + matcher.group(1).length();
        int valueEnd = matcher.end();

        // A second textual match is ambiguous, so no edit is made.
        if (matcher.find()) {
            RenrenixRpMod.LOGGER.warn(
                    "Plusieurs champs blacklist Better Combat; fichier preserve: {}",
                    config);
            return false;
        }

        String adjusted = original.substring(0, valueStart) + "\".*\"" + original.substring(valueEnd);
        return writeAtomically(config, adjusted);
    }

    /**
     * Returns true only when this call created the file; an existing file is never replaced.
     */
    static boolean copyTemplateIfMissing(String resource, Path destination) {
        if (Files.exists(destination)) {
            return false;
        }

        try (InputStream input = BetterCombatCompatibility.class.getResourceAsStream(resource)) {
            if (input == null) {
                RenrenixRpMod.LOGGER.warn("Ressource de compatibilite absente: {}", resource);
                return false;
            }

            Files.createDirectories(destination.getParent());
            Files.copy(input, destination);
            return true;
        } catch (FileAlreadyExistsException ignored) {
            return false;
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn(
                    "Impossible d'installer la configuration Better Combat {}",
                    destination,
                    exception);
            return false;
        }
    }

    private static boolean writeAtomically(Path destination, String contents) {
        // The temporary file sits beside the target, for example
        // fallback_compatibility.json.renrenix.tmp, so the move stays within one directory.
        Path temporary = destination.resolveSibling(destination.getFileName() + ".renrenix.tmp");
        try {
            Files.createDirectories(destination.getParent());
            Files.writeString(temporary, contents, StandardCharsets.UTF_8);

            // With an atomic move, readers see either the old or the new file, never a partial
            // write. Where that is unsupported, a plain replacing move is used.
            try {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
            }

            return true;
        } catch (IOException exception) {
            RenrenixRpMod.LOGGER.warn(
                    "Impossible de migrer le fallback Better Combat: {}",
                    destination,
                    exception);

            // Removes a leftover temporary file so the next attempt starts clean.
            try {
                Files.deleteIfExists(temporary);
            } catch (IOException ignored) {
                // Best-effort cleanup only.
            }

            return false;
        }
    }

    /**
     * Totals of one registry walk; uncovered holds preformatted "id -> reason" lines.
     */
    private record Audit(
            int existing,
            int candidates,
            int assigned,
            int excluded,
            Map<BetterCombatWeaponProfile, Integer> assignedProfiles,
            List<String> uncovered) {
    }

    /**
     * Reflective handles into Better Combat's weapon registry, resolved once per registry pass.
     */
    private record RuntimeApi(
            Method getAttributes,
            Method resolveAndRegister,
            Constructor<?> attributesContainer) {
        /**
         * Loading with initialization means a missing or broken Better Combat class fails here,
         * before any item is touched.
         */
        static RuntimeApi open() throws ReflectiveOperationException {
            ClassLoader loader = BetterCombatCompatibility.class.getClassLoader();

            Class<?> registry = Class.forName(
                    "net.bettercombat.logic.WeaponRegistry", true, loader);
            Class<?> attributes = Class.forName(
                    "net.bettercombat.api.WeaponAttributes", true, loader);
            Class<?> container = Class.forName(
                    "net.bettercombat.api.AttributesContainer", true, loader);

            return new RuntimeApi(
                    registry.getMethod("getAttributes", class_1799.class),
                    registry.getMethod("resolveAndRegisterAttributes", class_2960.class, container),
                    container.getConstructor(String.class, attributes));
        }

        boolean hasAttributes(class_1799 stack) throws ReflectiveOperationException {
            return invoke(getAttributes, null, stack) != null;
        }

        boolean register(class_2960 itemId, BetterCombatWeaponProfile profile)
                throws ReflectiveOperationException {
            // The second constructor argument is null, so only the preset id is supplied and
            // Better Combat resolves the attributes itself on registration.
            Object container = attributesContainer.newInstance(profile.presetId(), null);
            invoke(resolveAndRegister, null, itemId, container);
            return true;
        }

        /**
         * Unwraps InvocationTargetException so callers see Better Combat's own exception. A
         * checked cause of another kind, or no cause, rethrows the wrapper, which is itself a
         * ReflectiveOperationException.
         */
        private static Object invoke(Method method, Object owner, Object... arguments)
                throws ReflectiveOperationException {
            try {
                return method.invoke(owner, arguments);
            } catch (InvocationTargetException exception) {
                Throwable cause = exception.getCause();

                if (cause instanceof ReflectiveOperationException reflective) {
                    throw reflective;
                }

                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }

                if (cause instanceof Error error) {
                    throw error;
                }

                throw exception;
            }
        }
    }
}
