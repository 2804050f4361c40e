/*
 * Implements the Tavernier job's mastery abilities: it reads skill ranks through ArtisanMastery
 * under the tavernier job, shortens preparation time by those ranks, serves food from the held
 * product to allied players the Tavernier is looking at, and reports guests and current work in a
 * managed tavern. serving checks the held stack against the live recipe registry before anything
 * is consumed. It then picks guests with canServe, applies the product's own eating effect plus
 * rank bonuses, and syncs the inventory at the end. readService only reads state and returns true
 * once a managed tavern contains the player.
 */
package fr.renrenix.rp.jobs.tavern;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.TavernProductItem;
import fr.renrenix.rp.jobs.combat.JobCombatSupport;
import fr.renrenix.rp.jobs.craft.ArtisanMastery;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1309;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_3417;

/** Capacités dédiées au métier Tavernier. */
public final class TavernMastery {
    private TavernMastery() {}

    /**
     * Skill ids get the "tavernier_" prefix, so rank(p, "banquet") looks up "tavernier_banquet"
     * under the "tavernier" job.
     */
    public static int rank(class_3222 p, String id) {
        return ArtisanMastery.rank(p, "tavernier", "tavernier_" + id);
    }

    public static long duration(class_3222 p, TavernRecipe recipe) {
        // Reduction is 0.05 per preparation rank plus 0.08 per rank of brassage for drinks or
        // cuisine otherwise. Ranks 2 and 1 on a drink give 0.10 + 0.08 = 0.18, which is passed to
        // ArtisanMastery.duration with the recipe's base time.
        double reduction = 0.05 * rank(p, "preparation")
            + 0.08 * rank(p, recipe.category() == TavernProductCategory.DRINK ? "brassage" : "cuisine");
        return ArtisanMastery.duration(recipe.preparationMillis(), reduction);
    }

    /** Service direct à un convive réellement visible par le Tavernier. */
    public static boolean serving(class_3222 player) {
        class_1799 held = player.method_6047();
        if (!(held.method_7909() instanceof TavernProductItem item)) {
            return ArtisanMastery.fail(player, "Tenez un plat ou une boisson de Tavernier.");
        }
        TavernRecipe recipe = TavernRecipeManager.byId(player.method_5682(),
            TavernProductItem.recipeId(held));
        // Only registered, valid, nourishing and alcohol-free products can be served, so a stack
        // whose recipe id no longer resolves, or any alcoholic drink, is refused before a portion
        // leaves the stack.
        if (recipe == null || !TavernProductItem.validProduct(held, recipe)
            || recipe.hunger() <= 0
            || recipe.alcohol().kind() != TavernAlcoholSettings.Kind.NONE) {
            return ArtisanMastery.fail(player,
                "Le service demande une portion nourrissante sans alcool, reconnue par le registre.");
        }
        // Reach starts at 3 blocks and grows by one per portee rank; the same value bounds the
        // look target and canServe's squared-distance check.
        double range = 3 + rank(player, "portee");
        class_1309 target = MagicCastContext.findLookTarget(player, player.method_37908(), range);
        if (!(target instanceof class_3222 first)
            || !canServe(player, first, range)) {
            return ArtisanMastery.fail(player, "Regardez un convive allié qui a faim, à portée de service.");
        }
        List<class_3222> guests = new ArrayList<>();
        guests.add(first);
        // With any banquet rank, up to two more servable players within 3 blocks of the first
        // guest (squared distance 9) join the list, so there are at most three guests.
        if (rank(player, "banquet") > 0) {
            player.method_51469().method_18766(
                p -> p != first && p != player && p.method_5858(first) <= 9.0
                    && canServe(player, p, range)).stream().limit(2L).forEach(guests::add);
        }
        // TavernServingPolicy decides from the stack count how many guests get a portion; the loop
        // indexes guests in list order, so the looked-at guest is always served first.
        int portions = TavernServingPolicy.portions(held.method_7947(), guests.size(), rank(player, "banquet") > 0);
        for (int i = 0; i < portions; i++) {
            class_3222 guest = guests.get(i);
            // A one-item copy is eaten through the product item's own consumption logic, which
            // applies the base nutrition and effects to the guest rather than to the Tavernier.
            class_1799 portion = held.method_46651(1);
            item.method_7861(portion, player.method_37908(), guest);
            int hunger = TavernServingPolicy.extraHunger(rank(player, "portion"), rank(player, "gourmand") > 0);
            float saturation = TavernServingPolicy.extraSaturation(rank(player, "equilibre"), rank(player, "gourmand") > 0);
            if (hunger > 0) {
                // Dividing by 2 * hunger cancels the doubling the hunger manager applies to the
                // saturation modifier: hunger 2 with 1.0 extra saturation gives a modifier of
                // 0.25, and 2 × 0.25 × 2 = 1.0 saturation added.
                guest.method_7344().method_7585(hunger, saturation / (2 * hunger));
            } else if (saturation > 0F) {
                // With no extra hunger, saturation is raised directly but capped at the guest's
                // current food level.
                guest.method_7344().method_7581(Math.min(guest.method_7344().method_7586(),
                    guest.method_7344().method_7589() + saturation));
            }
            // A Tavernier in creative mode keeps the stack; otherwise one item is removed per
            // served guest.
            if (!player.method_7337()) held.method_7934(1);
            guest.method_7353(RpText.info(RpDataManager.get(player).getDisplayName(player.method_7334().getName())
                + " vous sert " + recipe.label() + "."), true);
        }
        // Marking the inventory dirty and pushing screen-handler updates lets the client see the
        // reduced stack once the loop ends.
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        ArtisanMastery.feedback(player, "Service attentif : " + portions + " portion(s) réellement servie(s).",
            class_3417.field_20614);
        return portions > 0;
    }

