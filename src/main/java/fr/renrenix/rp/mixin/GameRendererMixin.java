/*
 * This hooks three game-renderer steps. The returned field of view goes through the boundary-wall
 * adjustment, then the FOV lock policy, then the archer adjustment. The hand pass is skipped
 * during boat or camp cinematics. Entity targeting is replaced whenever the held stack has a
 * configured melee range. In that case the block hit keeps the reach from field_1761.method_2904,
 * while entities are traced along the look ray up to the weapon range or the first block in the
 * way, whichever is nearer.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.ArcherClientEffects;
import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.BoundaryWallClientEffect;
import fr.renrenix.rp.client.FirstPersonModeLock;
import fr.renrenix.rp.client.FovLockPolicy;
import fr.renrenix.rp.client.camp.CampCinematicClient;
import fr.renrenix.rp.combat.weapon.CustomWeaponProfile;

import java.util.OptionalDouble;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1533;
import net.minecraft.class_1675;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3966;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {
    @Inject(method = "getFov", at = @At("RETURN"), cancellable = true)
    private void renrenixRp$applyRenrenixFovPolicy(class_4184 camera, float tickDelta, boolean changingFov,
                                                     CallbackInfoReturnable<Double> callback) {
        // Order matters: the boundary adjustment sees the vanilla value first, FovLockPolicy
        // receives that adjusted value, and the archer adjustment runs last on the policy result.
        double boundaryAdjusted = BoundaryWallClientEffect.adjustFov(callback.getReturnValue());
        double rendered = ArcherClientEffects.adjustFov(FovLockPolicy.renderedFov(
                boundaryAdjusted,
                FirstPersonModeLock.shouldLockFov()));
        callback.setReturnValue(rendered);
    }

    @Inject(method = "renderHand", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$hideHandDuringBoatTravel(class_4587 matrices, class_4184 camera, float tickDelta,
                                                      CallbackInfo callback) {
        // While either cinematic is active, cancelling at HEAD skips the whole hand pass.
        if (BoatCinematicState.active() || CampCinematicClient.active()) {
            callback.cancel();
        }
    }

    @Inject(method = "updateTargetedEntity(F)V", at = @At("HEAD"), cancellable = true, require = 1)
    private void renrenixRp$targetEntityAtConfiguredWeaponRange(float tickDelta, CallbackInfo callback) {
        class_310 client = class_310.method_1551();
        OptionalDouble configured = renrenixRp$currentWeaponRange();
        class_1297 cameraEntity = client.method_1560();
        // Vanilla targeting runs untouched when the range is empty, or when there is no camera
        // entity, no field_1687 or no field_1761.
        if (configured.isEmpty() || cameraEntity == null || client.field_1687 == null
                || client.field_1761 == null) {
            return;
        }

        double entityRange = configured.getAsDouble();
        // The section opened by method_15396 is closed by method_15407 in finally, so a throw
        // during the trace still closes it.
        client.method_16011().method_15396("pick");
        try {
            // field_1692 is cleared first. A miss, or a hit on something that is neither
            // class_1309 nor class_1533, therefore leaves it null.
            client.field_1692 = null;

            // Interaction with blocks stays vanilla. Only entity selection uses
            // the weapon's Renrenix reach, so normal tools do not inherit it.
            double vanillaBlockRange = client.field_1761.method_2904();
            client.field_1765 = cameraEntity.method_5745(vanillaBlockRange, tickDelta, false);

            class_243 eye = cameraEntity.method_5836(tickDelta);
            class_243 direction = cameraEntity.method_5828(1.0F);
            class_243 end = eye.method_1019(direction.method_1021(entityRange));

            // Entities behind a block within the weapon range cannot become targets.
            class_239 obstruction = cameraEntity.method_5745(entityRange, tickDelta, false);
            // Example: a weapon range of 6 with a block hit 4 blocks from the eye gives min(36,
            // 16) = 16, so only entities nearer than that block can be picked. A miss of type
            // field_1333 passes infinity, which keeps the full 36.
            double maximumSquaredDistance = renrenixRp$maximumEntityTraceSquared(
                    entityRange,
                    obstruction == null || obstruction.method_17783() == class_239.class_240.field_1333
                            ? Double.POSITIVE_INFINITY
                            : eye.method_1025(obstruction.method_17784()));
            class_238 searchBox = cameraEntity.method_5829()
                    .method_18804(direction.method_1021(entityRange))
                    .method_1009(1.0, 1.0, 1.0);
            class_3966 entityHit = class_1675.method_18075(
                    cameraEntity,
                    eye,
                    end,
                    searchBox,
                    candidate -> !candidate.method_7325() && candidate.method_5863(),
                    maximumSquaredDistance);

            if (entityHit != null) {
                // Any entity hit replaces the block hit in field_1765, but only class_1309 or
                // class_1533 targets become field_1692.
                client.field_1765 = entityHit;
                class_1297 target = entityHit.method_17782();
                if (target instanceof class_1309 || target instanceof class_1533) {
                    client.field_1692 = target;
                }
            }
        } finally {
            client.method_16011().method_15407();
        }
        // Vanilla updateTargetedEntity is cancelled only after the custom pick has run, so its
        // results are not overwritten.
        callback.cancel();
    }

    @Unique
    private static double renrenixRp$maximumEntityTraceSquared(double entityRange,
                                                                double obstructionSquaredDistance) {
        double configuredSquared = entityRange * entityRange;
        // A non-finite or negative obstruction distance means nothing blocks the trace, so the
        // squared weapon range is returned as is.
        if (!Double.isFinite(obstructionSquaredDistance) || obstructionSquaredDistance < 0.0D) {
            return configuredSquared;
        }
        return Math.min(configuredSquared, obstructionSquaredDistance);
    }

    @Unique
    private static OptionalDouble renrenixRp$currentWeaponRange() {
        // Without field_1724 there is no held stack to read, so no range is reported and vanilla
        // targeting runs.
        class_310 client = class_310.method_1551();
        return client.field_1724 == null
                ? OptionalDouble.empty()
                : CustomWeaponProfile.effectiveMeleeRange(client.field_1724.method_6047());
    }
}
