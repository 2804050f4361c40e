/*
 * Turns a held sword into the paladin's sacred-magic focus on the server: the item-use hook either
 * cycles the selected sacred spell or hands the stack to MagicManager.cast, depending on
 * method_5715. The selected slot and the mana live in the player's MagicProfile from MagicManager,
 * and each change is saved and then pushed through sync, which sends a repertoire payload and a
 * five-slot payload on two channels. Two UUID-keyed caches hold the last payload sent on each
 * channel so that unchanged state is not resent. Joins force a send, disconnects drop the player's
 * entries, and a server stop clears both caches and the selection cooldowns; register must run
 * once for any of this to happen.
 */
package fr.renrenix.rp.magic;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.StaminaManager;
import fr.renrenix.rp.items.PaladinSwordClassifier;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.jobs.JobSkillManager;
import fr.renrenix.rp.jobs.paladin.PaladinMastery;
import fr.renrenix.rp.jobs.paladin.PaladinUltimateManager;
import fr.renrenix.rp.jobs.paladin.PaladinUltimatePolicy;
import fr.renrenix.rp.network.PaladinMagicPayload;
import fr.renrenix.rp.network.PaladinRepertoirePayload;
import fr.renrenix.rp.utils.RpText;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.server.MinecraftServer;

public final class PaladinSacredMagic {
    public static final class_2960 CHANNEL = new class_2960("renrenix_rp", "paladin_magic");
    public static final class_2960 REPERTOIRE_CHANNEL = new class_2960("renrenix_rp", "paladin_repertoire_v2");
    /**
     * Last repertoire payload sent to each player, compared with equals in sync to skip
     * duplicates; entries are removed on disconnect.
     */
    private static final Map<UUID, PaladinRepertoirePayload> REPERTOIRE_SENT = new HashMap<>();
    /**
     * Per-player cooldown under the key sacred-selection, started in cycle and pruned once every
     * 20 ticks by tick.
     */
    private static final MagicCooldownTracker SELECTION = new MagicCooldownTracker();
    /**
     * Last payload sent on CHANNEL per player, playing the same role as REPERTOIRE_SENT.
     */
    private static final Map<UUID, PaladinMagicPayload> SENT = new HashMap<>();

    private PaladinSacredMagic() {
    }

