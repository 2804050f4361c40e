/*
 * After the camera's update method finishes, this samples the ether shake offset for the current
 * client. If the offset is nonzero, it re-applies the rotation with method_19325, adding the
 * offset yaw to method_19330 and the offset pitch to method_19329. Because the hook runs at TAIL,
 * the offset is applied on top of whatever rotation update computed for this frame.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.magic.visual.EtherCameraShake;
import fr.renrenix.rp.client.magic.visual.EtherShakePulse;

import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class EtherCameraShakeMixin {
    @Shadow protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void renrenixRp$etherReleaseShake(class_1922 area, class_1297 focusedEntity, boolean thirdPerson,
                                               boolean inverseView, float tickDelta, CallbackInfo callback) {
        EtherShakePulse.Offset offset = EtherCameraShake.sample(class_310.method_1551());
        // When the offset is zero on both axes, the rotation is left as update set it and the
        // extra method_19325 call is skipped.
        if (offset.yaw() == 0.0F && offset.pitch() == 0.0F) {
            return;
        }

        class_4184 camera = (class_4184) (Object) this;
        method_19325(camera.method_19330() + offset.yaw(), camera.method_19329() + offset.pitch());
    }
}
