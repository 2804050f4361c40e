/*
 * Loads authored fence-gate geometry for four wood kinds, but only when every resource listed for
 * that wood has bytes whose SHA-256 digest matches a fixed value. load reads and checks those
 * files through the caller's lookup function and parses them as JSON. It picks the closed and open
 * blockstate variants for one facing and in_wall value, then follows each model's parent chain to
 * its element boxes. faces turns a Model from the returned Pair into per-side corner lists, using
 * CORNERS and the Pair's shared yaw turn.
 */
package fr.renrenix.rp.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.class_243;

/** Exact authored fence-gate geometry, accepted only from the self-contained inspected vanilla set. */
final class OpenableAuthoredGateModels {
    /**
     * Size cap of 65536 bytes; matches rejects any resource larger than this before hashing it.
     */
    static final int LIMIT = 64 * 1024;
    /**
     * Maps wood name to resource id to lowercase hex digest. load demands every id in the inner
     * map, and model refuses any parent outside it, so each inner map is also the complete set of
     * files a gate may draw on.
     */
    static final Map<String, Map<String, String>> HASHES = Map.ofEntries(
            Map.entry("bamboo", Map.ofEntries(
                    Map.entry("minecraft:blockstates/bamboo_fence_gate.json", "58638396b37d3340b1ce9cde345bb15ae227584d27113a789434c5ab9ba8a3a0"),
                    Map.entry("minecraft:models/block/bamboo_fence_gate.json", "fdb94607674c72edb3752e8ef0cb32604abb88173846871d6b2355c7f241f98c"),
                    Map.entry("minecraft:models/block/template_custom_fence_gate.json", "22a45935dd09ac2cfd6209c7870a1594972cb5bfb5dffc56d5a392e9f2b1130f"),
                    Map.entry("minecraft:models/block/bamboo_fence_gate_open.json", "28055a9f5553c0967b1acc1763ffa038499bdb92a5a68c09d07e3f48f50465a0"),
                    Map.entry("minecraft:models/block/template_custom_fence_gate_open.json", "edc4441b492411d062ba63bb4f709282f7ab2beb1ddbcc5c7ebce967e19a946f"),
                    Map.entry("minecraft:models/block/bamboo_fence_gate_wall.json", "60c8a20b1a64e6a61eee6a479c501176325704dd69263ba8d07d2019f91150cf"),
                    Map.entry("minecraft:models/block/template_custom_fence_gate_wall.json", "69197953e7822180a9ddeebf3aca05da656d71736ac41ae32c015e85261df7b4"),
                    Map.entry("minecraft:models/block/bamboo_fence_gate_wall_open.json", "1bbf25ef2ce8efea9823a00d8ae484908ef97cdc297f307e3f1973dac41ece3b"),
                    Map.entry("minecraft:models/block/template_custom_fence_gate_wall_open.json", "b8692dc4f238b6d177bd7f9515da847d82c7f971845eba00a6a5f8c5fb3d2ca9"))),
            Map.entry("dark_oak", Map.ofEntries(
                    Map.entry("minecraft:blockstates/dark_oak_fence_gate.json", "2d61e654de611cbbf779c6fc6e7dc309967ba415edce5890a0d72270a34000d6"),
                    Map.entry("minecraft:models/block/dark_oak_fence_gate_closed.json", "99e7d3992e389267343602842f28f3ec646e28512752461689b0eb3788f1ed25"),
                    Map.entry("minecraft:models/block/dark_oak_fence_gate_open.json", "e2f15cfe3ae3ea40e13dba276b7695f082163ca5c75e41c86d2890a56ffc479c"),
                    Map.entry("minecraft:models/block/dark_oak_wall_gate_closed.json", "fb9363692f3328204bc2417cef1abb885a2e026b1957bb74f2c32c1ff45b4751"),
                    Map.entry("minecraft:models/block/dark_oak_wall_gate_open.json", "ca4014340a657ca561f2bc9b69ce73f054ae8b2ccf1279e51ff5f7f7cba72d38"))),
            Map.entry("jungle", Map.ofEntries(
                    Map.entry("minecraft:blockstates/jungle_fence_gate.json", "a7ef5d5dd582b9eb10d28adff81c2cc76699939976a25408de2396bd6142148d"),
                    Map.entry("minecraft:models/block/jungle_fence_gate.json", "8fc4eeec20c71d8b5806a13568cab9a6f930de651b0b46dd4f311b63fb186433"),
                    Map.entry("minecraft:models/block/jungle_fence_gate_open.json", "68afc10dc8c4cea1fc8f1e627aae8dfa1b6900abc48665da71fdfca92a4939e6"),
                    Map.entry("minecraft:models/block/jungle_fence_gate_wall.json", "8fc4eeec20c71d8b5806a13568cab9a6f930de651b0b46dd4f311b63fb186433"),
                    Map.entry("minecraft:models/block/jungle_fence_gate_wall_open.json", "68afc10dc8c4cea1fc8f1e627aae8dfa1b6900abc48665da71fdfca92a4939e6"))),
            Map.entry("warped", Map.ofEntries(
                    Map.entry("minecraft:blockstates/warped_fence_gate.json", "5ae76f8778ce80b016f2c7fa661a025df33f946c64b78b2b8cc1437616b68714"),
                    Map.entry("minecraft:models/block/warped_fence_gate.json", "f061302822ea99d68bc84bd6fa8d7ac1b7828ecd15d378ecfe994d1ce6c4cd37"),
                    Map.entry("minecraft:models/block/warped_fence_gate_open.json", "1583e37b7cb36b8323fce61ef18c86d6d562e402cb3c940d328b061e196d4338"),
                    Map.entry("minecraft:models/block/warped_fence_gate_wall.json", "e4a643bdf48282a73f20c2b14a58c8d337e1df8a38f709296919d8c5ac1ea8d5"),
                    Map.entry("minecraft:models/block/warped_fence_gate_wall_open.json", "2e8af09dc5993206b0fbee9213429e620ef0bb8560b54954e2929c6201e70116"))));

