/*
 * Builds the "voix" command branch for reading and changing an NPC's voice settings. It can list
 * the catalog's profiles, show one NPC's assignment, mute an NPC, or set its profile, volume and
 * silence delay. Every per-NPC path first turns the typed management number into an NPC id with
 * NpcManager.resolveManagementReference, then reads from or writes to NpcVoiceManager. Writes go
 * through configure, which reports the outcome and writes a staff audit entry only when the save
 * succeeds. The caller attaches the returned builder to a parent command, which the help text
 * gives as /pnj.
 */
package fr.renrenix.rp.commands.npc;

import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.npc.voice.NpcVoiceCatalog;
import fr.renrenix.rp.npc.voice.NpcVoiceManager;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.StaffAuditLogger;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;

public final class NpcVoiceCommands {
    private NpcVoiceCommands() {}

    public static LiteralArgumentBuilder<class_2168> branch() {
        LiteralArgumentBuilder<class_2168> root = class_2170.<class_2168>method_9247("voix").executes(c -> help(c.getSource()));
        root.then(class_2170.<class_2168>method_9247("aide").executes(c -> help(c.getSource())));
        root.then(class_2170.<class_2168>method_9247("profils").executes(c -> {
            c.getSource().method_9226(() -> RpText.info("Profils : " + String.join(", ", NpcVoiceCatalog.profiles())), false);
            return 1;
        }));

        RequiredArgumentBuilder<class_2168, Integer> npc = class_2170.<Integer>method_9244("pnj", ManagementNumberArgumentType.number()).suggests(CommandSuggestions.NPC_ID_SUGGESTIONS);
        npc.executes(c -> {
            // A null assignment is shown as a silent NPC; otherwise profile, volume and silence
            // delay are printed on one line.
            NpcVoiceManager.Assignment value = NpcVoiceManager.assignment(c.getSource().method_9211(), NpcManager.resolveManagementReference(c.getSource().method_9211(), IntegerArgumentType.getInteger(c, "pnj")));
            c.getSource().method_9226(() -> RpText.info(value == null ? "Ce PNJ est silencieux." : value.profile() + " \u00b7 volume " + value.volume() + " \u00b7 silence " + value.cooldownMillis() + " ms"), false);
            return 1;
        });
        // Muting passes a null assignment to configure, so the audit entry for this path ends with
        // "null" through string concatenation.
        npc.then(class_2170.<class_2168>method_9247("couper").executes(c -> configure(c.getSource(), NpcManager.resolveManagementReference(c.getSource().method_9211(), IntegerArgumentType.getInteger(c, "pnj")), null)));
        // Brigadier rejects delays outside 250..30000 while parsing. This node is attached last at
        // the end of the configurer chain, so its executor can read "profil" and "volume" from its
        // parent nodes.
        RequiredArgumentBuilder<class_2168, Integer> cooldown = class_2170.<Integer>method_9244("silence_ms", IntegerArgumentType.integer(250, 30000)).executes(c -> {
            // Any IllegalArgumentException raised while resolving the NPC or building the
            // Assignment becomes an error message and a result of 0, instead of escaping as a
            // command exception.
            try {
                return configure(c.getSource(), NpcManager.resolveManagementReference(c.getSource().method_9211(), IntegerArgumentType.getInteger(c, "pnj")), new NpcVoiceManager.Assignment(StringArgumentType.getString(c, "profil"), FloatArgumentType.getFloat(c, "volume"), IntegerArgumentType.getInteger(c, "silence_ms")));
            } catch (IllegalArgumentException e) { c.getSource().method_9213(RpText.error(e.getMessage())); return 0; }
        });
        // The profile is one word and its suggestions come from the catalog, but the parser
        // accepts any word. Volume must lie between 0 and 1.
        npc.then(class_2170.<class_2168>method_9247("configurer").then(class_2170.<String>method_9244("profil", StringArgumentType.word()).suggests((c, builder) -> class_2172.method_9265(NpcVoiceCatalog.profiles(), builder)).then(class_2170.<Float>method_9244("volume", FloatArgumentType.floatArg(0f, 1f)).then(cooldown))));
        return root.then(npc);
    }

    /**
     * Returns 1 on a successful save and 0 otherwise, so callers and command blocks can see the
     * outcome. Only a successful change is written to the audit log.
     */
    private static int configure(class_2168 source, int id, NpcVoiceManager.Assignment assignment) {
        boolean ok = NpcVoiceManager.configure(source.method_9211(), id, assignment);
        source.method_9226(() -> ok ? RpText.success("Voix du PNJ " + NpcManager.managementLabel(source.method_9211(), id) + " enregistr\u00e9e.") : RpText.error("PNJ introuvable ou enregistrement impossible."), false);
        if (ok) StaffAuditLogger.log(source.method_9211(), source.method_9214(), "pnj voix #" + id + " " + assignment);
        return ok ? 1 : 0;
    }

    /**
     * Serves both the bare "voix" literal and "aide".
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.info("/pnj voix profils\n/pnj voix <id> configurer <profil> <volume 0..1> <silence_ms 250..30000>\n/pnj voix <id> : statut \u00b7 /pnj voix <id> couper\nUne seule phrase \u00e0 la fois par auditeur ; aucune \u00e9coute n'est d\u00e9clench\u00e9e par la configuration."), false);
        return 1;
    }
}
