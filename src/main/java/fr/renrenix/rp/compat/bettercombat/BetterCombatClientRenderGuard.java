/*
 * Forces Better Combat's first-person animation setting to its YES constant through reflection. It
 * acts only when a first-person mod (id "firstperson" or "firstpersonmod") is loaded alongside the
 * exact supported Better Combat version. The setter runs at client initialization and again once
 * the client has started. Both calls share one warn-once flag.
 */
package fr.renrenix.rp.compat.bettercombat;

import fr.renrenix.rp.RenrenixRpMod;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * Enforces Better Combat's bundled, single first-person renderer.
 *
 * <p>Only acts when a FirstPerson mod ("firstperson" or "firstpersonmod") is loaded together with
 * the supported Better Combat version.
 */
public final class BetterCombatClientRenderGuard implements ClientModInitializer {
    /**
     * Shared by both calls, so at most one failure is logged per session.
     */
    private static final AtomicBoolean WARNING_REPORTED = new AtomicBoolean();

    @Override
    public void onInitializeClient() {
        if (!requiresSingleRenderer()) {
            return;
        }

        // Apply once during client initialization, then again once the client has started.
        enableBetterCombatFirstPersonRenderer();
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> enableBetterCombatFirstPersonRenderer());
    }

    private static boolean requiresSingleRenderer() {
        FabricLoader loader = FabricLoader.getInstance();
        boolean firstPerson = loader.isModLoaded("firstperson") || loader.isModLoaded("firstpersonmod");

        return firstPerson
                && loader.isModLoaded(BetterCombatCompatibility.BETTER_COMBAT_MOD_ID)
                && loader.getModContainer(BetterCombatCompatibility.BETTER_COMBAT_MOD_ID)
                        .map(container -> container.getMetadata().getVersion().getFriendlyString())
                        .filter(BetterCombatCompatibility::isSupportedVersion)
                        .isPresent();
    }

    /**
     * Returns true when the value was written. Only the in-memory config object changes; the json5
     * file on disk is not touched here.
     */
    static boolean enableBetterCombatFirstPersonRenderer() {
        try {
            Class<?> client = Class.forName(
                    "net.bettercombat.client.BetterCombatClient",
                    false,
                    BetterCombatClientRenderGuard.class.getClassLoader());

            // Reading the static field initializes the class, even though it was loaded without
            // initialization above.
            Object config = client.getField("config").get(null);
            // A config not yet created yields false without logging, which leaves the later
            // CLIENT_STARTED call free to try again.
            if (config == null) {
                return false;
            }

            Field setting = config.getClass().getField("firstPersonAnimations");
            Class<?> settingType = setting.getType();

            if (!settingType.isEnum()) {
                throw new NoSuchFieldException("ClientConfig.firstPersonAnimations n'est plus une enum");
            }

            // A missing YES constant throws IllegalArgumentException, which is caught below like
            // the non-enum case.
            Object enabled = Enum.valueOf(settingType.asSubclass(Enum.class), "YES");
            setting.set(config, enabled);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            if (WARNING_REPORTED.compareAndSet(false, true)) {
                RenrenixRpMod.LOGGER.error(
                        "Impossible d'activer le rendu premiere personne Better Combat; "
                                + "verifiez config/bettercombat.json5",
                        exception);
            }
            return false;
        }
    }
}
