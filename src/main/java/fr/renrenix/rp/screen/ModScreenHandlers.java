/*
 * Registers the NPC equipment screen handler type through Fabric's simple registry while the class
 * is being initialized. Calling the empty register() method loads the class and so runs that
 * registration.
 */
package fr.renrenix.rp.screen;

import net.fabricmc.fabric.api.screenhandler.v1.ScreenHandlerRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_3917;

public final class ModScreenHandlers {
    public static final class_3917<NpcEquipmentScreenHandler> NPC_EQUIPMENT = ScreenHandlerRegistry.registerSimple(
            new class_2960("renrenix_rp", "npc_equipment"), NpcEquipmentScreenHandler::new);

    private ModScreenHandlers() {
    }

    public static void register() {
    }
}
