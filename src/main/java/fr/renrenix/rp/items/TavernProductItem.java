/*
 * Drinkable tavern product whose effects come from the live server recipe registry, not from
 * values stored on the stack. Using it starts a 32-tick use at once on the client, while the
 * server looks up the recipe named in the stack tag and checks the product's metadata before
 * allowing use. When use completes, the server checks again, then applies hunger, saturation and
 * the configured status effects within the tavern config limits. It records the use statistic and
 * removes one item unless the player is in creative mode. The static readers parse the stack tag
 * for the recipe id, the producer name and the full producer metadata.
 */
package fr.renrenix.rp.items;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.jobs.tavern.TavernAlcoholSettings;
import fr.renrenix.rp.jobs.tavern.TavernConsumableEffect;
import fr.renrenix.rp.jobs.tavern.TavernProductPolicy;
import fr.renrenix.rp.jobs.tavern.TavernRecipe;
import fr.renrenix.rp.jobs.tavern.TavernRecipeManager;
import fr.renrenix.rp.jobs.tavern.TavernStockClaim;
import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1291;
import net.minecraft.class_1293;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3468;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

import org.jetbrains.annotations.Nullable;

/** Produit consommable individuel indépendant des blocs et de leur contexte. */
public final class TavernProductItem extends class_1792 {
    private static final int USE_TICKS = 32;

    /**
     * Caps the stack size at 16.
     */
    public TavernProductItem(class_1792.class_1793 settings) { super(settings.method_7889(16)); }