    private OpenableAuthoredGateModels() {
    }

    /**
     * Returns null for an unknown wood, a missing, empty, oversized or mismatched file, a missing
     * variant, any x rotation, or closed and open variants with different y. Exceptions thrown by
     * model propagate. For example, "jungle", false, "north" looks up
     * "facing=north,in_wall=false,open=false" and the same key ending "true".
     */
    static Pair load(String wood, boolean inWall, String horizontal, Function<String, byte[]> resources) {
        Map<String, String> expected = HASHES.get(wood);
        if (expected == null) {
            return null;
        }
        // Every file is checked before the variants are read, and the first failure returns at
        // once. Map.ofEntries gives no fixed iteration order, so which files were fetched before
        // that failure may vary.
        Map<String, JsonObject> json = new HashMap<>();
        for (Map.Entry<String, String> entry : expected.entrySet()) {
            byte[] bytes = resources.apply(entry.getKey());
            if (!matches(bytes, entry.getValue())) {
                return null;
            }
            json.put(entry.getKey(), JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject());
        }
        JsonObject variants = json.get("minecraft:blockstates/" + wood + "_fence_gate.json").getAsJsonObject("variants");
        String prefix = "facing=" + horizontal + ",in_wall=" + inWall + ",open=";
        JsonObject closed = variants.getAsJsonObject(prefix + "false");
        JsonObject open = variants.getAsJsonObject(prefix + "true");
        // Only yaw is carried into the Pair, so a variant that also tilts around x cannot be
        // represented and is refused.
        if (closed == null || open == null || closed.has("x") || open.has("x")) {
            return null;
        }
        // The blockstate y is negated to give the turn used by faces, so y 90 becomes -90. A
        // single turn is shared by both models, which is why the two variants must agree.
        int closedTurn = closed.has("y") ? -closed.get("y").getAsInt() : 0;
        int openTurn = open.has("y") ? -open.get("y").getAsInt() : 0;
        if (closedTurn != openTurn) {
            return null;
        }
        return new Pair(model(modelPath(closed.get("model").getAsString()), json, 0),
                model(modelPath(open.get("model").getAsString()), json, 0), closedTurn);
    }

