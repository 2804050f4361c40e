package fr.renrenix.rp.example.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.renrenix.rp.example.ClientSession;
import java.util.List;
import net.minecraft.class_1088;
import net.minecraft.class_1100;
import net.minecraft.class_2960;
import org.junit.jupiter.api.Test;

/** The client's start loads the meshes of the alchemy table, the bench and the forge (the model loaders' plugins). */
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

    // ---- inside the game loader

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
