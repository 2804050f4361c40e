/*
 * Hooks entity movement at two points of the same method. First, the collision-shape list passed
 * to the static resolver is replaced by the list MagicRuntime returns, built from the original
 * list. Then, on return, the requested and resolved movements go to MagicRuntime to be recorded.
 * Both injections use require = 1, so the mixin fails to apply if either target is not found.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.magic.MagicRuntime;

import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the live solid walls to an entity's movement as shapes it collides with, and credits a wall
 * that shortened the resolved movement.
 */
@Mixin(class_1297.class)
public abstract class EntityMagicBarrierCollisionMixin {
    /**
     * index = 4 is the zero-based position of the List argument (entity, movement, box, world,
     * list), so only the collision shapes are swapped.
     */
    @ModifyArg(
            method = "adjustMovementForCollisions(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/entity/Entity;adjustMovementForCollisions(Lnet/minecraft/entity/Entity;Lnet/minecraft/util/math/Vec3d;Lnet/minecraft/util/math/Box;Lnet/minecraft/world/World;Ljava/util/List;)Lnet/minecraft/util/math/Vec3d;"),
            index = 4,
            require = 1)
    private List<class_265> renrenixRp$solidWalls(class_1297 entity, class_243 movement, class_238 box, class_1937 world,
            List<class_265> collisions) {
        return MagicRuntime.barrierCollisionShapes(entity, movement, collisions);
    }

    /**
     * Runs at RETURN, after the resolver has used the replaced shapes. The result then reflects
     * any cut a wall made to the requested movement.
     */
    @Inject(method = "adjustMovementForCollisions(Lnet/minecraft/util/math/Vec3d;)Lnet/minecraft/util/math/Vec3d;",
            at = @At("RETURN"), require = 1)
    private void renrenixRp$creditWall(class_243 movement, CallbackInfoReturnable<class_243> result) {
        MagicRuntime.recordBarrierCollision((class_1297) (Object) this, movement, result.getReturnValue());
    }
}