    public static void register() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            class_1799 stack = player.method_5998(hand);
            // Client-side worlds, players that are not class_3222, and stacks that are not the
            // authorized held sword fall through with method_22430, so other handlers still see
            // the use.
            if (world.method_8608() || !(player instanceof class_3222 p) || !isFocus(p, stack)) {
                return class_1271.method_22430(stack);
            }
            if (heldSword(player) != stack) {
                return class_1271.method_22430(stack);
            }
            // A focus that may not act right now (method_5805 false, method_7325 true, downed, or
            // refused by the stamina or role-equipment rules) gets method_22431, which ends the
            // use without a cast.
            if (!p.method_5805() || p.method_7325() || DeathManager.isDowned(p) || StaminaManager.denyCombatItemUse(p, stack)
                    || fr.renrenix.rp.items.RoleEquipmentRules.isForbidden(p, stack, fr.renrenix.rp.items.RoleEquipmentRules.UseContext.USE_ITEM)) {
                return class_1271.method_22431(stack);
            }
            // When method_5715 is true the use cycles the selection instead of casting.
            if (p.method_5715()) {
                cycle(p);
            } else {
                MagicManager.cast(p, stack);
            }
            return class_1271.method_22427(stack);
        });
        ServerTickEvents.END_SERVER_TICK.register(PaladinSacredMagic::tick);
        // A joining player is always sent both payloads, whatever the caches hold.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> sync(handler.field_14140, true));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SENT.remove(handler.field_14140.method_5667());
            REPERTOIRE_SENT.remove(handler.field_14140.method_5667());
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            SENT.clear();
            REPERTOIRE_SENT.clear();
            SELECTION.clearAll();
        });
    }

    /**
     * Authorization depends only on the player's current job as judged by PaladinMagicPolicy; a
     * null player is never authorized.
     */
    public static boolean authorized(class_3222 player) {
        return player != null && PaladinMagicPolicy.authorized(JobSkillManager.currentJob(RpDataManager.get(player)));
    }

    public static boolean isSword(class_1799 stack) {
        return PaladinSwordClassifier.isSword(stack);
    }

    /**
     * Checks method_6047's stack first; method_6079's stack counts only when
     * PaladinMagicPolicy.mayUseOffHand accepts the emptiness of the first. Otherwise the shared
     * empty stack field_8037 is returned, never null.
     */
    public static class_1799 heldSword(class_1657 player) {
        if (isSword(player.method_6047())) {
            return player.method_6047();
        }
        return PaladinMagicPolicy.mayUseOffHand(player.method_6047().method_7960()) && isSword(player.method_6079())
                ? player.method_6079() : class_1799.field_8037;
    }

    public static boolean isFocus(class_3222 player, class_1799 stack) {
        return authorized(player) && isSword(stack) && heldSword(player) == stack;
    }

    /**
     * Active means authorized with a sword found by heldSword, whichever slot it came from.
     */
    public static boolean active(class_3222 player) {
        return authorized(player) && !heldSword(player).method_7960();
    }

    /**
     * Only damaging LUMIERE spells cast by an active paladin are rescaled; anything else keeps its
     * base damage. Training counts only when chatiment is both owned and among the equipped active
     * skills (matched case-insensitively), and PaladinSacredScalingPolicy then applies mastery and
     * the server's MagicRules limit.
     */
    public static float scaledDamage(class_3222 player, fr.renrenix.rp.magic.SpellDefinition definition) {
        if (!active(player) || definition.school() != MagicElement.LUMIERE || definition.healing()) {
            return definition.damage();
        }
        var progress = RpDataManager.get(player).getJobSkillProgress("paladin");
        boolean trained = progress.hasSkill("chatiment") && progress.getEquippedActiveSkills().stream().anyMatch("chatiment"::equalsIgnoreCase);
        return PaladinSacredScalingPolicy.damage(definition.damage(), progress.getMasteryLevel(), trained, fr.renrenix.rp.magic.MagicRules.get(player.method_5682()));
    }

    /**
     * The stored slot goes through availableSlot with the current unlock mask, so a slot that is
     * not unlocked is replaced before the spell id is looked up.
     */
    public static String selectedSpell(class_3222 player) {
        return PaladinMagicPolicy.selectedSpell(PaladinMagicPolicy.availableSlot(MagicManager.get(player).sacredSelectedSlot, availableMask(player)));
    }

    /**
     * The mask depends on whether the two ultimates jugement_divin and cathedrale_sacree are
     * unlocked.
     */
    public static int availableMask(class_3222 player) {
        return PaladinMagicPolicy.availableMask(PaladinUltimateManager.unlocked(player, "jugement_divin"), PaladinUltimateManager.unlocked(player, "cathedrale_sacree"));
    }

    public static int mana(class_3222 player) {
        return PaladinMagicPolicy.clampMana(MagicManager.get(player).sacredMana);
    }

    /**
     * Stores the clamped amount, saves and syncs, then returns the value read back, so callers see
     * the clamped figure.
     */
    public static int setMana(class_3222 player, int amount) {
        MagicManager.get(player).sacredMana = PaladinMagicPolicy.clampMana(amount);
        MagicManager.save(player);
        sync(player, false);
        return mana(player);
    }

    /**
     * When consumeSacredMana refuses, nothing is saved or synced and false is returned.
     */
    public static boolean consumeMana(class_3222 player, int amount) {
        if (!MagicManager.get(player).consumeSacredMana(amount)) {
            return false;
        }
        MagicManager.save(player);
        sync(player, false);
        return true;
    }

    /**
     * Nothing happens while the selection cooldown runs or while the selected spell still has cast
     * ticks pending, so a cast in progress cannot be swapped.
     */
    private static void cycle(class_3222 player) {
        // The server counter is read as unsigned so it stays non-negative and comparable with the
        // cooldown deadlines.
        long now = Integer.toUnsignedLong(player.method_5682().method_3780());
        if (SELECTION.remaining(player.method_5667(), "sacred-selection", now) > 0L
                || MagicManager.runtimeDebug(player, selectedSpell(player)).remainingCastTicks() > 0L) {
            return;
        }
        // The cooldown starts before the slot changes, and its length depends on the player's
        // paladin mastery.
        SELECTION.start(player.method_5667(), "sacred-selection", now + PaladinMastery.selectionTicks(player));
        MagicProfile profile = MagicManager.get(player);
        profile.sacredSelectedSlot = PaladinMagicPolicy.nextAvailableSlot(profile.sacredSelectedSlot, availableMask(player));
        MagicManager.save(player);
        sync(player, false);
        MagicSpell spell = MagicSpells.get(selectedSpell(player));
        // Ids missing from MagicSpells fall back to the ultimate name; a blank name skips the chat
        // message, but the sound still plays.
        String name = spell != null ? spell.displayName() : PaladinUltimatePolicy.name(selectedSpell(player));
        if (!name.isBlank()) {
            player.method_7353(RpText.magic("Sort sacré : " + name), true);
        }
        SpatialMagicSounds.emit(player.method_51469(), player.method_19538(), class_3417.field_26980, 0.28F, 1.35F);
    }

    /**
     * Runs every server tick but works only on multiples of 20, and on multiples of 600 it also
     * saves authorized players. The non-forced sync sends only payloads that differ from the
     * cached ones.
     */
    private static void tick(MinecraftServer server) {
        long now = Integer.toUnsignedLong(server.method_3780());
        if (now % 20L != 0L) {
            return;
        }
        SELECTION.prune(now);
        for (class_3222 player : server.method_3760().method_14571()) {
            if (now % 600L == 0L && authorized(player)) {
                MagicManager.save(player);
            }
            sync(player, false);
        }
    }

    /**
     * Unauthorized players get the LOCKED payloads, with slot 0 used for the selection. Each
     * channel is handled only if the client can receive on it, and each send is skipped when force
     * is false and the new payload equals the cached one.
     */
    public static void sync(class_3222 player, boolean force) {
        // Without field_13987 nothing is sent and the caches are left as they are.
        if (player.field_13987 == null) {
            return;
        }
        boolean allowed = authorized(player);
        int selected = allowed ? PaladinMagicPolicy.availableSlot(MagicManager.get(player).sacredSelectedSlot, availableMask(player)) : 0;
        if (ServerPlayNetworking.canSend(player, REPERTOIRE_CHANNEL)) {
            PaladinRepertoirePayload repertoire = allowed ? new PaladinRepertoirePayload(true, selected, mana(player), availableMask(player)) : PaladinRepertoirePayload.LOCKED;
            if (force || !repertoire.equals(REPERTOIRE_SENT.get(player.method_5667()))) {
                class_2540 buffer = PacketByteBufs.create();
                repertoire.write(buffer);
                ServerPlayNetworking.send(player, REPERTOIRE_CHANNEL, buffer);
                REPERTOIRE_SENT.put(player.method_5667(), repertoire);
            }
        }
        if (!ServerPlayNetworking.canSend(player, CHANNEL)) {
            return;
        }
        // The legacy channel only knows the first five slots.
        PaladinMagicPayload state = allowed
                ? new PaladinMagicPayload(true, selected < 5 ? selected : 0, mana(player)) : PaladinMagicPayload.LOCKED;
        if (!force && state.equals(SENT.get(player.method_5667()))) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        state.write(buffer);
        ServerPlayNetworking.send(player, CHANNEL, buffer);
        SENT.put(player.method_5667(), state);
    }
}
