/*
 * Serves the server side of the alchemy station and the recipe manuscript over custom channels.
 * Three client requests (action, refresh, manuscript learn) are decoded on the network thread,
 * then handled on the server thread once a per-player rate check passes. Station requests go
 * through validStation, the lit check and the job check before AlchemyWorkManager acts, and most
 * outcomes send back either a full OPEN_ALCHEMY view or a blocked view that starts with the same
 * fields. Opening a manuscript checks the held stack against its own nonce and sends the recipe
 * with its learn eligibility, and a learn request is answered with a result packet. The shared
 * mutable state is LAST_INTENTS, which intentDelay fills and the disconnect listener empties, plus
 * the one-time registration flag.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.blocks.AlchemyStationBlock;
import fr.renrenix.rp.blocks.AlchemyStationHooks;
import fr.renrenix.rp.data.LimitedInventoryManager;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.AlchemyRecipeManuscriptItem;
import fr.renrenix.rp.jobs.alchemy.AlchemyKnowledgeService;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipe;
import fr.renrenix.rp.jobs.alchemy.AlchemyRecipeManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyStationManager;
import fr.renrenix.rp.jobs.alchemy.AlchemyWorkManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class AlchemyPackets {
    /**
     * Channel ids that both sides must agree on; every send first checks with canSend that the
     * player's client has registered the channel.
     */
    public static final class_2960 OPEN_ALCHEMY = new class_2960("renrenix_rp", "open_alchemy");
    public static final class_2960 ALCHEMY_ACTION = new class_2960("renrenix_rp", "alchemy_action");
    public static final class_2960 ALCHEMY_REFRESH = new class_2960("renrenix_rp", "alchemy_refresh");
    public static final class_2960 ALCHEMY_THROTTLED = new class_2960("renrenix_rp", "alchemy_throttled");
    public static final class_2960 OPEN_ALCHEMY_MANUSCRIPT = new class_2960("renrenix_rp", "open_alchemy_manuscript");
    public static final class_2960 ALCHEMY_MANUSCRIPT_LEARN = new class_2960("renrenix_rp", "alchemy_manuscript_learn");
    public static final class_2960 ALCHEMY_MANUSCRIPT_RESULT = new class_2960("renrenix_rp", "alchemy_manuscript_result");

    /**
     * Squared reach limit, so a player may be at most 6 blocks from the centre of the targeted
     * block.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 36.0D;
    /**
     * Minimum gap between two accepted intents from one player. Action, refresh and learn requests
     * share it, so a refresh sent 100 ms after an accepted action waits another 150 ms.
     */
    private static final long MIN_INTENT_INTERVAL_MILLIS = 250L;
    /**
     * Time of each player's last accepted intent, keyed by UUID. The server thread and the
     * disconnect listener both touch it, so every access locks on the map itself.
     */
    private static final Map<UUID, Long> LAST_INTENTS = new HashMap<>();
    private static boolean registered;

    private AlchemyPackets() {
    }

    /**
     * Synchronized and guarded by the flag, so a second call returns at once and receivers, hooks
     * and listeners are never registered twice.
     */
    public static synchronized void registerServerReceivers() {
        if (registered) return;
        registered = true;
        AlchemyWorkManager.registerBreakProtection();

        ServerPlayNetworking.registerGlobalReceiver(ALCHEMY_ACTION, (server, player, handler, buf, responseSender) -> {
            try {
                // Fields are read in the order the client writes them. Strings longer than the 24
                // and 48 caps make the read throw, and the catch reports an error instead. Game
                // state is only touched inside server.execute.
                class_2338 pos = buf.method_10811();
                String action = buf.method_10800(24);
                String recipeId = buf.method_10800(48);
                server.execute(() -> {
                    long delay = intentDelay(player);
                    if (delay <= 0L) {
                        handleAction(player, pos, action, recipeId);
                    } else {
                        // A rejected intent does not update LAST_INTENTS, so repeated clicks do
                        // not push the wait further out.
                        sendThrottleAck(player, pos, delay);
                    }
                });
            } catch (RuntimeException exception) {
                server.execute(() -> player.method_7353(RpText.error("Paquet d'alchimie invalide."), false));
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(ALCHEMY_REFRESH, (server, player, handler, buf, responseSender) -> {
            try {
                class_2338 pos = buf.method_10811();
                server.execute(() -> {
                    long delay = intentDelay(player);
                    if (delay <= 0L) {
                        // Refresh passes an empty status, so the reopened view carries no message.
                        openStation(player, pos, "");
                    } else {
                        sendThrottleAck(player, pos, delay);
                    }
                });
            } catch (RuntimeException exception) {
                server.execute(() -> player.method_7353(RpText.error("Demande d'actualisation invalide."), false));
            }
        });
        ServerPlayNetworking.registerGlobalReceiver(ALCHEMY_MANUSCRIPT_LEARN, (server, player, handler, buf, responseSender) -> {
            try {
                String recipeId = buf.method_10800(48);
                String nonce = buf.method_10800(36);
                // The boolean picks one of two hands. openManuscript writes true for field_5808,
                // so the hand round-trips through the client.
                class_1268 hand = buf.readBoolean() ? class_1268.field_5808 : class_1268.field_5810;
                server.execute(() -> {
                    if (intentDelay(player) <= 0L) {
                        learnFromManuscript(player, hand, recipeId, nonce);
                    } else {
                        // Manuscript requests carry no position, so a throttled confirmation is
                        // answered with a not-learned result instead of an ALCHEMY_THROTTLED
                        // packet.
                        sendManuscriptResult(player, false, false, "Veuillez patienter avant de confirmer ce cahier.");
                    }
                });
            } catch (RuntimeException exception) {
                server.execute(() -> sendManuscriptResult(player, false, false,
                        "Demande d'apprentissage invalide."));
            }
        });

        // The item and block code reach this class only through these bound handlers. The busy
        // handler reports whether a work session is open at the position.
        AlchemyRecipeManuscriptItem.bindOpenHandler(AlchemyPackets::openManuscript);
        AlchemyStationHooks.registerOpenHandler((player, pos) -> openStation(player, pos, ""));
        AlchemyStationHooks.registerBusyHandler((player, pos) ->
                AlchemyWorkManager.hasSessionAt(player.method_5682(), player.method_51469(), pos));
        // On join, work transactions are recovered before pending knowledge. Both run on the
        // server thread.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
            AlchemyWorkManager.recoverPlayerTransactions(handler.field_14140);
            AlchemyKnowledgeService.recoverPending(handler.field_14140);
        }));
        // Runs outside server.execute, hence the lock. Dropping the entry means a player who
        // rejoins has no leftover wait and the map does not keep players who have left.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            AlchemyWorkManager.clearRuntimeState(handler.field_14140);
            synchronized (LAST_INTENTS) {
                LAST_INTENTS.remove(handler.field_14140.method_5667());
            }
        });
    }

    /**
     * Returns false when the player, hand, server or client channel is missing, or when the held
     * stack does not match recipeId and its own nonce. Otherwise it returns true once either an
     * error message or the manuscript packet has been sent.
     */
    public static boolean openManuscript(class_3222 player, class_1268 hand, String recipeId) {
        if (player == null || player.method_5682() == null || hand == null ||
                !ServerPlayNetworking.canSend(player, OPEN_ALCHEMY_MANUSCRIPT)) return false;
        class_1799 manuscriptStack = player.method_5998(hand);
        String nonce = AlchemyRecipeManuscriptItem.nonce(manuscriptStack);
        if (!AlchemyRecipeManuscriptItem.matches(manuscriptStack, recipeId, nonce)) return false;
        AlchemyRecipe recipe = AlchemyRecipeManager.byId(player.method_5682(), recipeId);
        // When the recipe is no longer registered, the player gets an error, the stack is left
        // untouched and the call still counts as handled.
        if (recipe == null) {
            player.method_7353(RpText.error("Cette formule n'existe plus dans le registre royal. Le cahier reste intact."), false);
            return true;
        }
        // When identify reports that it changed the stack, the inventory is marked changed and the
        // limited inventory is synced so the client sees the new name.
        if (AlchemyRecipeManuscriptItem.identify(manuscriptStack, recipe.label(),
                recipe.rarity().displayName(), recipe.description())) {
            player.method_31548().method_5431();
            LimitedInventoryManager.sync(player);
        }
        boolean migrationReady = AlchemyKnowledgeService.ensureMigrated(player);
        RpProfile profile = RpDataManager.get(player);
        boolean alreadyKnown = profile.knowsAlchemyRecipe(recipe.id());
        boolean alchemist = AlchemyWorkManager.canUse(player);
        // Learning needs all three conditions. The status shows the first one that fails, checked
        // in the order migration, already known, job. For example, an unmigrated profile that
        // already knows the recipe is shown the save message.
        boolean canLearn = migrationReady && alchemist && !alreadyKnown;
        String status = "";
        if (!migrationReady) {
            status = "Le profil ne peut pas encore être sauvegardé. Le cahier restera intact.";
        } else if (alreadyKnown) {
            status = "Cette recette est déjà connue. Le cahier restera intact.";
        } else if (!alchemist) {
            status = "Seul un Alchimiste peut apprendre cette recette.";
        }

        // Packet order is id, label, description, rarity, ingredient entries, nonce, hand flag,
        // alreadyKnown, canLearn, status, and the client must read it in this order. bounded trims
        // each text to the same cap given to the writer.
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10788(recipe.id(), 48);
        out.method_10788(bounded(recipe.label(), 96), 96);
        out.method_10788(bounded(recipe.description(), 200), 200);
        out.method_10788(recipe.rarity().displayName(), 32);
        // At most 16 ingredients are sent, and each count is capped at 999, so a requirement of
        // 1200 is shown as 999.
        List<AlchemyRecipe.Ingredient> ingredients = recipe.ingredients().stream().limit(16).toList();
        out.method_10804(ingredients.size());
        for (AlchemyRecipe.Ingredient ingredient : ingredients) {
            class_1799 icon = new class_1799(ingredient.item());
            out.method_10788(bounded(icon.method_7964().getString(), 80), 80);
            out.method_10793(icon);
            out.method_10804(Math.min(999, ingredient.count()));
        }
        // The nonce is echoed back so the later learn request can name the same stack.
        out.method_10788(nonce, 36);
        out.writeBoolean(hand == class_1268.field_5808);
        out.writeBoolean(alreadyKnown);
        out.writeBoolean(canLearn);
        out.method_10788(bounded(status, 160), 160);
        ServerPlayNetworking.send(player, OPEN_ALCHEMY_MANUSCRIPT, out);
        return true;
    }

    /**
     * AlchemyKnowledgeService.learn does the actual work. Its message goes both to gameplay
     * feedback and to the result packet, so an open manuscript screen can update.
     */
    private static void learnFromManuscript(class_3222 player, class_1268 hand, String recipeId, String nonce) {
        AlchemyKnowledgeService.LearnResult result = AlchemyKnowledgeService.learn(player, hand, recipeId, nonce);
        boolean alreadyKnown = result.status() == AlchemyKnowledgeService.LearnStatus.ALREADY_KNOWN;
        GameplayFeedback.result(player, result.learned(), GameplayNotice.Kind.SKILL,
                result.message(), false);
        sendManuscriptResult(player, result.learned(), alreadyKnown, result.message());
    }

    /**
     * Does nothing when the player is null or the client lacks the result channel. The status is
     * capped at 160 characters.
     */
    private static void sendManuscriptResult(class_3222 player, boolean learned,
                                             boolean alreadyKnown, String status) {
        if (player == null || !ServerPlayNetworking.canSend(player, ALCHEMY_MANUSCRIPT_RESULT)) return;
        class_2540 out = new class_2540(Unpooled.buffer());
        out.writeBoolean(learned);
        out.writeBoolean(alreadyKnown);
        out.method_10788(bounded(status, 160), 160);
        ServerPlayNetworking.send(player, ALCHEMY_MANUSCRIPT_RESULT, out);
    }

    /**
     * Checks run in order: station reachable and registered, then lit, then alchemist, then client
     * channel. After the first check, the canonical position is used, so the client always
     * addresses the same block of a multi-part station. A missing channel only produces a chat
     * error.
     */
    public static void openStation(class_3222 player, class_2338 pos, String status) {
        if (player == null || pos == null) return;
        StationAccess access = validStation(player, pos);
        if (access == null) {
            sendRejectedView(player, pos, "Rapprochez-vous d'un alambic d'Renrenix enregistré.", false);
            return;
        }
        class_2338 stationPos = access.parts().canonicalPos();
        if (!litStation(access)) {
            sendRejectedView(player, stationPos, "Vous devez allumer l'alambic pour l'utiliser.", true);
            return;
        }
        if (!AlchemyWorkManager.canUse(player)) {
            sendRejectedView(player, stationPos,
                    "Seuls les joueurs ayant le métier Alchimiste peuvent utiliser cet alambic.", false);
            return;
        }
        if (!ServerPlayNetworking.canSend(player, OPEN_ALCHEMY)) {
            player.method_7353(RpText.error("Le protocole client du laboratoire n'est pas disponible."), false);
            return;
        }
        // Layout is position, stage, recipe id, owner name, control flag, three millisecond
        // values, status, recipes, stocks, then a section count and per-recipe restrictions.
        // sendRejectedView writes the same leading fields.
        AlchemyWorkManager.View view = AlchemyWorkManager.view(player, access.station().id(), status);
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10807(stationPos);
        out.method_10788(view.stage(), 24);
        out.method_10788(view.recipeId(), 48);
        out.method_10788(view.ownerName(), 80);
        // The control flag is true only when the view marks the player as owner and canUse still
        // holds.
        out.writeBoolean(view.owner() && AlchemyWorkManager.canUse(player));
        out.method_10791(view.stageRemainingMillis());
        out.method_10791(view.stageDurationMillis());
        out.method_10791(view.actionCooldownRemainingMillis());
        out.method_10788(view.status(), 160);
        out.method_10804(view.recipes().size());
        for (AlchemyRecipe.Display display : view.recipes()) writeRecipe(out, player, display);
        // Each stock stack is written with count 1 and its real count follows as a separate
        // varint.
        List<net.minecraft.class_1799> stocks = ingredientStocks(player);
        out.method_10804(stocks.size());
        for (net.minecraft.class_1799 stack : stocks) {
            net.minecraft.class_1799 one = stack.method_7972();
            int count = one.method_7947();
            one.method_7939(1);
            out.method_10793(one);
            out.method_10804(count);
        }
        // A fixed section count of 1 comes before the restriction list, which holds one id and
        // restriction text per recipe in the same order as the recipe list.
        out.method_10804(1);
        out.method_10804(view.recipes().size());
        for (AlchemyRecipe.Display display : view.recipes()) {
            out.method_10788(display.id(), 48);
            out.method_10788(AlchemyKnowledgeService.preparationRestriction(
                    player, view.stationId(), display.id()), 160);
        }
        ServerPlayNetworking.send(player, OPEN_ALCHEMY, out);
    }

    /**
     * Each recipe writes its id, its label, rarity and description joined and capped at 200, its
     * output, then per reagent the registry id, name, icon, required count and the player's
     * available count, and finally the four stage durations.
     */
    private static void writeRecipe(class_2540 out, class_3222 player, AlchemyRecipe.Display display) {
        out.method_10788(display.id(), 48);
        out.method_10788(display.label(), 96);
        out.method_10788(bounded(display.rarity().displayName() + " — " + display.description(), 200), 200);
        out.method_10793(display.output());
        List<AlchemyRecipe.Ingredient> ingredients = display.reagents();
        out.method_10804(ingredients.size());
        for (AlchemyRecipe.Ingredient ingredient : ingredients) {
            net.minecraft.class_1799 icon = new net.minecraft.class_1799(ingredient.item());
            out.method_10788(ingredient.registryId(), 128);
            out.method_10788(bounded(icon.method_7964().getString(), 80), 80);
            out.method_10793(icon);
            out.method_10804(ingredient.count());
            // The available count only covers the slots allowed by allowedSlotLimit, so under
            // limited inventory it can be lower than what the player carries.
            out.method_10804(availableCount(player, ingredient));
        }
        out.method_10791(display.grindingMillis());
        out.method_10791(display.heatingMillis());
        out.method_10791(display.distillingMillis());
        out.method_10791(display.bottlingMillis());
    }

    /**
     * Uses the same gate as openStation, then asks AlchemyWorkManager to act. Whatever the
     * outcome, the station view is reopened with the result message as its status.
     */
    private static void handleAction(class_3222 player, class_2338 pos, String action, String recipeId) {
        StationAccess access = validStation(player, pos);
        if (access == null) {
            sendRejectedView(player, pos, "Action annulée : alambic absent, déchargé ou trop éloigné.", false);
            return;
        }
        class_2338 stationPos = access.parts().canonicalPos();
        if (!litStation(access)) {
            sendRejectedView(player, stationPos, "Vous devez allumer l'alambic pour l'utiliser.", true);
            return;
        }
        if (!AlchemyWorkManager.canUse(player)) {
            sendRejectedView(player, stationPos,
                    "Seuls les joueurs ayant le métier Alchimiste peuvent utiliser cet alambic.", false);
            return;
        }
        AlchemyWorkManager.ActionResult result = AlchemyWorkManager.act(
                player, access.station().id(), action, recipeId);
        if (result.success() && "collect".equalsIgnoreCase(action)) {
            GameplayFeedback.send(player, GameplayNotice.Kind.CRAFT, result.message());
        } else if (!result.success()) {
            // Failures appear as an error with the overlay flag set.
            player.method_7353(RpText.error(result.message()), true);
        }
        if (result.success() && "collect".equalsIgnoreCase(action)) {
            // Only a successful collect completes the objective, and only when it is active.
            ObjectiveManager.completeIfActive(player, "alchimie.collecte");
        }
        openStation(player, stationPos, result.message());
    }

    /**
     * The error text is shown even when the client lacks the channel. The blocked view sends empty
     * strings, a false flag, zero durations and zero recipe and stock counts. Unlike a full view,
     * no section count or restrictions follow.
     */
    private static void sendRejectedView(class_3222 player, class_2338 pos, String status, boolean overlay) {
        if (player == null || pos == null) return;
        String safeStatus = bounded(status, 160);
        player.method_7353(RpText.error(safeStatus), overlay);
        if (!ServerPlayNetworking.canSend(player, OPEN_ALCHEMY)) return;
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10807(pos);
        out.method_10788("blocked", 24);
        out.method_10788("", 48);
        out.method_10788("", 80);
        out.writeBoolean(false);
        out.method_10791(0L);
        out.method_10791(0L);
        out.method_10791(0L);
        out.method_10788(safeStatus, 160);
        out.method_10804(0);
        out.method_10804(0);
        ServerPlayNetworking.send(player, OPEN_ALCHEMY, out);
    }

    private static StationAccess validStation(class_3222 player, class_2338 pos) {
        // Players flagged by method_7325, or whose world is not a class_3218, are refused.
        if (player == null || player.method_7325()
                || !(player.method_37908() instanceof class_3218 level)) return null;
        // Distance is measured to the block centre. For a block at (10,64,10) the centre is
        // (10.5,64.5,10.5): a player at x 16 is 5.5 away (30.25, accepted), while at x 17 they are
        // 6.5 away (42.25, rejected).
        if (player.method_5649(pos.method_10263() + 0.5D,
                pos.method_10264() + 0.5D, pos.method_10260() + 0.5D) > MAX_USE_DISTANCE_SQUARED) return null;
        // Resolves the parts from the given position, then looks up the registry by the canonical
        // position. A station that is built but not registered yields null.
        AlchemyStationBlock.StationParts parts = AlchemyStationBlock.resolveStation(level, pos).orElse(null);
        if (parts == null) return null;
        AlchemyStationManager.Station station = AlchemyStationManager.at(
                player.method_5682(), level, parts.canonicalPos());
        return station == null ? null : new StationAccess(station, parts);
    }

    /**
     * Returns 0 and records the current time when at least 250 ms have passed since the last
     * accepted intent. Otherwise it returns the remaining wait without recording anything. For
     * example, with the last intent at 1000 and now at 1100, it returns 150. A first intent
     * compares against 0 and is accepted. A null player gets the full interval.
     */
    private static long intentDelay(class_3222 player) {
        if (player == null) return MIN_INTENT_INTERVAL_MILLIS;
        long now = System.currentTimeMillis();
        synchronized (LAST_INTENTS) {
            long last = LAST_INTENTS.getOrDefault(player.method_5667(), 0L);
            long remaining = MIN_INTENT_INTERVAL_MILLIS - (now - last);
            if (remaining > 0L) return remaining;
            LAST_INTENTS.put(player.method_5667(), now);
            return 0L;
        }
    }

    /**
     * The wait is clamped to the range 1 to 250 ms, so the client always receives a positive delay
     * no longer than the interval.
     */
    private static void sendThrottleAck(class_3222 player, class_2338 pos, long remainingMillis) {
        if (player == null || pos == null ||
                !ServerPlayNetworking.canSend(player, ALCHEMY_THROTTLED)) return;
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10807(pos);
        out.method_10791(Math.max(1L, Math.min(MIN_INTENT_INTERVAL_MILLIS, remainingMillis)));
        ServerPlayNetworking.send(player, ALCHEMY_THROTTLED, out);
    }

    /**
     * Both the canonical and the secondary part must have LIT set. Boolean.TRUE.equals also treats
     * a null value as unlit.
     */
    private static boolean litStation(StationAccess access) {
        return access != null
                && Boolean.TRUE.equals(access.parts().canonicalState().method_11654(AlchemyStationBlock.LIT))
                && Boolean.TRUE.equals(access.parts().secondaryState().method_11654(AlchemyStationBlock.LIT));
    }

    /**
     * Keeps the registry entry together with the resolved block parts, so callers do not resolve
     * the station twice.
     */
    private record StationAccess(AlchemyStationManager.Station station, AlchemyStationBlock.StationParts parts) {
    }

    /**
     * Sums the counts of every stack of the ingredient's item within the allowed slots. Stacks of
     * that item in later slots are not counted.
     */
    private static int availableCount(class_3222 player, AlchemyRecipe.Ingredient ingredient) {
        int count = 0;
        for (int i = 0; i < allowedSlotLimit(player); i++) {
            net.minecraft.class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(ingredient.item())) count += stack.method_7947();
        }
        return count;
    }

    /**
     * Copies the non-empty stacks in slot order without merging equal items, and returns an
     * unmodifiable list.
     */
    private static List<net.minecraft.class_1799> ingredientStocks(class_3222 player) {
        List<net.minecraft.class_1799> stocks = new ArrayList<>();
        for (int i = 0; i < allowedSlotLimit(player); i++) {
            net.minecraft.class_1799 stack = player.method_31548().method_5438(i);
            if (!stack.method_7960()) stocks.add(stack.method_7972());
        }
        return List.copyOf(stocks);
    }

    // Inventaire limité : seuls les 27 premiers emplacements principaux comptent.
    private static int allowedSlotLimit(class_3222 player) {
        // Math.min keeps the limit within the main list's size, so a list shorter than 27 is never
        // read past its end. Without limited inventory, the whole list is used.
        int vanilla = player.method_31548().field_7547.size();
        return Math.min(LimitedInventoryManager.usesLimitedInventory(player)
                ? 27
                : vanilla, vanilla);
    }

    /**
     * Turns null into an empty string and cuts the text to max characters, so a 200-character
     * description with max 160 keeps its first 160. This keeps each text within the cap passed to
     * the writer.
     */
    private static String bounded(String value, int max) {
        String safe = value == null ? "" : value;
        return safe.substring(0, Math.min(max, safe.length()));
    }
}
