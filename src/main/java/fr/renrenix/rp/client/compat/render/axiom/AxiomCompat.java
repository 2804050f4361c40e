/*
 * Checks whether a mod with id "axiom" is loaded and rates its version against MINIMUM_VERSION.
 * snapshot reads the version from FabricLoader, inspect turns presence and version into a State,
 * and Snapshot builds the diagnostic and warning texts. initialize logs the result once. For an
 * outdated or unknown version it also registers a join listener that shows the warning in chat at
 * most once per game session, tracked by the static warningShown flag.
 */
package fr.renrenix.rp.client.compat.render.axiom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * État déclaratif et surveillance d'Axiom : aucune classe Axiom n'est référencée
 * et Renrenix ne patche pas ses buffers.
 */
@Environment(EnvType.CLIENT)
public final class AxiomCompat {
    public static final String MOD_ID = "axiom";
    public static final String MINIMUM_VERSION = "6.0.5";
    private static final Logger LOGGER = LoggerFactory.getLogger("Renrenix/AxiomCompat");
    private static boolean initialized;
    private static boolean warningShown;

    private AxiomCompat() {
    }

    public static void initialize() {
        // Later calls return at once, so the join listener is never registered twice.
        if (initialized) return;
        initialized = true;
        Snapshot snapshot = snapshot();
        if (!snapshot.present()) {
            LOGGER.info("Axiom absent; no Axiom integration or buffer patch is installed.");
            return;
        }
        LOGGER.info("Axiom {} detected; version monitoring active; buffer patch: NONE.",
                snapshot.version());
        // ABSENT and MONITORING stop here, so no join listener exists for them.
        if (snapshot.requiresAttention()) {
            LOGGER.warn("{}", snapshot.warning());
            ClientPlayConnectionEvents.JOIN.register((handler, sender, client) ->
                    client.execute(() -> {
                        if (!warningShown && client.field_1724 != null) {
                            warningShown = true;
                            client.field_1724.method_7353(
                                    class_2561.method_43470("RENRENIX — " + snapshot.warning())
                                            .method_27692(class_124.field_1065), false);
                        }
                    }));
        }
    }

    public static Snapshot snapshot() {
        // When the mod is missing, the version passed on is an empty string, which inspect ignores
        // because present is false.
        return FabricLoader.getInstance().getModContainer(MOD_ID)
                .map(container -> inspect(true, container.getMetadata().getVersion().getFriendlyString()))
                .orElseGet(() -> inspect(false, ""));
    }

    /** Pure, testable classification used by {@link #snapshot()}. */
    public static Snapshot inspect(boolean present, String version) {
        if (!present) return new Snapshot(false, "absent", State.ABSENT);
        // A null or blank version cannot be compared, so it is reported as UNKNOWN with the label
        // "inconnue".
        if (version == null || version.isBlank()) {
            return new Snapshot(true, "inconnue", State.UNKNOWN);
        }
        try {
            SemanticVersion installed = SemanticVersion.parse(version);
            SemanticVersion minimum = SemanticVersion.parse(MINIMUM_VERSION);
            // Example: "5.4.2" is below "6.0.5", giving OUTDATED. "6.0.5" itself compares as 0,
            // which is not below zero, so it gives MONITORING.
            return new Snapshot(true, version, installed.compareTo(minimum) < 0
                    ? State.OUTDATED : State.MONITORING);
        } catch (VersionParsingException unparseable) {
            return new Snapshot(true, version, State.UNKNOWN);
        }
    }

    public enum State {
        /** Axiom n'est pas installé. */
        ABSENT, /** Version installée prouvée antérieure à {@value MINIMUM_VERSION}. */
        OUTDATED, /** Version absente ou impossible à analyser. */
        UNKNOWN, /** Version prouvée compatible ; aucun patch de buffer n'est installé. */
        MONITORING
    }

    public record Snapshot(boolean present, String version, State state) {
        public boolean bufferPatchActive() { return false; }
        public boolean requiresAttention() {
            // Decides whether initialize logs the warning and registers the chat notice.
            return state == State.OUTDATED || state == State.UNKNOWN;
        }

        public String diagnostic() {
            // The switch covers all four states, so adding a State without a case here fails to
            // compile.
            return switch (state) {
                case ABSENT -> "ABSENT";
                case OUTDATED -> "ACTIVE (surveillance ; version obsolète " + version + ")";
                case UNKNOWN -> "ACTIVE (surveillance ; version à vérifier : " + version + ")";
                case MONITORING -> "ACTIVE (surveillance de version ; aucun correctif de buffer)";
            };
        }

        public String warning() {
            if (state == State.OUTDATED) {
                return "Une version obsolète d'Axiom a été détectée. Des plantages de rendu ont été signalés avec Axiom 5.4.2 dans Renrenix. "
                        + "Version installée : " + version + ". Version attendue : " + MINIMUM_VERSION + "+ pour Minecraft 1.20.1.";
            }
            if (state == State.UNKNOWN) {
                return "La version d'Axiom n'a pas pu être vérifiée : " + version
                        + ". Version attendue : " + MINIMUM_VERSION + "+ pour Minecraft 1.20.1.";
            }
            // ABSENT and MONITORING have no warning text, and initialize only reads warning() when
            // requiresAttention() is true.
            return "";
        }
    }
}
