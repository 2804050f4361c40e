/*
 * Gives an item a fallback light level when LambDynamicLights reports zero and the stack is not
 * submerged. It gathers the item id's namespace and path, whether the stack carries any of four
 * torch or lantern tags, and, for block items, the default block state's luminance.
 * ModdedDynamicLightPolicy then turns these into the level to use.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.client.render.ModdedDynamicLightPolicy;

import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Supplies a fallback light level for items that LambDynamicLights leaves unlit.
 * The target is pseudo, so this mixin is skipped when LambDynamicLights is absent.
 */
@Pseudo
@Mixin(targets = "dev.lambdaurora.lambdynlights.api.item.ItemLightSources", remap = false)
public abstract class LambDynamicLightsItemMixin {
    /**
     * The tags are built once when the class loads, in both the "c" and "forge" namespaces, so
     * items tagged under either one count as lights.
     */
    private static final class_6862<class_1792> COMMON_TORCHES = lightTag("c", "torches");
    private static final class_6862<class_1792> COMMON_LANTERNS = lightTag("c", "lanterns");
    private static final class_6862<class_1792> FORGE_TORCHES = lightTag("forge", "torches");
    private static final class_6862<class_1792> FORGE_LANTERNS = lightTag("forge", "lanterns");

    @Inject(method = "getLuminance", at = @At("RETURN"), cancellable = true, remap = false)
    private static void renrenix$lightModdedBlocks(class_1799 stack, boolean submerged, CallbackInfoReturnable<Integer> cir) {
        // Any positive result from LambDynamicLights is kept as is, so the fallback only ever
        // fills in zero results and never lowers a level.
        if (submerged || cir.getReturnValueI() > 0) return;
        class_2960 id = class_7923.field_41178.method_10221(stack.method_7909());
        boolean taggedLight = stack.method_31573(COMMON_TORCHES) || stack.method_31573(COMMON_LANTERNS)
                || stack.method_31573(FORGE_TORCHES) || stack.method_31573(FORGE_LANTERNS);
        // Items that are not block items pass 0. Block items pass the luminance of the block's
        // default state, not of any placed state.
        int blockLuminance = stack.method_7909() instanceof class_1747 blockItem
                ? blockItem.method_7711().method_9564().method_26213()
                : 0;
        int luminance = ModdedDynamicLightPolicy.fallbackLuminance(id.method_12836(), id.method_12832(), blockLuminance, taggedLight);
        // A zero from the policy leaves the original zero return untouched.
        if (luminance > 0) {
            cir.setReturnValue(luminance);
        }
    }

    private static class_6862<class_1792> lightTag(String namespace, String path) {
        return class_6862.method_40092(class_7924.field_41197, new class_2960(namespace, path));
    }
}
