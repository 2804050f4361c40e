/*
 * After an arrow entity is built from a stack, rescales one value on it through
 * IvoryArrowBalancePolicy. This happens only on the server, only for the adventurez:ivory_arrow
 * item, and only when the policy accepts the installed adventurez version. The value is read with
 * method_7448, normalized, and written back with method_7438.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.jobs.archer.IvoryArrowBalancePolicy;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;
import net.minecraft.class_1665;
import net.minecraft.class_1744;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Post-applies this pack's Ivory-Arrow balance to Adventurez arrows on the
 * server, only for Adventurez versions the balance policy supports.
 */
@Mixin(class_1744.class)
public abstract class ArrowItemIvoryBalanceMixin {
    @Inject(method = "createArrow(Lnet/minecraft/world/World;Lnet/minecraft/item/ItemStack;Lnet/minecraft/entity/LivingEntity;)Lnet/minecraft/entity/projectile/PersistentProjectileEntity;", at = @At("RETURN"), require = 1)
    private void renrenixRp$normalizeIdentifiedIvory(class_1937 world, class_1799 stack,
            class_1309 owner, CallbackInfoReturnable<class_1665> cir) {
        // field_9236 is true for the client world; returning here keeps the change server-side, as
        // the class comment states.
        if (world.field_9236) {
            return;
        }

        class_2960 itemId = class_7923.field_41178.method_10221(stack.method_7909());
        if (!itemId.toString().equals("adventurez:ivory_arrow")) {
            return;
        }

        // The version string falls back to an empty string when no adventurez container is
        // present; supports decides what to do with it.
        String adventurezVersion = FabricLoader.getInstance().getModContainer("adventurez")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("");
        // Re-reads the registry id; after the check above it always equals adventurez:ivory_arrow.
        String identifiedArrowId = class_7923.field_41178.method_10221(stack.method_7909()).toString();

        class_1665 arrow = cir.getReturnValue();
        if (arrow != null && IvoryArrowBalancePolicy.supports(
                adventurezVersion, identifiedArrowId)) {
            arrow.method_7438(IvoryArrowBalancePolicy.normalized(arrow.method_7448()));
        }
    }
}
