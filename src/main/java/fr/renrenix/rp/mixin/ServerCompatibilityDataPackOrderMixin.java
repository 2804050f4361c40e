/*
 * Passes the enabled data pack list through the same normalization at two points: when the server
 * first loads its packs and when resources are reloaded. This way, both paths apply an identical
 * ordering.
 */
package fr.renrenix.rp.mixin;

import fr.renrenix.rp.compat.CompatibilityDataPackOrder;

import java.util.Collection;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Garantit l'ordre effectif des data packs au chargement et au rechargement. */
@Mixin(MinecraftServer.class)
public abstract class ServerCompatibilityDataPackOrderMixin {

    /** Reçoit la liste calculée juste avant son application. */
    @ModifyArg(
            method = "loadDataPacks",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/resource/ResourcePackManager;setEnabledProfiles(Ljava/util/Collection;)V"
            ),
            index = 0
    )
    private static Collection<String> renrenix$placeDataOverridesAboveModData(Collection<String> selected) {
        // The argument is replaced just before it is handed to setEnabledProfiles, so the order
        // computed earlier in loadDataPacks is overridden at the last step.
        return CompatibilityDataPackOrder.normalizeServerSelection(selected);
    }

    /**
     * Préserve la priorité des surcharges lors d'un rechargement.
     */
    @ModifyVariable(
            method = "reloadResources",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private Collection<String> renrenix$preserveDataOverridePriorityOnReload(Collection<String> selected) {
        // The reload parameter is rewritten at method entry. Every later use within
        // reloadResources therefore sees the normalized order.
        return CompatibilityDataPackOrder.normalizeServerSelection(selected);
    }
}
