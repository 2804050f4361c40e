/*
 * Adds administrator-only set durabilite and reset durabilite subcommands to a root supplied by
 * the caller. They change the custom durability of the single armor piece in the main hand of the
 * sender or of a chosen player, and each change is written to the staff audit log.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import fr.renrenix.rp.armor.ArmorEquipmentResolver;
import fr.renrenix.rp.armor.CustomArmorDurability;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_3222;

final class ArmorDurabilityCommands {
    private ArmorDurabilityCommands() {}

    /**
     * set accepts 1 to 1,000,000, while reset passes 0. change reads 0 as the reset marker, so set
     * can never trigger a reset.
     */
    static void attach(LiteralArgumentBuilder<class_2168> root) {
        root.then(class_2170.method_9247("set").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("durabilite").then(class_2170
                        .method_9244("valeur", IntegerArgumentType.integer(1, 1_000_000))
                        .executes(c -> change(c.getSource(), c.getSource().method_9207(),
                                IntegerArgumentType.getInteger(c, "valeur")))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(c -> change(c.getSource(), class_2186.method_9315(c, "joueur"),
                                        IntegerArgumentType.getInteger(c, "valeur")))))));
        root.then(class_2170.method_9247("reset").requires(RenrenixPermissions::isAdministrator)
                .then(class_2170.method_9247("durabilite")
                        .executes(c -> change(c.getSource(), c.getSource().method_9207(), 0))
                        .then(class_2170.method_9244("joueur", class_2186.method_9305())
                                .executes(c -> change(c.getSource(), class_2186.method_9315(c, "joueur"), 0)))));
    }

    private static int change(class_2168 source, class_3222 player, int maximum) {
        // Permission is checked again here even though both literals already require it.
        if (!RenrenixPermissions.isAdministrator(source)) return 0;
        class_1799 stack = player.method_6047();
        // Rejects an empty hand, a stack that resolves to no armor slot, and any stack larger than
        // one, e.g. two identical pieces held together.
        if (stack.method_7960() || ArmorEquipmentResolver.resolveSlot(stack).isEmpty() || stack.method_7947() != 1) {
            source.method_9213(RpText.error("Tenez une seule pièce d’armure en main principale."));
            return 0;
        }
        // Taken before the change so the audit entry can show the previous value next to the new
        // one.
        int before = stack.method_7936();
        if (maximum == 0) {
            // A false result means the piece has no custom durability to remove; it is reported as
            // an error, with no refresh and no audit entry.
            if (!CustomArmorDurability.reset(stack)) {
                source.method_9213(RpText.error("Cette pièce utilise déjà sa durabilité normale."));
                return 0;
            }
        } else {
            CustomArmorDurability.set(stack, maximum);
        }
        // Reached only after a successful set or reset; every failure path has already returned
        // without touching the inventory or the log.
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();
        source.method_9226(() -> RpText.success("Durabilité de " + stack.method_7964().getString()
                + " : " + stack.method_7936() + ". Usure relative conservée."), false);
        StaffAuditLogger.log(source.method_9211(), "admin", source.method_9214(),
                "armure durability target=" + player.method_5667() + " previous=" + before +
                        " maximum=" + stack.method_7936() + " reset=" + (maximum == 0));
        return 1;
    }
}
