/*
 * Handles the forge's network traffic on the server. A client action packet brings a position, an
 * action name and a recipe id. The packet is decoded on the network thread and handled later on
 * the server thread. There the station must be present, loaded, in range, lit and permitted before
 * ForgeWorkManager applies the action. Every action that passes these checks ends with openForge
 * re-sending the whole forge screen state, using the result message as its status.
 * canonicalStation maps whichever forge block was targeted to one position for the structure, and
 * every later check and the reply use that position.
 */
package fr.renrenix.rp.network;

import fr.renrenix.rp.blocks.ForgeStationBlock;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.data.ObjectiveManager;
import fr.renrenix.rp.jobs.forge.ForgeRecipe;
import fr.renrenix.rp.jobs.forge.ForgeStationManager;
import fr.renrenix.rp.jobs.forge.ForgeWorkManager;
import fr.renrenix.rp.notifications.GameplayFeedback;
import fr.renrenix.rp.notifications.GameplayNotice;
import fr.renrenix.rp.utils.RpText;

import io.netty.buffer.Unpooled;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Packets serveur de la forge : ouverture de l'interface et actions validées à distance. */
public final class ForgePackets {
    /**
     * Channel id for the server-to-client screen payload that openForge builds; FORGE_ACTION below
     * is the channel the client action receiver listens on.
     */
    public static final class_2960 OPEN_FORGE = new class_2960("renrenix_rp", "open_forge");
    public static final class_2960 FORGE_ACTION = new class_2960("renrenix_rp", "forge_action");
    /**
     * Compared against a squared distance, so the real limit is 6 blocks from the nearest point of
     * the structure's box, and no square root is needed.
     */
    private static final double MAX_USE_DISTANCE_SQUARED = 36.0D;

    private ForgePackets() {
    }

    public static void registerServerReceivers() {
        ForgeWorkManager.registerBreakProtection();
        // Recovery is queued with server.execute so it runs on the server thread for the player
        // who just joined.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) ->
                server.execute(() -> ForgeWorkManager.recoverPlayerTransactions(handler.field_14140)));