    private static boolean canServe(class_3222 source, class_3222 guest, double range) {
        // A guest must be another living, non-spectator, non-downed player who is not full (food
        // below 20), within range, allied, and visible from the source's eye position.
        return guest != source && guest.method_5805() && !guest.method_7325() && !DeathManager.isDowned(guest)
            && guest.method_7344().method_7586() < 20
            && source.method_5858(guest) <= range * range
            && JobCombatSupport.allies(source, guest)
            && JobCombatSupport.visible(source, source.method_33571(), guest);
    }

    /** Diagnostic externe de la taverne de service. */
    public static boolean readService(class_3222 player) {
        // The first tavern whose service radius contains the player and that the player may manage
        // is used; if several overlap, stream order decides.
        TavernManager.Tavern tavern = TavernManager.all(player.method_5682()).stream()
            .filter(t -> t.withinServiceRadius(player) && TavernManager.canManage(player, t, false))
            .findFirst().orElse(null);
        if (tavern == null) return ArtisanMastery.fail(player, "Placez-vous dans une taverne que vous gérez.");
        List<class_3222> guests = player.method_51469().method_18766(
            p -> p != player && p.method_5805() && !p.method_7325() && tavern.withinServiceRadius(p));
        // Guests below 14 food count as needing restoration, a lower bar than canServe's below-20
        // test.
        long hungry = guests.stream().filter(p -> p.method_7344().method_7586() < 14).count();
        TavernWorkManager.View work = TavernWorkManager.view(player);
        // Remaining time is rounded up to whole seconds: 1 001 ms shows as 2 s and 1 000 ms as 1
        // s.
        ArtisanMastery.feedback(player, tavern.name + " : " + guests.size() + " convive(s), " + hungry
            + " à restaurer. " + (work.present()
                ? work.recipeLabel() + " : " + (work.ready() ? "prêt" : ((work.remainingMillis() + 999L) / 1_000L) + " s")
                : "Aucune préparation en cours."), class_3417.field_17481);
        return true;
    }
}
