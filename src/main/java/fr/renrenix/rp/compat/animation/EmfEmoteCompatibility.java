package fr.renrenix.rp.compat.animation;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.EmoteClientState;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1309;

/**
 * Entity Model Features can animate player models from resource packs, which would fight the
 * emote poses. When EMF is present, this registers the animation variable "renrenix_emote", true
 * while the rendered entity plays a Renrenix emote, so packs can pause their own animation. EMF
 * is reached by reflection: it is optional.
 */
public final class EmfEmoteCompatibility {
    static final String EMF_MOD_ID = "entity_model_features";
    static final String EMF_API = "traben.entity_model_features.EMFAnimationApi";
    public static final String VARIABLE = "renrenix_emote";
    private static boolean registered;

    private EmfEmoteCompatibility() {
    }

    /** Idempotent; an EMF without this API only logs a warning. */
    public static synchronized void register() {
        if (registered || !FabricLoader.getInstance().isModLoaded(EMF_MOD_ID)) return;
        registered = true;
        try {
            Class<?> api = Class.forName(EMF_API);
            Method currentEntity = api.getMethod("getCurrentEntity");
            Method register = api.getMethod("registerSingletonAnimationVariable",
                    String.class, String.class, String.class, BooleanSupplier.class);
            BooleanSupplier emoting = () -> {
                try {
                    return currentEntity.invoke(null) instanceof class_1309 living
                            && EmoteClientState.ownsRenderedPose(living);
                } catch (ReflectiveOperationException | RuntimeException exception) {
                    return false;
                }
            };
            register.invoke(null, RenrenixRpMod.MOD_ID, VARIABLE,
                    "Vrai pendant une emote Renrenix de l'entité rendue", emoting);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            RenrenixRpMod.LOGGER.warn("API d'animation EMF indisponible : variable {} non enregistrée.", VARIABLE);
        }
    }
}
