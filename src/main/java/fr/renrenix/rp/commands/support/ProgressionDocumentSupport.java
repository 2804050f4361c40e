/*
 * Issues sealed and signed RP documents, either a permit ("permis") or a mastery certificate
 * ("certificat"), built from a player's profile. Each is placed in the target's inventory or
 * dropped, and then the target gets a success message. Each kind has two entry points: one takes a
 * command source and uses that source's server with CommandSupport.actor as issuer, and one takes
 * a server and a raw issuer name, so it can be called without a command.
 */
package fr.renrenix.rp.commands.support;

import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.jobs.JobType;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/** Official permit and mastery documents handed to players. */
public final class ProgressionDocumentSupport {
    private ProgressionDocumentSupport() {
    }

    /**
     * The issuer is the executor's RP display name or "Console", as given by CommandSupport.actor.
     */
    public static void givePermitDocument(class_2168 source, class_3222 target,
                                          RpProfile profile, String permit) {
        givePermitDocument(source.method_9211(), CommandSupport.actor(source), target, profile, permit);
    }

    /**
     * When documents are disabled nothing happens at all: no item and no message. A null or blank
     * issuer falls back to "Guilde d'Renrenix". Content fields are joined with "|".
     */
    public static void givePermitDocument(MinecraftServer server, String rawIssuer,
                                          class_3222 target, RpProfile profile, String permit) {
        if (!RenrenixConfig.get(server).documentsEnabled) return;
        String issuer = rawIssuer == null || rawIssuer.isBlank() ? "Guilde d'Renrenix" : rawIssuer.trim();
        // The formatted code appears both in the item title and in the content's first field.
        String code = profile.getFormattedCode();
        String content = "Code : " + code
            + "|Nom RP : " + profile.getDisplayName(target.method_5477().getString())
            + "|Permis : " + permit
            + "|Statut : accordé"
            + "|Émetteur : " + issuer
            + "|Décision : permis reconnu par la Guilde d'Renrenix.";
        // The order is create, seal with the guild name, sign with the issuer, then giveOrDrop,
        // which passes the sealed and signed stack through finalizedCopy.
        class_1799 stack = RpDocumentItem.create("permis", permit + " - Code " + code, content, issuer);
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, issuer);
        CommandSupport.giveOrDrop(target, stack);
        target.method_7353(RpText.success("Permis officiel reçu : " + permit + "."), false);
    }

    public static void giveMasteryDocument(class_2168 source, class_3222 target,
                                           RpProfile profile, String job, String quest) {
        giveMasteryDocument(source.method_9211(), CommandSupport.actor(source), target, profile, job, quest);
    }

    /**
     * Follows the permit overload's rules for disabled documents, issuer fallback and "|"
     * separators. The job id is shown through JobType.visibleName, and the quest text is inserted
     * unchanged.
     */
    public static void giveMasteryDocument(MinecraftServer server, String rawIssuer,
                                           class_3222 target, RpProfile profile,
                                           String job, String quest) {
        if (!RenrenixConfig.get(server).documentsEnabled) return;
        String issuer = rawIssuer == null || rawIssuer.isBlank() ? "Guilde d'Renrenix" : rawIssuer.trim();
        String code = profile.getFormattedCode();
        String jobName = JobType.visibleName(job);
        String content = "Code : " + code
            + "|Nom RP : " + profile.getDisplayName(target.method_5477().getString())
            + "|Maîtrise : " + jobName
            + "|Quête : " + quest
            + "|Émetteur : " + issuer
            + "|Décision : maîtrise reconnue par la Guilde d'Renrenix.";
        // The title carries only the code, not the job; the job appears only in the content.
        class_1799 stack = RpDocumentItem.create("certificat", "Certificat de Maîtrise - Code " + code, content, issuer);
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, issuer);
        CommandSupport.giveOrDrop(target, stack);
        target.method_7353(RpText.success("Certificat de maîtrise reçu."), false);
    }
}