        ServerPlayNetworking.registerGlobalReceiver(FORGE_ACTION, (server, player, handler, buf, responseSender) -> {
            // Fields are read in this fixed order on the network thread, and the action and recipe
            // id use the length limits 16 and 48. The world is only touched later, inside
            // server.execute.
            class_2338 pos = buf.method_10811();
            String action = buf.method_10800(16);
            String recipeId = buf.method_10800(48);
            // Nothing from the packet is trusted here. handleAction re-checks position, range, lit
            // state and permissions before acting.
            server.execute(() -> handleAction(player, pos, action, recipeId));
        });
    }

    public static void openForge(class_3222 player, class_2338 pos, String status) {
        // Returns silently when the client cannot receive OPEN_FORGE, since there would be no
        // screen to fill.
        if (player == null || pos == null || !ServerPlayNetworking.canSend(player, OPEN_FORGE)) return;
        if (!validStation(player, pos)) {
            player.method_7353(RpText.error("Rapprochez-vous d'une forge d'Renrenix."), false);
            return;
        }
        // From here on, the canonical position replaces the targeted block, so the view and the
        // reply name one position per structure.
        pos = canonicalStation(player, pos);
        if (!litStation(player, pos)) {
            player.method_7353(RpText.error("Vous devez allumer la forge pour l'utiliser."), true);
            return;
        }
        class_3218 world = (class_3218) player.method_37908();
        // Two separate gates with distinct messages: first the job or role check in
        // ForgeWorkManager, then private ownership or rental in ForgeStationManager.
        if (!ForgeWorkManager.canUse(player, world, pos)) {
            player.method_7353(RpText.error("Seuls les Forgerons et les intendants peuvent utiliser cette forge."), false);
            return;
        }
        if (!ForgeStationManager.canUse(player, world, pos)) {
            player.method_7353(RpText.error("Cette forge privée est réservée à ses propriétaires ou locataires."), false);
            return;
        }

        ForgeWorkManager.View view = ForgeWorkManager.view(player, world, pos, status);
        // The payload layout must match the client reader field for field. It holds the position,
        // stage, recipe id, owner name, owner flag, two remaining-millis values, status, then the
        // recipes.
        class_2540 out = new class_2540(Unpooled.buffer());
        out.method_10807(pos);
        out.method_10788(view.stage(), 16);
        out.method_10788(view.recipeId(), 48);
        out.method_10788(view.ownerName(), 80);
        out.writeBoolean(view.owner());
        out.method_10791(view.stageRemainingMillis());
        out.method_10791(view.actionCooldownRemainingMillis());
        out.method_10788(view.status(), 160);
        // A count prefix comes before each list, so the reader knows how many recipe entries, and
        // inside each recipe how many resource entries, follow.
        out.method_10804(view.recipes().size());
        for (ForgeRecipe.Display recipe : view.recipes()) {
            out.method_10788(recipe.id(), 48);
            out.method_10788(recipe.label(), 96);
            out.method_10788(recipe.description(), 160);
            out.method_10793(recipe.output());
            out.method_10788(recipe.materials(), 512);
            out.method_10804(recipe.resources().size());
            for (ForgeRecipe.MaterialDisplay resource : recipe.resources()) {
                out.method_10788(resource.itemId(), 128);
                out.method_10788(resource.label(), 96);
                out.method_10804(resource.required());
                out.writeInt(resource.available());
            }
            out.method_10791(recipe.heatMillis());
            out.method_10791(recipe.hammerMillis());
            out.method_10791(recipe.waterMillis());
        }
        // A constant 2 is written at this point and must stay here for the reader. After it comes
        // a second list over the same recipes, each repeating its id with work type, quality,
        // required mastery and the enabled flag.
        out.method_10804(2);
        out.method_10804(view.recipes().size());
        for (ForgeRecipe.Display recipe : view.recipes()) {
            out.method_10788(recipe.id(), 48);
            out.method_10788(recipe.workType(), 16);
            out.method_10788(recipe.quality(), 24);
            out.method_10804(recipe.requiredMastery());
            out.writeBoolean(recipe.enabled());
        }
        ServerPlayNetworking.send(player, OPEN_FORGE, out);
    }

    /**
     * Repeats every check from openForge because the position comes from the client, and the
     * station may have changed since the screen was opened.
     */
    private static void handleAction(class_3222 player, class_2338 pos, String action, String recipeId) {
        if (!validStation(player, pos)) {
            player.method_7353(RpText.error("Action annulée : forge absente, zone déchargée ou distance trop grande."), false);
            return;
        }
        pos = canonicalStation(player, pos);
        if (!litStation(player, pos)) {
            player.method_7353(RpText.error("Vous devez allumer la forge pour l'utiliser."), true);
            return;
        }
        if (!ForgeWorkManager.canUse(player, (class_3218) player.method_37908(), pos)) {
            player.method_7353(RpText.error("Accès à la forge refusé."), false);
            return;
        }
        if (!ForgeStationManager.canUse(player, (class_3218) player.method_37908(), pos)) {
            player.method_7353(RpText.error("Cette forge privée est réservée à ses propriétaires ou locataires."), false);
            return;
        }
        ForgeWorkManager.ActionResult result =
                ForgeWorkManager.act(player, (class_3218) player.method_37908(), pos, action, recipeId);
        // A successful collect gets a CRAFT gameplay notice. Other successes show only as the
        // status of the refreshed screen. Failures get an error message sent with the same true
        // flag as the unlit-forge message.
        if (result.success() && "collect".equalsIgnoreCase(action)) {
            GameplayFeedback.send(player, GameplayNotice.Kind.CRAFT, result.message());
        } else if (!result.success()) {
            player.method_7353(RpText.error(result.message()), true);
        }
        // The "forge.collecte" objective is completed only by a successful collect, never by a
        // failed one or by other actions.
        if (result.success() && "collect".equalsIgnoreCase(action)) {
            ObjectiveManager.completeIfActive(player, "forge.collecte");
        }
        // The screen is re-sent whether or not the action succeeded, with the result message as
        // status. openForge re-runs all the checks before sending.
        openForge(player, pos, result.message());
    }

    private static boolean validStation(class_3222 player, class_2338 pos) {
        return canonicalStation(player, pos) != null;
    }

    private static class_2338 canonicalStation(class_3222 player, class_2338 pos) {
        // Returns null on null inputs, when player.method_7325() is true, or when the player's
        // world is not a class_3218.
        if (player == null || pos == null || player.method_7325() || !(player.method_37908() instanceof class_3218 world)) return null;
        // The position must pass world.method_22340 and hold a FORGE_RENRENIX block. This is the
        // "zone déchargée" case reported by handleAction.
        if (!world.method_22340(pos) || !world.method_8320(pos).method_27852(ModBlocks.FORGE_RENRENIX)) return null;
        class_2338 canonicalPos = ForgeStationBlock.canonicalPosition(world, pos).orElse(null);
        // Range is measured to the structure around the canonical position, not to the block that
        // was targeted, so a player can stand near any part of it.
        if (canonicalPos == null || squaredDistanceToStructure(player, canonicalPos) > MAX_USE_DISTANCE_SQUARED) return null;
        return canonicalPos;
    }

    private static double squaredDistanceToStructure(class_3222 player, class_2338 canonicalPos) {
        // Each coordinate is clamped into the box from the canonical corner to corner + 2, which
        // gives the box point nearest the player. Example: corner x 10 and player x 14.5 give
        // nearestX 12 and deltaX 2.5. A player at x 11 gets deltaX 0.
        double nearestX = Math.max(canonicalPos.method_10263(), Math.min(player.method_23317(), canonicalPos.method_10263() + 2.0D));
        double nearestY = Math.max(canonicalPos.method_10264(), Math.min(player.method_23318(), canonicalPos.method_10264() + 2.0D));
        double nearestZ = Math.max(canonicalPos.method_10260(), Math.min(player.method_23321(), canonicalPos.method_10260() + 2.0D));
        double deltaX = player.method_23317() - nearestX;
        double deltaY = player.method_23318() - nearestY;
        double deltaZ = player.method_23321() - nearestZ;
        return deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ;
    }

    private static boolean litStation(class_3222 player, class_2338 pos) {
        class_2338 canonicalPos = canonicalStation(player, pos);
        // Re-checks that the canonical position still holds a forge block before reading LIT,
        // because the position canonicalPosition returns may differ from the block that was
        // checked.
        return canonicalPos != null && player.method_37908().method_8320(canonicalPos).method_27852(ModBlocks.FORGE_RENRENIX)
                && player.method_37908().method_8320(canonicalPos).method_11654(ForgeStationBlock.LIT);
    }
}
