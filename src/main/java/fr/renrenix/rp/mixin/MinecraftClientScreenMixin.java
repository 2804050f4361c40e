/*
 * Intercepts every setScreen call to drop the Conquest intro screen and to swap certain screens
 * for this mod's HTML screens or ChippedAnvilScreen. After each call that reaches its end, it
 * refreshes WindowBranding. renrenixRp$getReplacement decides the swap. When it returns a
 * different screen, the original call is cancelled and method_1507 is called with the replacement
 * instead. The mod's own screens pass through unchanged.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.WindowBranding;
import fr.renrenix.rp.client.screen.RenrenixOptionsHtmlScreen;
import fr.renrenix.rp.client.screen.RenrenixOptionsNavigation;
import fr.renrenix.rp.client.screen.RenrenixPauseHtmlScreen;
import fr.renrenix.rp.client.screen.RenrenixTitleHtmlScreen;
import fr.renrenix.rp.client.screen.ChippedAnvilScreen;

import net.minecraft.class_310;
import net.minecraft.class_429;
import net.minecraft.class_433;
import net.minecraft.class_437;
import net.minecraft.class_442;
import net.minecraft.class_471;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public abstract class MinecraftClientScreenMixin {
    /**
     * Matched by fully qualified class name, so the code needs no compile-time reference to that
     * class.
     */
    private static final String CONQUEST_INTRO_SCREEN = "com.conquestrefabricated.client.gui.intro.IntroScreen";

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void renrenixRp$replaceVanillaMenus(class_437 screen, CallbackInfo ci) {
        // The Conquest intro screen is never shown.
        if (screen != null && CONQUEST_INTRO_SCREEN.equals(screen.getClass().getName())) {
            ci.cancel();
            return;
        }

        class_437 replacement = renrenixRp$getReplacement(screen);
        if (replacement == screen) return;

        // The replacement goes to method_1507. If that call reaches this hook again, the first
        // check in renrenixRp$getReplacement returns the replacement unchanged, so no loop forms.
        ci.cancel();
        ((class_310) (Object) this).method_1507(replacement);
    }

    private class_437 renrenixRp$getReplacement(class_437 screen) {
        if (screen instanceof RenrenixTitleHtmlScreen
                || screen instanceof RenrenixPauseHtmlScreen
                || screen instanceof RenrenixOptionsHtmlScreen) return screen;

        // An anvil screen whose method_25440 value isDedicatedTitle accepts is rebuilt by
        // ChippedAnvilScreen.create. Without field_1724 it falls through and is later returned
        // unchanged.
        if ((Object) screen instanceof class_471 anvil && ChippedAnvilScreen.isDedicatedTitle(anvil.method_25440())) {
            class_310 client = (class_310) (Object) this;
            if (client.field_1724 != null) {
                return ChippedAnvilScreen.create(
                        anvil.method_17577(),
                        client.field_1724.method_31548(),
                        anvil.method_25440());
            }
        }

        // class_442 and class_500 both map to a new RenrenixTitleHtmlScreen, and class_433 maps to
        // a new RenrenixPauseHtmlScreen.
        if ((Object) screen instanceof class_442 || (Object) screen instanceof class_500) {
            return new RenrenixTitleHtmlScreen();
        }
        if ((Object) screen instanceof class_433) {
            return new RenrenixPauseHtmlScreen();
        }
        if ((Object) screen instanceof class_429) {
            class_310 client = (class_310) (Object) this;
            // field_1755 is read at HEAD, before the original setScreen has run, and resolveParent
            // turns it into the options screen's parent.
            class_437 parent = RenrenixOptionsNavigation.resolveParent(client.field_1755);
            return new RenrenixOptionsHtmlScreen(parent, client.field_1690);
        }
        return screen;
    }

    @Inject(method = "setScreen", at = @At("TAIL"))
    private void renrenixRp$refreshBranding(class_437 screen, CallbackInfo ci) {
        // Runs at TAIL, which a cancelled call never reaches, so branding is refreshed only by
        // calls that complete.
        WindowBranding.tick((class_310) (Object) this);
    }
}
