package fr.renrenix.rp.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import fr.renrenix.rp.damage.CustomItemDamage;

import net.minecraft.class_1320;
import net.minecraft.class_1657;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * A melee attack with a weapon whose damage is set (/armes set degats|critique) deals a roll of
 * that range, or its critical damage, in place of the attack-damage attribute.
 */
@Mixin(class_1657.class)
public abstract class PlayerEntityCustomDamageMixin {
    @WrapOperation(
            method = "attack",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/player/PlayerEntity;getAttributeValue(Lnet/minecraft/entity/attribute/EntityAttribute;)D",
                    ordinal = 0),
            require = 1)
    private double renrenixRp$customWeaponDamage(class_1657 player, class_1320 attribute,
            Operation<Double> original) {
        return CustomItemDamage.impact(player.method_6047(), original.call(player, attribute));
    }
}
