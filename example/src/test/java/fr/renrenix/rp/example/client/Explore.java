package fr.renrenix.rp.example.client;

import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.example.ClientSession;
import java.util.UUID;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.class_1268;

class Explore {
    static String screen(ClientSession s) { return s.screen(); }

    static String click(ClientSession s) { return s.click(System.getProperty("explore.arg")); }

    static String character(ClientSession s) {
        StringBuilder out = new StringBuilder();
        out.append(s.click("start-character")).append(s.click("firstname")).append(s.line("!type Jean")).append(s.click("lastname")).append(s.line("!type Dupont"));
        out.append(s.click("identity-next")).append(s.click("description")).append(s.line("!type Grand et mince, aux cheveux bruns et au regard calme."));
        out.append(s.click("appearance-next")).append(s.click("skin-next")).append(s.click("summary-next")).append(s.click("submit-character"));
        String code = out.toString().replaceAll("(?s).*Votre code est (\\d+).*", "$1");
        out.append(s.line("/createid " + code + " mage"));
        return out.toString();
    }

    static String npc(ClientSession s, String name) {
        NpcManager.Npc npc = NpcManager.list(s.server()).stream().filter(n -> n.name.equals(name)).findFirst().orElseThrow();
        var entity = s.player().method_51469().method_14190(UUID.fromString(npc.entityUuid));
        return s.printed(() -> System.out.println("interact " + UseEntityCallback.EVENT.invoker().interact(s.player(), s.player().method_51469(), class_1268.field_5808, entity, null)))
                + s.line("!noop");
    }
}
