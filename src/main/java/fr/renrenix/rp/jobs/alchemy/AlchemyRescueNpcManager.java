/*
 * Gives the alchemy rescue NPC its behaviour by passing one fixed definition to RescueNpcEngine,
 * and adds the trade, offer and menu checks specific to alchemy. canProvideHumanService is the
 * per-player test handed to the engine's tick and status, and operational(server) adds a config
 * gate that is re-read on every call. Each player-facing path runs a tick first, fetches the NPC
 * again by id and checks its active state and the engine status before it opens the shop from
 * BlacksmithNpcManager. Offer checks go to AlchemyRescueOfferPolicy, and offerError turns each
 * decision into a player message.
 */
package fr.renrenix.rp.jobs.alchemy;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.jobs.forge.BlacksmithNpcManager;
import fr.renrenix.rp.jobs.forge.FirstOutfitManager;
import fr.renrenix.rp.jobs.rescue.RescueNpcEngine;
import fr.renrenix.rp.npc.NpcServiceAccess;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Rescue NPC that stands in for Alchemist players when none can provide the service. */
public final class AlchemyRescueNpcManager {
    public static final String ROLE = "pnjalchimistesecours";
    public static final String JOB = "secours_alchimiste";
    public static final String SERVICE_KEY = "alchemy_rescue";
    public static final String DEFAULT_NAME = "Alchimiste de secours";

    /**
     * Every engine call here uses this one definition, so all methods act on the same service key,
     * role, job and default name.
     */
    private static final RescueNpcEngine.Definition DEFINITION = new RescueNpcEngine.Definition(SERVICE_KEY, ROLE, JOB, DEFAULT_NAME);

    private AlchemyRescueNpcManager() {}

    public static RescueNpcEngine.Result createOrMove(class_3218 level, class_243 pos, String name) {
        return RescueNpcEngine.createOrMove(level, pos, DEFINITION, name);
    }

    public static RescueNpcEngine.Result setEnabled(MinecraftServer server, boolean enabled) {
        return RescueNpcEngine.setEnabled(server, DEFINITION, enabled);
    }

    public static RescueNpcEngine.Result setRadius(MinecraftServer server, int radius) {
        return RescueNpcEngine.setRadius(server, DEFINITION, radius);
    }

    public static RescueNpcEngine.Result setDelaySeconds(MinecraftServer server, int seconds) {
        return RescueNpcEngine.setDelaySeconds(server, DEFINITION, seconds);
    }

    public static RescueNpcEngine.Result setVisibilityMode(MinecraftServer server, String mode) {
        RescueNpcEngine.Result result = RescueNpcEngine.setVisibilityMode(server, DEFINITION, mode);
        // A successful mode change runs a tick at once so the new mode is applied in this call; a
        // failed change skips the tick.
        if (result.success()) tick(server);
        return result;
    }

    public static RescueNpcEngine.Status status(MinecraftServer server) {
        // operational(server) is computed on each call, so changes to the NPC or money flags take
        // effect on the next status or tick.
        return RescueNpcEngine.status(server, DEFINITION, AlchemyRescueNpcManager::canProvideHumanService, operational(server));
    }

    public static void tick(MinecraftServer server) {
        RescueNpcEngine.tick(server, DEFINITION, AlchemyRescueNpcManager::canProvideHumanService, operational(server));
    }

    /**
     * A player counts as a human Alchemist only when all three hold: AlchemyWorkManager allows the
     * work, and FirstOutfitManager reports neither suspended nor required.
     */
    public static boolean canProvideHumanService(class_3222 player) {
        return AlchemyWorkManager.canUse(player)
                && !FirstOutfitManager.suspended(player) && !FirstOutfitManager.required(player);
    }

    public static boolean isManagedNpc(MinecraftServer server, NpcManager.Npc npc) {
        return RescueNpcEngine.isManaged(server, DEFINITION, npc);
    }

    public static boolean offerAllowed(MinecraftServer server, int npcId, String variant, class_1799 stack) {
        NpcManager.Npc npc = NpcManager.get(server, npcId);
        // A null npc also returns true here, because hasRescueIdentity is false for null.
        if (!hasRescueIdentity(npc)) return true; // Other NPCs are not restricted by this policy.
        // Any decision other than ALLOWED rejects the offer, including BUYBACK_FORBIDDEN for every
        // variant other than "sell".
        return AlchemyRescueOfferPolicy.evaluate(variant, stack) == AlchemyRescueOfferPolicy.Decision.ALLOWED;
    }

