// Stand-in for the game (Yarn: client.render.model.json.ModelVariant), written from the mod's callers.
package net.minecraft;

public class class_813 implements class_3665 {
    private final class_2960 field_4326; // location
    private final class_4590 field_4328; // rotation
    private final boolean field_4327; // uvLock
    private final int field_4325; // weight

    public class_813(class_2960 location, class_4590 rotation, boolean uvLock, int weight) {
        this.field_4326 = location;
        this.field_4328 = rotation;
        this.field_4327 = uvLock;
        this.field_4325 = weight;
    }

    public class_2960 method_3510() { return field_4326; } // getLocation

    @Override
    public boolean method_3512() { return field_4327; } // isUvLocked

    public int method_3511() { return field_4325; } // getWeight

    // client.render.model.json.ModelVariant$Deserializer
    public static class class_814 {
        protected class_2960 method_3514(com.google.gson.JsonObject object) { return new class_2960(object.get("model").getAsString()); } // deserializeModel

        private boolean method_3516(com.google.gson.JsonObject object) { return object.has("uvlock") && object.get("uvlock").getAsBoolean(); } // deserializeUvLock

        /**
         * A weight below 1 is returned as it stands in this stub, unlike the game, which rejects
         * it with a JSON parse error.
         */
        protected int method_3517(com.google.gson.JsonObject object) { return object.has("weight") ? object.get("weight").getAsInt() : 1; } // deserializeWeight
    }
}
