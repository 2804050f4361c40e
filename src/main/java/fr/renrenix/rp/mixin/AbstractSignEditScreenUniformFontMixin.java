package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.font.SignUniformFont;

import net.minecraft.class_7743;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Remplace la police de l'\u00E9cran d'\u00E9dition de panneau avant le premier
 * calcul de mise en page effectu\u00E9 par {@code init}.
 */
@Mixin(class_7743.class)
public abstract class AbstractSignEditScreenUniformFontMixin {
	/**
	 * Runs at HEAD so the wrapped renderer is already installed when init performs the first
	 * layout, and later layout uses it too.
	 */
	@Inject(method = "init", at = @At("HEAD"))
	private void renrenixRp$installUniformSignEditorFont(CallbackInfo ci) {
		ScreenAccessor screen = (ScreenAccessor) this;
		screen.renrenixRp$setTextRenderer(
				SignUniformFont.wrap(screen.renrenixRp$getTextRenderer()));
	}

}
