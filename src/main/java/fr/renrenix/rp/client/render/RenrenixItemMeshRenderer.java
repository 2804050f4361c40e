/*
 * Draws custom 3D meshes for the key items, the plaquette and the legacy guild card, using JSON
 * mesh files instead of baked item models. register() hooks CACHE into resource reloading and
 * installs one builtin renderer per item. Each renderer picks a mesh id, getModel fetches the
 * parsed batches through CACHE, which calls loadModel when it needs them, and render writes every
 * quad vertex into the buffer for that batch's texture. A mesh that fails to load becomes an empty
 * list, which render treats as "draw nothing".
 */
package fr.renrenix.rp.client.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.items.ModItems;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.BuiltinItemRendererRegistry;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3298;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_811;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RenrenixItemMeshRenderer {
    /**
     * Shared by all four key items registered in register(), so they all draw the same mesh.
     */
    private static final class_2960 KEY_MESH = model("cle");
    /**
     * Indexed by plaquette variant minus one, so its seven entries cover variants 1 through 7.
     */
    private static final class_2960[] PLAQUETTE_MESHES = {
        model("plaquette_1"),
        model("plaquette_2"),
        model("plaquette_3"),
        model("plaquette_4"),
        model("plaquette_5"),
        model("plaquette_6"),
        model("plaquette_7")
    };
    private static final ClientModelResourceCache<List<Batch>> CACHE = new ClientModelResourceCache<>(
        new class_2960("renrenix_rp", "item_mesh_resources")
    );

    private RenrenixItemMeshRenderer() {
    }

    public static void register() {
        // The cache is added as a reload listener here, before any renderer can ask it for a mesh.
        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(CACHE);
        registerKey(ModItems.CLE);
        registerKey(ModItems.CLE_CHAMBRE);
        registerKey(ModItems.CLE_PROPRIETE);
        registerKey(ModItems.CLE_GUILDE);
        // Unlike the keys, the plaquette and the legacy card choose their mesh per stack on every
        // render call.
        BuiltinItemRendererRegistry.INSTANCE.register(
            ModItems.PLAQUETTE,
            (stack, mode, matrices, consumers, light, overlay) -> render(
                plaquetteMesh(stack),
                stack,
                mode,
                matrices,
                consumers,
                light,
                overlay
            )
        );
        BuiltinItemRendererRegistry.INSTANCE.register(
            ModItems.CARTE_GUILDE_LEGACY,
            (stack, mode, matrices, consumers, light, overlay) -> render(
                plaquetteMesh(stack),
                stack,
                mode,
                matrices,
                consumers,
                light,
                overlay
            )
        );
    }

    private static void registerKey(class_1792 item) {
        BuiltinItemRendererRegistry.INSTANCE.register(
            item,
            (stack, mode, matrices, consumers, light, overlay) -> render(
                KEY_MESH,
                stack,
                mode,
                matrices,
                consumers,
                light,
                overlay
            )
        );
    }

    // Variants are numbered from 1.
    private static class_2960 plaquetteMesh(class_1799 stack) {
        // variantFor must return 1 to 7: variant 1 maps to index 0 and variant 7 to index 6, and
        // any other value throws ArrayIndexOutOfBoundsException.
        return PLAQUETTE_MESHES[GuildCardItem.variantFor(stack) - 1];
    }

    private static class_2960 model(String name) {
        // For example, "plaquette_3" becomes renrenix_rp:models/item/plaquette_3.mesh.json.
        return new class_2960("renrenix_rp", "models/item/" + name + ".mesh.json");
    }

    private static void render(
        class_2960 mesh,
        class_1799 stack,
        class_811 mode,
        class_4587 matrices,
        class_4597 consumers,
        int light,
        int overlay
    ) {
        List<Batch> model = getModel(mesh);
        // An empty list comes back when loadModel failed or the file had no batches, and returning
        // here skips the matrix calls below.
        if (model.isEmpty()) return;
        // Paired with method_22909 in the finally block, so the two calls stay balanced even if
        // writing a vertex throws.
        matrices.method_22903();
        try {
            class_4587.class_4665 entry = matrices.method_23760();
            Matrix4f position = entry.method_23761();
            Matrix3f normalMatrix = entry.method_23762();
            for (Batch batch : model) {
                // Each batch gets its own buffer from its texture, so one mesh can mix several
                // textures.
                class_4588 vertices = consumers.getBuffer(class_1921.method_23578(batch.texture()));
                for (Quad quad : batch.quads()) {
                    for (Vertex vertex : quad.vertices()) {
                        // The colour is fixed at opaque white, so only the texture colours the
                        // mesh, and all four vertices of a quad share the quad's single normal.
                        vertices.method_22918(position, vertex.x(), vertex.y(), vertex.z())
                            .method_1336(255, 255, 255, 255).method_22913(vertex.u(), vertex.v())
                            .method_22922(overlay).method_22916(light)
                            .method_23763(normalMatrix, quad.normalX(), quad.normalY(), quad.normalZ())
                            .method_1344();
                    }
                }
            }
        } finally {
            matrices.method_22909();
        }
    }

    private static List<Batch> getModel(class_2960 mesh) {
        return CACHE.get(mesh, RenrenixItemMeshRenderer::loadModel);
    }

    private static List<Batch> loadModel(class_2960 mesh) {
        try {
            // A missing resource makes orElseThrow throw, which the catch below turns into an
            // empty model.
            class_3298 resource = class_310.method_1551().method_1478().method_14486(mesh).orElseThrow();
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                List<Batch> loaded = new ArrayList<>();
                // Expected shape: "batches" holds objects with a "texture" id string and "quads",
                // and each quad has a three-number "normal" plus "vertices" of [x, y, z, u, v]
                // arrays.
                for (JsonElement batchElement : root.getAsJsonArray("batches")) {
                    JsonObject batchJson = batchElement.getAsJsonObject();
                    class_2960 texture = new class_2960(batchJson.get("texture").getAsString());
                    List<Quad> quads = new ArrayList<>();
                    for (JsonElement quadElement : batchJson.getAsJsonArray("quads")) {
                        JsonObject quadJson = quadElement.getAsJsonObject();
                        JsonArray normal = quadJson.getAsJsonArray("normal");
                        JsonArray vertices = quadJson.getAsJsonArray("vertices");
                        Vertex[] parsed = new Vertex[4];
                        // Exactly four vertices are read per quad: extra entries are ignored, and
                        // fewer than four throw, which discards the whole mesh.
                        for (int index = 0; index < parsed.length; index++) {
                            JsonArray vertex = vertices.get(index).getAsJsonArray();
                            parsed[index] = new Vertex(
                                vertex.get(0).getAsFloat(),
                                vertex.get(1).getAsFloat(),
                                vertex.get(2).getAsFloat(),
                                vertex.get(3).getAsFloat(),
                                vertex.get(4).getAsFloat()
                            );
                        }
                        quads.add(
                            new Quad(parsed, normal.get(0).getAsFloat(), normal.get(1).getAsFloat(), normal.get(2).getAsFloat())
                        );
                    }
                    // List.copyOf makes each batch's quad list unmodifiable, and the returned
                    // batch list is made unmodifiable the same way.
                    loaded.add(new Batch(texture, List.copyOf(quads)));
                }
                return List.copyOf(loaded);
            }
        } catch (Exception exception) {
            RenrenixRpMod.LOGGER.error("Impossible de charger le maillage d'objet {}", mesh, exception);
            // Logs the failure and returns an empty list, which render then skips.
            return List.of();
        }
    }

    private record Vertex(float x, float y, float z, float u, float v) {
    }

    /**
     * The normal is stored per quad rather than per vertex, which matches the single normal in the
     * JSON.
     */
    private record Quad(Vertex[] vertices, float normalX, float normalY, float normalZ) {
    }

    private record Batch(class_2960 texture, List<Quad> quads) {
    }
}
