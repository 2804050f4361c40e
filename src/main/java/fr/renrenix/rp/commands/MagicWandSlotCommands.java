/*
 * Registers a staff-only "setslot" branch that binds a resolved spell to a 1-based slot on the
 * wand held in the main hand. branch() chains a slot argument (1–6) and a sort argument, and spell
 * suggestions are offered only to staff. execute checks the staff permission again, then refuses
 * in order: a non-player source, an unknown spell, the wrong held item, a slot beyond the wand's
 * tier, a spell tier the wand cannot cast, and a failed write. Each refusal replies with an error
 * and returns 0; success returns 1.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.items.MagicWandItem;
import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.magic.MagicGrimoireContent;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicTier;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_3222;

/** Staff-only binding between existing wand slots and existing spells. */
public final class MagicWandSlotCommands {
    private MagicWandSlotCommands() {}

    /**
     * The 1–6 bound only caps what can be typed; the real slot count comes from the held wand's
     * tier when the command runs.
     */
    public static LiteralArgumentBuilder<class_2168> branch() {
        return class_2170.method_9247("setslot")
            .requires(RenrenixPermissions::isStaff)
            .then(class_2170.method_9244("slot", IntegerArgumentType.integer(1, 6))
                .then(class_2170.method_9244("sort", StringArgumentType.word())
                    .suggests((context, builder) -> class_2172.method_9265(
                        RenrenixPermissions.isStaff(context.getSource())
                            ? MagicGrimoireCommands.suggestions() : List.of(), builder))
                    .executes(MagicWandSlotCommands::execute)));
    }

    private static int execute(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // A non-staff source that reaches this method gets 0 with no reply at all.
        if (!RenrenixPermissions.isStaff(source)) return 0;
        if (!(source.method_9228() instanceof class_3222 player)) {
            CommandSupport.reply(source, RpText.error("Commande disponible uniquement en jeu."));
            return 0;
        }

        int slot = IntegerArgumentType.getInteger(context, "slot");
        MagicSpell spell = MagicGrimoireContent.resolve(StringArgumentType.getString(context, "sort"));
        if (spell == null) {
            CommandSupport.reply(source, RpText.error("Sort inconnu."));
            return 0;
        }

        class_1799 held = player.method_6047();
        if (!held.method_31574(ModItems.BATON_RENRENIX)) {
            CommandSupport.reply(source, RpText.error("Tenez un Bâton d'Renrenix dans la main principale."));
            return 0;
        }
        // normalize runs before the tier is read, so the slot and tier checks below see the
        // normalized stack.
        MagicWandItem.normalize(held, player);
        MagicTier wand = MagicWandItem.getTier(held);
        // Example: a tier whose spellSlots is 3 accepts slots 1 to 3, and slot 5 is refused here
        // even though the argument allows up to 6.
        if (slot < 1 || slot > wand.spellSlots()) {
            CommandSupport.reply(source, RpText.error("Ce bâton " + wand.displayName()
                + " possède seulement " + wand.spellSlots() + " logement(s)."));
            return 0;
        }
        if (!wand.canCast(spell.tier())) {
            CommandSupport.reply(source, RpText.error("Ce sort demande un bâton "
                + spell.tier().displayName() + " ou supérieur."));
            return 0;
        }
        // The command's slot is 1-based and setSpell takes a 0-based index, so slot 1 writes index
        // 0.
        if (!MagicWandItem.setSpell(held, slot - 1, spell.id())) {
            CommandSupport.reply(source, RpText.error("Impossible de lier ce sort au logement demandé."));
            return 0;
        }
        // These inventory and handler calls run only after a successful write; every earlier
        // failure returns before reaching them.
        player.method_31548().method_5431();
        player.field_7498.method_7623();
        player.field_7512.method_7623();

        CommandSupport.reply(source, RpText.success("Logement " + slot
            + " lié au sort : " + spell.displayName() + "."));
        // The restricted notice is an extra info reply after the success message, and it does not
        // change the return value.
        if (spell.definition().restricted()) {
            CommandSupport.reply(source, RpText.info("Ce lien ne débloque pas l'Éther en RP. "
                + "L'accès de test reste réservé au mode staff actif ou créatif."));
        }
        return 1;
    }
}