    public static boolean canTrade(class_3222 player, NpcManager.Npc npc) {
        if (!hasRescueIdentity(npc)) return true;
        if (player == null) return false;
        if (!NpcServiceAccess.hasIdentity(player)) return false;
        // The tick runs before the NPC is read again, and the fresh copy is null-checked and
        // tested for management a second time, so the answer reflects state after the tick.
        if (!isManagedNpc(player.method_5682(), npc)) return false;
        tick(player.method_5682());
        NpcManager.Npc fresh = NpcManager.get(player.method_5682(), npc.id);
        RescueNpcEngine.Status status = status(player.method_5682());
        return fresh != null && fresh.isActive() && status.acceptsNewSessions()
                && isManagedNpc(player.method_5682(), fresh);
    }

    public static String offerError(String variant, class_1799 stack) {
        // The switch expression covers all seven Decision constants, so adding a constant without
        // a message does not compile; ALLOWED yields an empty string.
        return switch (AlchemyRescueOfferPolicy.evaluate(variant, stack)) {
            case ALLOWED -> "";
            case BUYBACK_FORBIDDEN -> "Le secours Alchimiste ne rachète aucun objet.";
            case INVALID_ITEM -> "Objet de secours invalide.";
            case ADVANCED_ITEM_FORBIDDEN -> "Le secours Alchimiste vend uniquement des potions essentielles autorisées et des fioles vides.";
            case ADVANCED_POTION_FORBIDDEN -> "Cette potion est trop avancée pour le service de secours.";
            case CUSTOM_EFFECTS_FORBIDDEN -> "Les potions à effets personnalisés restent réservées aux Alchimistes joueurs.";
            case CUSTOM_DATA_FORBIDDEN -> "Cet objet contient des données personnalisées interdites au service de secours.";
        };
    }

    public static boolean interact(class_3222 player, NpcManager.Npc npc) {
        // Returning false means this NPC is not handled here; every later path returns true, so
        // the interaction counts as consumed even when no shop opens.
        if (player == null || !isManagedNpc(player.method_5682(), npc)) return false;
        // A player without an identity gets true with nothing opened.
        if (!NpcServiceAccess.requireIdentity(player)) return true;
        tick(player.method_5682());
        NpcManager.Npc fresh = NpcManager.get(player.method_5682(), npc.id);
        RescueNpcEngine.Status status = status(player.method_5682());
        // This is the same gate as the end of canTrade: the re-fetched NPC must exist and be
        // active, and the status must accept new sessions.
        if (fresh == null || !fresh.isActive() || !status.acceptsNewSessions()) {
            player.method_7353(RpText.info("Un Alchimiste humain est présent ou le service de secours est indisponible."), false);
            return true;
        }
        // Reuses the regular NPC shop menu.
        BlacksmithNpcManager.interact(player, fresh);
        return true;
    }

    /** Choices 0 and 1 both open the potion menu; other choices are consumed without action. */
    public static boolean handleMenuChoice(class_3222 player, NpcManager.Npc npc, int choice) {
        if (!hasRescueIdentity(npc)) return false;
        if (choice == 0 || choice == 1) openPotions(player, npc);
        return true;
    }

    public static boolean openPotions(class_3222 player, NpcManager.Npc npc) {
        // A failed check returns false before the NPC is fetched again.
        if (!canUseMenu(player, npc)) return false;
        NpcManager.Npc fresh = NpcManager.get(player.method_5682(), npc.id);
        return BlacksmithNpcManager.interact(player, fresh);
    }

    private static boolean canUseMenu(class_3222 player, NpcManager.Npc npc) {
        // A failed identity check returns without the shop message below.
        if (player == null || !NpcServiceAccess.requireIdentity(player)) return false;
        // canTrade itself ticks and re-fetches; the player must also be within 6.0 of the NPC,
        // pass the two player-state checks and not be downed.
        if (!isManagedNpc(player.method_5682(), npc) || !canTrade(player, npc)
                || !NpcManager.isNear(player, npc, 6.0) || !player.method_5805()
                || player.method_7325() || DeathManager.isDowned(player)) {
            player.method_7353(RpText.info("L’échoppe est indisponible. Restez près de l’Alchimiste pour consulter son registre."), false);
            return false;
        }
        return true;
    }

    private static boolean hasRescueIdentity(NpcManager.Npc npc) {
        // A match on either the service key or the role is enough; unlike isManagedNpc, this test
        // does not ask the engine.
        return npc != null && (SERVICE_KEY.equals(npc.serviceKey) || ROLE.equals(npc.role));
    }

    private static boolean operational(MinecraftServer server) {
        RenrenixConfig cfg = RenrenixConfig.get(server);
        // The rescue service runs only when both the NPC and money flags are on.
        return cfg.npcsEnabled && cfg.moneyEnabled;
    }
}