    @Override public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // The client starts using the item without checking. The server below decides whether use
        // really proceeds.
        if (world.field_9236) { user.method_6019(hand); return class_1271.method_22428(stack); }
        MinecraftServer server = world.method_8503();
        TavernRecipe recipe = server == null ? null : TavernRecipeManager.byId(server, recipeId(stack));
        if (recipe != null && validProduct(stack, recipe)) { user.method_6019(hand); return class_1271.method_22428(stack); }
        if (user instanceof class_3222 player) player.method_7353(RpText.error("Ce produit n'est plus reconnu par le registre des tavernes."), true);
        return class_1271.method_22431(stack);
    }

    /**
     * Runs again on the server at the end of use because the registry or the stack may have
     * changed since use began. On failure the stack is returned unconsumed.
     */
    @Override public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        if (world.field_9236 || !(user instanceof class_3222 player)) return stack;
        MinecraftServer server = world.method_8503();
        TavernRecipe recipe = server == null ? null : TavernRecipeManager.byId(server, recipeId(stack));
        if (recipe == null || !validProduct(stack, recipe)) { player.method_7353(RpText.error("Ce produit n'est plus reconnu par le registre des tavernes."), true); return stack; }
        // Vanilla hunger adds food × modifier × 2 saturation, so the modifier is saturation / (2 ×
        // hunger) to give exactly the recipe's saturation. For hunger 4 and saturation 6 it is
        // 0.75, and 4 × 0.75 × 2 = 6. With hunger 0 the modifier is 0, so saturation alone adds
        // nothing.
        if (recipe.hunger() > 0 || recipe.saturation() > 0f) player.method_7344().method_7585(recipe.hunger(), recipe.hunger() <= 0 ? 0f : recipe.saturation() / (2f * recipe.hunger()));
        RenrenixConfig.TavernSettings settings = RenrenixConfig.get(server).taverns;
        if (effectsAllowed(recipe, settings)) for (TavernConsumableEffect configured : recipe.effects()) applyConfiguredEffect(player, configured, recipe.alcohol(), settings);
        player.method_7259(class_3468.field_15372.method_14956(this));
        // Creative players keep the item, while the use statistic is still counted.
        if (!player.method_31549().field_7477) stack.method_7934(1);
        return stack;
    }

    @Override public int method_7881(class_1799 stack) { return USE_TICKS; }
    @Override public class_1839 method_7853(class_1799 stack) { return class_1839.field_8950; }

    @Override public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
        String recipeId = recipeId(stack);
        if (recipeId.isBlank()) {
            tooltip.add(class_2561.method_43470("Produit sans référence valide").method_27692(class_124.field_1061));
            return;
        }
        tooltip.add(class_2561.method_43470("Recette : " + recipeId).method_27692(class_124.field_1080));
        String producer = producerName(stack);
        if (!producer.isBlank()) {
            tooltip.add(class_2561.method_43470("Préparé par " + producer).method_27692(class_124.field_1063));
        }
        tooltip.add(class_2561.method_43470("Valeurs contrôlées par le registre des tavernes").method_27692(class_124.field_1063));
    }

    /**
     * Returns an empty string when the tag or the product flag is missing, which the tooltip and
     * the registry lookup treat as "no reference". The id is normalized here, whereas metadata()
     * passes the raw tag string.
     */
    public static String recipeId(class_1799 stack) {
        class_2487 nbt = nbt(stack);
        return nbt == null || !nbt.method_10577("RenrenixTavernProduct") ? "" : TavernProductPolicy.normalizeRecipeId(nbt.method_10558("RenrenixTavernRecipe"));
    }

    public static String producerName(class_1799 stack) {
        class_2487 nbt = nbt(stack);
        return nbt == null ? "" : nbt.method_10558("RenrenixTavernProducerName").strip();
    }

    /**
     * Empty unless the product flag and the producer UUID are present and the policy's valid()
     * accepts the assembled record. A missing int or long key reads as 0 and is left for valid()
     * to judge.
     */
    public static Optional<TavernProductPolicy.Metadata> metadata(class_1799 stack) {
        class_2487 nbt = nbt(stack);
        if (nbt == null || !nbt.method_10577("RenrenixTavernProduct")) return Optional.empty();
        if (!nbt.method_25928("RenrenixTavernProducerUuid")) return Optional.empty();
        String producerUuid = nbt.method_25926("RenrenixTavernProducerUuid").toString();
        TavernProductPolicy.Metadata metadata = new TavernProductPolicy.Metadata(nbt.method_10558("RenrenixTavernRecipe"),
                producerUuid, nbt.method_10550("RenrenixTavernProducerCode"),
                nbt.method_10537("RenrenixTavernProducedAt"));
        return metadata.valid() ? Optional.of(metadata) : Optional.empty();
    }

    /**
     * A stack counts as valid only if it is this item, carries valid metadata, is not blocked by a
     * stock claim, and the policy allows its recipe id against the live recipe's id.
     */
    public static boolean validProduct(class_1799 stack, TavernRecipe liveRecipe) {
        return stack != null && !stack.method_7960() && stack.method_7909() instanceof TavernProductItem
                && liveRecipe != null && !metadata(stack).isEmpty()
                && !TavernStockClaim.blocksConsumption(stack)
                && TavernProductPolicy.canConsume(
                        recipeId(stack), liveRecipe.id(), true);
    }

    /**
     * Since && binds tighter than ||, a non-alcoholic recipe needs only the global consumable
     * switch. An alcoholic one also needs both the server alcohol switch and its own alcohol flag.
     */
    private static boolean effectsAllowed(TavernRecipe recipe, RenrenixConfig.TavernSettings settings) {
        if (settings == null || !settings.consumableEffectsEnabled) return false;
        TavernAlcoholSettings alcohol = recipe.alcohol();
        return alcohol.kind() == TavernAlcoholSettings.Kind.NONE || settings.alcoholEffectsEnabled && alcohol.effectsEnabled();
    }

    /**
     * Silently skips disabled entries, unparsable ids and ids with no registered status effect, so
     * one bad entry does not stop the others.
     */
    private static void applyConfiguredEffect(class_3222 player, TavernConsumableEffect configured,
                                              TavernAlcoholSettings alcohol, RenrenixConfig.TavernSettings settings) {
        if (configured == null || !configured.enabled()) return;
        class_2960 identifier = class_2960.method_12829(configured.effectId());
        if (identifier == null) return;
        class_1291 effect = class_7923.field_41174.method_17966(identifier).orElse(null);
        if (effect == null) return;
        // Duration is capped by the server maximum and, for alcohol, by the alcohol's effect time.
        // For example, 120 s configured with a 90 s maximum and 60 s alcohol gives 60 s, which is
        // 1200 ticks.
        int duration = Math.min(configured.durationSeconds(), settings.maximumConsumableEffectSeconds);
        if (alcohol.kind() != TavernAlcoholSettings.Kind.NONE) duration = Math.min(duration, alcohol.effectSeconds());
        player.method_6092(new class_1293(effect, duration * 20, configured.amplifier()));
    }

    private static class_2487 nbt(class_1799 stack) {
        return stack == null || stack.method_7960() || !stack.method_7985() ? null : stack.method_7969();
    }
}
