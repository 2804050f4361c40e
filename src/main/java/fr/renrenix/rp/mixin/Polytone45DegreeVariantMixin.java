/*
 * Intercepts the model variant deserializer named in the injection target at its head and, when
 * Polytone45DegreeCompatibility.rotationFor yields a rotation for the installed polytone version
 * and the incoming JSON, builds the class_813 itself from that rotation's matrix and returns it,
 * so the original method does not run. The three shadowed methods read model, uvlock and weight
 * from the same JSON object, so only the rotation differs from the result the original readers
 * would feed. The built variant goes through markUncapped before it is returned. An empty rotation
 * leaves the original deserializer to run as usual.
 */
package fr.renrenix.rp.mixin;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import fr.renrenix.rp.client.compat.Polytone45DegreeCompatibility;

import java.lang.reflect.Type;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2960;
import net.minecraft.class_4590;
import net.minecraft.class_813;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Priority 1_100 is above the Mixin default of 1000.
 */
@Mixin(value = class_813.class_814.class, priority = 1_100)
abstract class Polytone45DegreeVariantMixin {
    @Shadow
    protected abstract class_2960 method_3514(JsonObject json);

    @Shadow
    protected abstract int method_3517(JsonObject json);

    @Shadow
    private boolean method_3516(JsonObject json) {
        throw new AssertionError("Mixin shadow was not applied");
    }

    @Inject(
            method =
                    "deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lnet/minecraft/client/render/model/json/ModelVariant;",
            at = @At("HEAD"),
            cancellable = true)
    private void renrenix$repairOptionalPolytone45Degrees(
            JsonElement json,
            Type type,
            JsonDeserializationContext context,
            CallbackInfoReturnable<class_813> callback) {
        // When no polytone mod is loaded the version string is empty, and it is still handed to
        // rotationFor, which decides the outcome.
        String polytoneVersion = FabricLoader.getInstance().getModContainer("polytone")
                .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("");
        Optional<Polytone45DegreeCompatibility.Rotation> rotation =
                Polytone45DegreeCompatibility.rotationFor(polytoneVersion, json);
        if (rotation.isEmpty()) {
            return;
        }

        // Reached only after rotationFor returned a rotation; Gson's getAsJsonObject throws
        // IllegalStateException if the element is not an object.
        JsonObject variantJson = json.getAsJsonObject();
        class_2960 model = this.method_3514(variantJson);
        boolean uvLock = this.method_3516(variantJson);
        int weight = this.method_3517(variantJson);
        class_813 variant = new class_813(model, new class_4590(rotation.get().matrix()), uvLock, weight);
        Polytone45DegreeCompatibility.markUncapped(variant);
        // Setting a return value on this cancellable HEAD callback skips the original deserialize
        // body entirely.
        callback.setReturnValue(variant);
    }
}
