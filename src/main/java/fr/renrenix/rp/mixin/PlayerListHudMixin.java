/*
 * Lets RenrenixTabRenderer take over drawing of the player list. On each render the renderer
 * receives the draw context, the scaled width, the shadowed field_2155 and method_1918 as the name
 * lookup for each entry. When it returns true the game's own render is cancelled; otherwise the
 * game draws the list itself. Every setVisible call is passed on after the game has applied it.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.RenrenixTabRenderer;

import net.minecraft.class_2561;
import net.minecraft.class_266;
import net.minecraft.class_269;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_355;
import net.minecraft.class_640;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_355.class)
public abstract class PlayerListHudMixin {
    @Shadow @Final private class_310 field_2155;

    @Shadow
    public abstract class_2561 method_1918(class_640 entry);

    @Inject(method = "render", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$renderPlayerList(
            class_332 context,
            int scaledWindowWidth,
            class_269 scoreboard,
            class_266 objective,
            CallbackInfo ci
    ) {
        if (RenrenixTabRenderer.render(context, scaledWindowWidth, field_2155, this::method_1918)) {
            ci.cancel();
        }
    }

    @Inject(method = "setVisible", at = @At("TAIL"))
    private void renrenixRp$resetTabCarouselWhenHidden(boolean visible, CallbackInfo ci) {
        RenrenixTabRenderer.onVisibilityChanged(visible);
    }
}
