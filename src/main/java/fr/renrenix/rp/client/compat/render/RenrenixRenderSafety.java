/*
 * Client entry point for the render-safety features. initialize() installs the colour-recovery
 * listener, starts RenderRecoveryManager and AxiomCompat, resets session state on disconnect,
 * reports version mismatches and registers the renrenix-render client command. Each recovery from
 * BlockColorContextGuard becomes a summary and a grouping key, passed to one shared
 * RenderFailureTracker that decides when a warning is actually logged. diagnostics() gathers mod
 * versions, shader status and the state of each component into the lines the command prints.
 */
package fr.renrenix.rp.client.compat.render;

import fr.renrenix.rp.client.compat.render.axiom.AxiomCompat;
import fr.renrenix.rp.client.compat.render.blockdisplay.BlockColorContextGuard;
import fr.renrenix.rp.client.compat.render.blockdisplay.BlockDisplayRenderGuard;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.SemanticVersion;
import net.fabricmc.loader.api.VersionParsingException;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public final class RenrenixRenderSafety {
    private static final Logger LOG = LoggerFactory.getLogger("Renrenix/RenderSafety");
    /**
     * Shared for the whole client and cleared on every disconnect, so its counts cover a single
     * session.
     */
    private static final RenderFailureTracker FAILURES = new RenderFailureTracker();
    private static boolean initialized;
    private static boolean versionNoticeShown;

    private RenrenixRenderSafety() {
    }

    public static void initialize() {
        // Repeated calls do nothing, so listeners and the command are registered once.
        if (initialized) return;
        initialized = true;

        BlockColorContextGuard.installRecoveryListener(RenrenixRenderSafety::recoveredColour);
        RenderRecoveryManager.initialize();
        AxiomCompat.initialize();
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BlockColorContextGuard.resetSession();
            FAILURES.resetSession();
        });

        // Warnings are computed once at start-up; the join notice reuses this list.
        List<String> warnings = versionWarnings();
        for (String warning : warnings) LOG.warn("{}", warning);
        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> client.execute(() -> {
            // The notice appears at most once per game run, on the first join where
            // client.field_1724 is non-null, and only if there are warnings.
            if (!versionNoticeShown && client.field_1724 != null && !warnings.isEmpty()) {
                versionNoticeShown = true;
                client.field_1724.method_7353(class_2561.method_43470("RENRENIX — " + String.join(" ; ", warnings))
                        .method_27692(class_124.field_1065), false);
            }
        }));

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, access) -> dispatcher.register(
                ClientCommandManager.literal("renrenix-render")
                        .executes(context -> {
                            // The bare command and its debug branch print the same diagnostic
                            // lines.
                            diagnostics().forEach(line -> context.getSource().sendFeedback(class_2561.method_43470(line)));
                            return 1;
                        })
                        .then(ClientCommandManager.literal("debug").executes(context -> {
                            diagnostics().forEach(line -> context.getSource().sendFeedback(class_2561.method_43470(line)));
                            return 1;
                        }))
                        .then(ClientCommandManager.literal("reconstruire").executes(context -> {
                            boolean queued = RenderRecoveryManager.requestChunkReload("demande de diagnostic locale");
                            context.getSource().sendFeedback(class_2561.method_43470(queued
                                    ? "Reconstruction des maillages demandée au prochain tick disponible."
                                    : "Aucun monde chargé."));
                            // The command result is 1 when the rebuild was queued and 0 when
                            // requestChunkReload reports that it was not.
                            return queued ? 1 : 0;
                        }))));

        LOG.info("Render Safety ACTIVE: scoped external BlockColorProvider null-context NPE only; no global renderer shield, no buffer repair.");
    }

    private static void recoveredColour(BlockColorContextGuard.Recovery incident) {
        BlockDisplayRenderGuard.Context context = incident.context();
        String mod = modForProvider(incident.providerClass(), incident.blockId());
        String summary = "Recovered unsafe BlockColorProvider call | Mod: " + mod
                + " | Block: " + incident.blockId()
                + " | Provider: " + incident.providerClass()
                + " | Context: " + context.kind()
                + " | Entity: " + context.entityId() + "/" + context.entityUuid()
                + " | Position: " + context.x() + "," + context.y() + "," + context.z()
                + " | World context: " + (incident.nullWorld() ? "NULL" : "present")
                + " | Block position: " + (incident.nullPos() ? "NULL" : "present")
                + " | Fallback colour: " + String.format(Locale.ROOT, "#%06X", incident.fallbackColour())
                + " | " + incident.exceptionClass() + ": " + incident.exceptionMessage();
        // Entity identity and position are left out of the key. The same provider failing on the
        // same block, context kind, null flags and tint index at many places therefore counts as
        // one source.
        String key = incident.providerClass() + "|" + incident.blockId() + "|" + context.kind()
                + "|" + incident.nullWorld() + "|" + incident.nullPos() + "|" + incident.tintIndex();
        // A warning is logged only when the tracker returns a notice; all other occurrences are
        // only counted.
        FAILURES.record(new RenderFailureTracker.Incident(key, summary, String.join("\n", incident.stack())))
                .ifPresent(notice -> LOG.warn("{} | source occurrences: {} | repeats grouped: {}\n{}",
                        notice.incident().summary(), notice.sourceCount(),
                        notice.suppressedSinceLog(), notice.incident().trace()));
    }

    static String modForProvider(String providerClass, String blockId) {
        // Provider classes under org.dawnoftime. are attributed to dawnoftimebuilder. Otherwise
        // the block namespace is used: "conquest:stone" gives "conquest", and an id without ':'
        // gives "unknown".
        if (providerClass.startsWith("org.dawnoftime.")) return "dawnoftimebuilder";
        String namespace = blockId.contains(":") ? blockId.substring(0, blockId.indexOf(':')) : "unknown";
        return namespace + " (namespace du bloc ; fournisseur identifié par sa classe)";
    }

    public static RenderFailureTracker.Snapshot failureSnapshot() {
        return FAILURES.snapshot();
    }

    public static List<String> diagnostics() {
        List<String> lines = new ArrayList<>();
        lines.add("RENRENIX — Diagnostic du rendu");
        for (String id : List.of("minecraft", "fabricloader", "renrenix_rp", "renrenix-api",
                "axiom", "dawnoftimebuilder", "sodium", "iris")) {
            // A mod that is not loaded shows as "absent".
            lines.add(id + " : " + version(id));
        }
        lines.add("Shader actif : " + shaderStatus());
        lines.add("Render Safety : " + (initialized ? "ACTIVE" : "initialisation en attente"));
        lines.add("BlockDisplay Guard : ACTIVE (NPE de coloration externe, contexte absent)");
        lines.add("Axiom Compat : " + AxiomCompat.snapshot().diagnostic());
        lines.add("Récupération différée : " + RenderRecoveryManager.diagnostic());
        RenderFailureTracker.Snapshot snapshot = FAILURES.snapshot();
        lines.add("Récupérations : " + snapshot.recovered() + " ; journaux regroupés : "
                + snapshot.suppressedLogs() + " ; sources suivies : " + snapshot.trackedSources());
        lines.add("Dernière erreur récupérée : " + (snapshot.last() == null ? "aucune" : snapshot.last().summary()));
        // Unlike the start-up list, version warnings are recomputed on each call.
        lines.addAll(versionWarnings());
        // Returned as an unmodifiable copy.
        return List.copyOf(lines);
    }

    public static String version(String id) {
        return FabricLoader.getInstance().getModContainer(id)
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
                .orElse("absent");
    }

    private static List<String> versionWarnings() {
        List<String> result = new ArrayList<>();
        minimum(result, "dawnoftimebuilder", "1.5.53");
        minimum(result, "fabricloader", "0.19.3");
        minimum(result, "renrenix-api", "0.1.1");
        // Minecraft must match this exact string, so any other version, or "absent", adds a
        // warning.
        if (!version("minecraft").equals("1.20.1")) result.add("Minecraft attendu : 1.20.1 ; installé : " + version("minecraft"));
        return result;
    }

    private static void minimum(List<String> warnings, String id, String required) {
        String installed = version(id);
        // Mods that are not installed produce no warning.
        if (installed.equals("absent")) return;
        try {
            // An installed 1.5.40 compared with 1.5.53 is older and adds an outdated warning. A
            // version string that cannot be parsed adds the unverifiable warning instead.
            if (SemanticVersion.parse(installed).compareTo(SemanticVersion.parse(required)) < 0)
                warnings.add(id + " : version " + installed + " obsolète, attendue " + required + "+");
        } catch (VersionParsingException unknown) {
            warnings.add(id + " : version non vérifiable " + installed + " (référence " + required + ")");
        }
    }

    public static String shaderStatus() {
        // Without Iris loaded, no reflection is attempted.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return "non (Iris absent)";
        // The first class name that can be loaded decides the answer; the second is tried only
        // when the first is not found.
        for (String apiName : List.of("net.irisshaders.iris.api.v0.IrisApi", "net.coderbot.iris.api.v0.IrisApi")) {
            try {
                Class<?> api = Class.forName(apiName);
                Object instance = api.getMethod("getInstance").invoke(null);
                // Anything other than Boolean.TRUE, including null, reports "non".
                return Boolean.TRUE.equals(api.getMethod("isShaderPackInUse").invoke(instance)) ? "oui" : "non";
            } catch (ClassNotFoundException unavailable) {
                // Try the next accepted Iris API namespace.
            } catch (InvocationTargetException failedApi) {
                // Errors thrown by the Iris API are rethrown; other exceptions are reported by
                // their simple class name.
                if (failedApi.getCause() instanceof Error fatal) throw fatal;
                return "inconnu (API Iris : " + failedApi.getCause().getClass().getSimpleName() + ")";
            } catch (ReflectiveOperationException incompatibleApi) {
                // This catch must follow the more specific ones, because ClassNotFoundException
                // and InvocationTargetException are ReflectiveOperationExceptions too. It covers a
                // missing method or denied access.
                return "inconnu (API Iris incompatible)";
            }
        }
        // Reached only when neither class name could be loaded.
        return "inconnu (API Iris absente)";
    }
}
