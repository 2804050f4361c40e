/*
 * Decides, for one exact Polytone version string, whether a custom painting variant's JSON
 * describes a Conquest model turned in 45-degree steps that are not all right angles, and if so
 * yields the rotation as a matrix. rotationFor() validates the model identifier, angles and
 * offsets, and returns empty on any mismatch. markUncapped() calls the variant's
 * poly$setUncapped(true) through a method looked up once per runtime class.
 */
package fr.renrenix.rp.client.compat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Compatibility layer for one exact Polytone version: Conquest painting models rotated in
 * 45-degree steps that are not right angles receive an explicit rotation matrix.
 * Other versions or inputs do not receive this behaviour.
 */
public final class Polytone45DegreeCompatibility {
    public static final String MOD_ID = "polytone";
    public static final String SUPPORTED_VERSION = "1.20-3.5.26";

    private static final float RADIANS_PER_DEGREE = (float) (Math.PI / 180.0D);
    /**
     * Caches the public poly$setUncapped(boolean) lookup per class; when that method is missing,
     * get() throws this IllegalStateException.
     */
    private static final ClassValue<Method> UNCAPPED_SETTER = new ClassValue<>() {
        @Override
        protected Method computeValue(Class<?> type) {
            try {
                return type.getMethod("poly$setUncapped", boolean.class);
            } catch (NoSuchMethodException exception) {
                throw new IllegalStateException("Polytone " + SUPPORTED_VERSION
                        + " did not expose its uncapped-variant API on " + type.getName(), exception);
            }
        }
    };

    private Polytone45DegreeCompatibility() {
    }

    /** A matrix rotating yaw first, then applying pitch about the painting x axis. */
    public record Rotation(float xDegrees, float yDegrees) {
        public Matrix4f matrix() {
            Quaternionf rotation = new Quaternionf()
                    .rotationYXZ(-yDegrees * RADIANS_PER_DEGREE, -xDegrees * RADIANS_PER_DEGREE, 0.0f);
            return new Matrix4f().rotation(rotation);
        }
    }

    public static Optional<Rotation> rotationFor(String loadedPolytoneVersion, JsonElement custom) {
        // The version must match exactly; any other string, including null, yields empty.
        if (!SUPPORTED_VERSION.equals(loadedPolytoneVersion) || custom == null || !custom.isJsonObject()) {
            return Optional.empty();
        }
        JsonObject object = custom.getAsJsonObject();
        JsonElement model = object.get("model");
        if (model == null || !model.isJsonPrimitive() || !model.getAsJsonPrimitive().isString()
                || !isConquestModel(model.getAsString())) {
            return Optional.empty();
        }

        // Absent fields count as zero; non-numeric fields are rejected as NaN.
        float xDegrees = finiteNumberOrDefault(object, "x");
        float yDegrees = finiteNumberOrDefault(object, "y");
        // Negative multiples pass, since -45 % 45 is -0.0, which equals 0.0. A value of 30, or a
        // string value such as "45", is rejected.
        if (!Float.isFinite(xDegrees) || !Float.isFinite(yDegrees) || xDegrees % 45.0F != 0.0F || yDegrees % 45.0F != 0.0F) {
            return Optional.empty();
        }
        // Right-angle rotations are left to the regular rendering path.
        if (xDegrees % 90.0F == 0.0F && yDegrees % 90.0F == 0.0F) return Optional.empty();

        // Only unshifted models are handled.
        for (String axis : new String[] {"xoffset", "yoffset", "zoffset", "z"}) {
            // A non-numeric value reads as NaN, which is not equal to zero, so it also rejects the
            // model.
            if (finiteNumberOrDefault(object, axis) != 0.0F) return Optional.empty();
        }
        return Optional.of(new Rotation(xDegrees, yDegrees));
    }

    private static boolean isConquestModel(String identifier) {
        // The path after "conquest:" must be non-empty and use only a-z, 0-9, '/', '.', '_' and
        // '-'. For example, "conquest:painting/oak_1" passes and "conquest:Painting" fails.
        if (!identifier.startsWith("conquest:") || identifier.length() == "conquest:".length()) return false;
        for (int index = "conquest:".length(); index < identifier.length(); index++) {
            char character = identifier.charAt(index);
            if ((character < 'a' || character > 'z') && (character < '0' || character > '9')
                    && character != '/' && character != '.' && character != '_' && character != '-') {
                return false;
            }
        }
        return true;
    }

    private static float finiteNumberOrDefault(JsonObject object, String property) {
        JsonElement value = object.get(property);
        if (value == null) return 0.0F;
        // A JSON null, string, boolean, array or object yields NaN. A number too large for a float
        // becomes infinite. Both outcomes are rejected by every caller.
        if (value instanceof JsonPrimitive primitive && primitive.isNumber()) return primitive.getAsFloat();
        return Float.NaN;
    }

    public static void markUncapped(Object polytoneCustomVariant) {
        try {
            // Reflection failures while invoking, including an exception thrown by the setter
            // itself, surface as IllegalStateException.
            UNCAPPED_SETTER.get(polytoneCustomVariant.getClass()).invoke(polytoneCustomVariant, true);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException("Cannot mark the Conquest variant as uncapped with Polytone "
                    + SUPPORTED_VERSION, exception);
        }
    }
}
