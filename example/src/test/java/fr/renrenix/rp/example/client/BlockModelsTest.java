package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.renrenix.rp.client.magic.visual.MagicMatterShader;
import fr.renrenix.rp.example.ClientSession;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import net.fabricmc.fabric.api.client.rendering.v1.ColorProviderRegistry;
import net.minecraft.class_1088;
import net.minecraft.class_1100;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_326;
import net.minecraft.class_3298;
import org.junit.jupiter.api.Test;

/**
 * The client's start loads the meshes of the alchemy table, the bench and the forge (the model loaders' plugins), and
 * makes the client's registrations.
 */
class BlockModelsTest {
    @Test
    void theClientStartsWithTheMeshModelsResolved() {
        assertEquals("""
                Alice on the client
                renrenix_rp:block/alambic_renrenix AlchemyTableBlockModels$ImportedUnbakedModel
                renrenix_rp:block/alambic_renrenix_on AlchemyTableBlockModels$ImportedUnbakedModel
                renrenix_rp:block/alambic_renrenix_extension AlchemyTableBlockModels$ImportedUnbakedModel
                renrenix_rp:block/alambic_renrenix_extension_on AlchemyTableBlockModels$ImportedUnbakedModel
                renrenix_rp:block/banc_renrenix BenchBlockModels$ImportedUnbakedModel
                renrenix_rp:item/banc_renrenix BenchBlockModels$ImportedUnbakedModel
                renrenix_rp:block/forge_renrenix ForgeBlockModels$ImportedUnbakedModel
                renrenix_rp:block/forge_renrenix_on ForgeBlockModels$ImportedUnbakedModel
                renrenix_rp:item/forge_renrenix ForgeBlockModels$ImportedUnbakedModel
                """, ClientSession.inside(BlockModelsTest.class, "models"));
    }

    /**
     * The client's start gives each shaman relic its colour provider and registers the magic matter shader, whose file
     * does not ship: the atlas fallback stays, and a resource load that serves the file loads it.
     */
    @Test
    void theClientStartsWithTheRelicColoursAndTheMagicMatterShaderRegistered() {
        assertEquals("fire relic true shader false, reloaded with its file true", ClientSession.inside(BlockModelsTest.class, "relicsAndShader"));
    }

    // ---- inside the game loader

    static String relicsAndShader(ClientSession s) {
        class_326 fire = ColorProviderRegistry.ITEM.providers.get(ModItems.SHAMAN_FIRE_RELIC);
        String out = "fire relic " + (fire.getColor(new class_1799(ModItems.SHAMAN_FIRE_RELIC), 0) == ShamanSpiritType.FIRE.color())
                + " shader " + MagicMatterShader.available();
        s.client().field_1773.method_34538(id -> id.method_12832().equals("shaders/core/magic_matter.json")
                ? Optional.of(new class_3298("test", InputStream::nullInputStream)) : Optional.empty());
        return out + ", reloaded with its file " + MagicMatterShader.available();
    }

    /** Who plays on the started client, then each model id with the class of the model the loader gives for it. */
    static String models(ClientSession s) {
        StringBuilder out = new StringBuilder(s.client().field_1724.method_5477().getString() + " on the client\n");
        class_1088 loader = s.client().method_1554().modelLoader();
        for (String id : List.of("block/alambic_renrenix", "block/alambic_renrenix_on", "block/alambic_renrenix_extension",
                "block/alambic_renrenix_extension_on", "block/banc_renrenix", "item/banc_renrenix", "block/forge_renrenix",
                "block/forge_renrenix_on", "item/forge_renrenix")) {
            class_1100 model = loader.method_4726(new class_2960("renrenix_rp", id));
            out.append("renrenix_rp:").append(id).append(' ')
                    .append(model == null ? "none" : model.getClass().getName().replaceAll(".*\\.", "")).append('\n');
        }
        return out.toString();
    }
}
