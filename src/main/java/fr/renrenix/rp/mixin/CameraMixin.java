/*
 * Overrides the camera at the end of each update with a scripted cinematic frame. Three sources
 * are polled in fixed priority: boat, then introduction, then camp. The first non-null frame sets
 * position and yaw and pitch through shadowed setters. With no active frame, the camera keeps the
 * values update computed.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.camp.CampCameraPath;
import fr.renrenix.rp.client.BoatCinematicState;
import fr.renrenix.rp.client.IntroCinematicState;
import fr.renrenix.rp.client.camp.CampCinematicClient;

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
public abstract class CameraMixin {
    /**
     * Shadowed setter taking x, y and z, used to place the camera.
     */
    @Shadow
    protected abstract void method_19327(double x, double y, double z);

    /**
     * Shadowed setter taking yaw and pitch, used to orient the camera.
     */
    @Shadow
    protected abstract void method_19325(float yaw, float pitch);

    @Inject(method = "update", at = @At("TAIL"))
    private void renrenixRp$applyIntroductionPath(class_1922 area, class_1297 focusedEntity, boolean thirdPerson, boolean inverseView, float tickDelta, CallbackInfo ci) {
        BoatCinematicState.Frame boatFrame = BoatCinematicState.currentFrame(class_310.method_1551());
        if (boatFrame != null) {
            method_19327(boatFrame.position().field_1352, boatFrame.position().field_1351, boatFrame.position().field_1350);
            method_19325(boatFrame.yaw(), boatFrame.pitch());
            // Returning here means a lower-priority source can never overwrite an active boat
            // frame.
            return;
        }
        IntroCinematicState.Frame frame = IntroCinematicState.currentFrame(class_310.method_1551());
        if (frame != null) {
            method_19327(frame.position().field_1352, frame.position().field_1351, frame.position().field_1350);
            method_19325(frame.yaw(), frame.pitch());
            return;
        }
        CampCameraPath.Point campFrame = CampCinematicClient.currentFrame(class_310.method_1551());
        if (campFrame != null) {
            // A camp point carries its own coordinates instead of a position vector.
            method_19327(campFrame.x(), campFrame.y(), campFrame.z());
            method_19325(campFrame.yaw(), campFrame.pitch());
        }
    }
}
