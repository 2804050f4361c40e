/*
 * Registers a client resource reload listener under a fixed id. After each reload it drops every
 * composed skin texture and failure mark, so skins are rebuilt from the reloaded layer images the
 * next time they are requested.
 */
package fr.renrenix.rp.client.skinrp;

import fr.renrenix.rp.skin.SkinRpFeature;

import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

public final class SkinRpClientResources {
    private static final class_2960 RELOAD_ID =
            new class_2960("renrenix_rp", "skin_rp_compositions");

    private SkinRpClientResources() {
    }

    public static void register() {
        if (!SkinRpFeature.isRuntimeApplicationEnabled()) {
            return;
        }
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return RELOAD_ID;
            }

            // The callback only schedules invalidation on the client thread with execute, which is
            // the thread textureFor composes on.
            @Override
            public void method_14491(class_3300 resourceManager) {
                // Recharger les ressources rend les anciennes textures composees obsoletes.
                class_310.method_1551().execute(SkinRpClientSkins::invalidateTextures);
            }
        });
    }
}
