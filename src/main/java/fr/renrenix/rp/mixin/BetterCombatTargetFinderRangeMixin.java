/*
 * Widens the range the Better Combat target finder uses to search for attack candidates, so that
 * it also covers the custom melee ranges of the held weapons. At the head of
 * findAttackTargetResult, the first double argument is replaced with the largest valid value among
 * that argument and the configured main-hand and off-hand ranges. The target class is named by
 * string rather than by type reference.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;

import java.util.OptionalDouble;

import net.minecraft.class_1657;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo
@Mixin(targets = "net.bettercombat.client.collision.TargetFinder", remap = false)
public abstract class BetterCombatTargetFinderRangeMixin {
    @ModifyVariable(method = "findAttackTargetResult", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 1)
    private static double renrenixRp$includeConfiguredRangeInCandidateSearch(double betterCombatRange) {
        class_310 client = class_310.method_1551();
        class_1657 player = client.field_1724;
        // With no player, the range passes through unchanged.
        if (player == null) {
            return betterCombatRange;
        }
        OptionalDouble mainRange = CustomWeaponProfile.effectiveMeleeRange(player.method_6047());
        OptionalDouble offRange = CustomWeaponProfile.effectiveMeleeRange(player.method_6079());
        // An empty range becomes NaN, which the validity check then ignores.
        return renrenixRp$candidateSearchRange(
                betterCombatRange,
                mainRange.orElse(Double.NaN),
                offRange.orElse(Double.NaN)
        );
    }

    @Unique
    private static double renrenixRp$candidateSearchRange(
            double betterCombatRange,
            double mainHandConfiguredRange,
            double offHandConfiguredRange
    ) {
        // Say Better Combat passes 3.0, the main hand is configured to 4.5 and the off hand has no
        // range: the result is 4.5. If none of the three values is valid, the original argument is
        // returned as it was.
        double searchRange = renrenixRp$validRange(betterCombatRange) ? betterCombatRange : 0.0D;
        if (renrenixRp$validRange(mainHandConfiguredRange)) {
            searchRange = Math.max(searchRange, mainHandConfiguredRange);
        }
        if (renrenixRp$validRange(offHandConfiguredRange)) {
            searchRange = Math.max(searchRange, offHandConfiguredRange);
        }
        return searchRange > 0.0D ? searchRange : betterCombatRange;
    }

    @Unique
    private static boolean renrenixRp$validRange(double range) {
        // Rejects NaN, both infinities, zero and negative values.
        return Double.isFinite(range) && range > 0.0D;
    }
}