    /**
     * False for null, empty or over-LIMIT input. HexFormat.of() produces lowercase hex, so the
     * expected string must also be lowercase to compare equal.
     */
    static boolean matches(byte[] bytes, String hash) {
        if (bytes == null || bytes.length == 0 || bytes.length > LIMIT) {
            return false;
        }
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)).equals(hash);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * "minecraft:block/x" becomes "minecraft:models/block/x.json", and an id without a colon gets
     * the "minecraft" namespace.
     */
    private static String modelPath(String id) {
        int separator = id.indexOf(':');
        String namespace = separator < 0 ? "minecraft" : id.substring(0, separator);
        String path = separator < 0 ? id : id.substring(separator + 1);
        return namespace + ":models/" + path + ".json";
    }

    /**
     * Walks up parent links until an object has "elements". Past depth 8 the chain is treated as
     * cyclic and the method throws.
     */
    private static Model model(String path, Map<String, JsonObject> json, int depth) {
        if (depth > 8) {
            throw new IllegalArgumentException("Cyclic inspected gate parent");
        }
        JsonObject object = json.get(path);
        if (object == null) {
            throw new IllegalArgumentException("Uninspected gate parent " + path);
        }
        // Geometry comes only from the first object in the chain that has elements; any elements
        // further up are not read.
        if (!object.has("elements")) {
            return model(modelPath(object.get("parent").getAsString()), json, depth + 1);
        }
        List<Element> elements = new ArrayList<>();
        for (JsonElement raw : object.getAsJsonArray("elements")) {
            JsonObject element = raw.getAsJsonObject();
            OpenableAnimationMath.Transform rotation = null;
            if (element.has("rotation")) {
                JsonObject value = element.getAsJsonObject("rotation");
                // Rescaled rotations are refused outright rather than approximated.
                if (value.has("rescale") && value.get("rescale").getAsBoolean()) {
                    throw new IllegalArgumentException("Uninspected rescaled gate");
                }
                // The rotation origin goes through point, so it uses the same 1/16 block units as
                // from and to.
                class_243 origin = point(value.getAsJsonArray("origin"));
                rotation = new OpenableAnimationMath.Transform(origin.field_1352, origin.field_1351, origin.field_1350,
                        OpenableAnimationMath.Axis.valueOf(value.get("axis").getAsString().toUpperCase(Locale.ROOT)),
                        value.get("angle").getAsFloat());
            }
            // Sides are the element's face keys in JSON order; faces emits one Face per key in
            // that order.
            elements.add(new Element(point(element.getAsJsonArray("from")), point(element.getAsJsonArray("to")),
                    rotation, new ArrayList<>(element.getAsJsonObject("faces").keySet())));
        }
        return new Model(elements);
    }

    /**
     * Converts a pixel triple to block units, e.g. [8, 16, 0] becomes (0.5, 1.0, 0.0).
     */
    private static class_243 point(JsonArray values) {
        return new class_243(values.get(0).getAsDouble() / 16.0,
                values.get(1).getAsDouble() / 16.0, values.get(2).getAsDouble() / 16.0);
    }

    /**
     * Each corner gets the element's own rotation first (in corner), then the blockstate yaw about
     * the block centre (0.5, 0, 0.5). Face.element records the element's index in the model.
     */
    static List<Face> faces(Model model, int turn) {
        List<Face> result = new ArrayList<>();
        OpenableAnimationMath.Transform blockstate = new OpenableAnimationMath.Transform(0.5, 0.0, 0.5,
                OpenableAnimationMath.Axis.Y, turn);
        for (int index = 0; index < model.elements.size(); index++) {
            Element element = model.elements.get(index);
            for (String side : element.sides) {
                result.add(new Face(index, side, Arrays.stream(CORNERS.get(side))
                        .mapToObj(element::corner).map(point -> OpenableMeshGeometry.rotate(point, blockstate)).toList()));
            }
        }
        return List.copyOf(result);
    }

    /**
     * Both models share one turn, which load has checked is the same for the closed and open
     * variants.
     */
    record Pair(Model closed, Model opened, int turn) {
    }

    record Model(List<Element> elements) {
        Model {
            elements = List.copyOf(elements);
        }
    }

    record Element(class_243 low, class_243 high, OpenableAnimationMath.Transform rotation, List<String> sides) {
        Element {
            sides = List.copyOf(sides);
        }

        /**
         * Bit 4 picks high x, bit 2 high y and bit 1 high z. For example, index 6 gives (high x,
         * high y, low z).
         */
        class_243 corner(int index) {
            class_243 point = new class_243((index & 4) == 0 ? low.field_1352 : high.field_1352,
                    (index & 2) == 0 ? low.field_1351 : high.field_1351,
                    (index & 1) == 0 ? low.field_1350 : high.field_1350);
            return rotation == null ? point : OpenableMeshGeometry.rotate(point, rotation);
        }
    }

    record Face(int element, String side, List<class_243> points) {
        Face {
            points = List.copyOf(points);
        }
    }

    /**
     * Corner indices per side in a fixed order. Every north index has bit 1 clear (low z), every
     * up index has bit 2 set (high y), and every east index has bit 4 set (high x).
     */
    static final Map<String, int[]> CORNERS = Map.of(
            "north", new int[]{4, 0, 2, 6}, "east", new int[]{5, 4, 6, 7}, "south", new int[]{1, 5, 7, 3},
            "west", new int[]{0, 1, 3, 2}, "up", new int[]{3, 7, 6, 2}, "down", new int[]{0, 4, 5, 1});
}
