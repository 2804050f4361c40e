/*
 * Builds the "ether" command branch, where players read their Premier Lien state or trigger the
 * ultimate, and staff grant, revoke, suspend, inspect, list or hand out the relic. The four
 * state-changing staff actions go through manage, which runs one ShamanEtherAccess change inside
 * mutateDurably and then calls ShamanSpiritManager.refreshEtherAccess for the affected player if
 * they are online. Both self status and staff "verifier" share report, which combines the stored
 * link with whether an "ether" spirit is currently active.
 */
package fr.renrenix.rp.commands;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.shaman.ShamanEtherAccess;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2191;
import net.minecraft.class_3222;

public final class ShamanEtherCommands {
    private ShamanEtherCommands() {}

    /**
     * Returns the builder without registering it; the caller attaches the whole branch under its
     * own parent command.
     */
    public static LiteralArgumentBuilder<class_2168> branch() {
        LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("ether")
                .executes(context -> statusSelf(context.getSource()))
                .then(class_2170.method_9247("aide").executes(context -> help(context.getSource())))
                .then(class_2170.method_9247("etat").executes(context -> statusSelf(context.getSource())))
                .then(class_2170.method_9247("ultime").executes(context -> ultimate(context.getSource())));
        // Each action string is captured by its lambda, so one loop makes five staff literals
        // sharing one handler; manage dispatches on the string, so a new word here also needs a
        // case in manage's switch, or the default yields false and the failure message.
        for (String action : new String[] {"donner", "retirer", "activer", "desactiver", "verifier"}) {
            root.then(class_2170.method_9247(action).requires(RenrenixPermissions::isStaff)
                    .then(class_2170.method_9244("joueur", class_2191.method_9329())
                            .executes(c -> manage(c.getSource(), action, class_2191.method_9330(c, "joueur")))));
        }
        // Without a page argument the listing starts at page 1; the argument's minimum of 1 keeps
        // the skip offset in list from going negative.
        root.then(class_2170.method_9247("lister").requires(RenrenixPermissions::isStaff)
                .executes(c -> list(c.getSource(), 1))
                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                        .executes(c -> list(c.getSource(), IntegerArgumentType.getInteger(c, "page")))));
        root.then(class_2170.method_9247("relique").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("joueur", class_2186.method_9305()).executes(c -> {
                    // The executor repeats the staff check and returns 0 without any message when
                    // it fails.
                    if (!RenrenixPermissions.isStaff(c.getSource())) return 0;
                    class_3222 player = class_2186.method_9315(c, "joueur");
                    class_1799 gift = new class_1799(ModItems.SHAMAN_ETHER_RELIC);
                    // Drop the relic at the player's feet when the inventory is full
                    if (!player.method_31548().method_7394(gift)) player.method_7328(gift, false);
                    c.getSource().method_9226(() -> RpText.success("Relique du Premier Lien remise à " + player.method_7334().getName() + "."), true);
                    return 1;
                })));
        return root;
    }

    /**
     * Always returns 1; the staff usage line is only sent when the source passes isStaff.
     */
    private static int help(class_2168 source) {
        source.method_9226(() -> RpText.info("Premier Lien : utilisez la Relique du Premier Lien une seule fois pour votre Chaman, puis le Cœur des Esprits pour inspecter et appeler la sixième présence."), false);
        source.method_9226(() -> RpText.info("Entaille du réel frappe une menace ; Liens de rupture l'entrave. À maîtrise 16, /chaman ether ultime commande la Sentence du néant, si le lien et la récupération le permettent."), false);
        source.method_9226(() -> RpText.info("/chaman ether etat · /chaman focus ether · /chaman appeler · /chaman rappeler tous"), false);
        if (RenrenixPermissions.isStaff(source)) source.method_9226(() -> RpText.info("Staff : /chaman ether donner|retirer|activer|desactiver|verifier <joueur> · lister [page] · relique <joueur>. Attribution et suspension persistent au redémarrage."), false);
        return 1;
    }

    /**
     * The player lookup on the source can throw CommandSyntaxException, which is passed up to the
     * dispatcher rather than handled here.
     */
    private static int statusSelf(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        return report(source, player.method_7334());
    }

    private static int report(class_2168 source, GameProfile profile) {
        ShamanEtherAccess access = ShamanEtherAccess.get(source.method_9211());
        Optional<ShamanEtherAccess.Link> link = access.find(profile.getId());
        // Three outcomes: no stored link gives "non acquis", an enabled link gives "éveillé", and
        // a stored but disabled link gives "suspendu par le staff".
        String state = link.isEmpty() ? "non acquis" : link.get().enabled() ? "éveillé" : "suspendu par le staff";
        class_3222 online = source.method_9211().method_3760().method_14602(profile.getId());
        // Presence is only checked for an online player, so an offline profile always shows
        // "rappelé" whatever its link state.
        boolean present = online != null && ShamanSpiritManager.activeTypeIds(online).contains("ether");
        source.method_9226(() -> RpText.info(profile.getName() + " · Premier Lien " + state + " · esprit " + (present ? "présent" : "rappelé")), false);
        return 1;
    }

    private static int manage(class_2168 source, String action, Collection<GameProfile> profiles) {
        if (!RenrenixPermissions.isStaff(source)) return 0;
        // The profile argument can resolve to several or zero profiles; anything other than
        // exactly one is refused.
        if (profiles.size() != 1) { source.method_9213(RpText.error("Indiquez exactement un joueur connu.")); return 0; }
        GameProfile profile = profiles.iterator().next();
        // A profile without an id returns 0 without telling the sender.
        if (profile.getId() == null) return 0;
        // "verifier" is read-only, so it returns before mutateDurably and never writes anything.
        if (action.equals("verifier")) return report(source, profile);

        ShamanEtherAccess access = ShamanEtherAccess.get(source.method_9211());
        // The switch result becomes changed; a false result gets one error covering both an
        // already identical state and a failed save.
        boolean changed = access.mutateDurably(source.method_9211(), () -> switch (action) {
            // The grant is stamped with the current wall-clock time in milliseconds.
            case "donner" -> access.grant(profile, System.currentTimeMillis());
            case "retirer" -> access.revoke(profile.getId());
            case "activer" -> access.setEnabled(profile.getId(), true);
            case "desactiver" -> access.setEnabled(profile.getId(), false);
            default -> false;
        });
        if (!changed) {
            source.method_9213(RpText.error("Modification non appliquée : état déjà identique ou sauvegarde impossible. Vérifiez le lien avec /chaman ether verifier."));
            return 0;
        }

        // Only an online player gets the spirit refresh and the notice.
        class_3222 player = source.method_9211().method_3760().method_14602(profile.getId());
        if (player != null) {
            ShamanSpiritManager.refreshEtherAccess(player);
            player.method_7353(RpText.info("Votre Premier Lien a été modifié par le staff. /chaman ether etat"), false);
        }
        source.method_9226(() -> RpText.success("Premier Lien mis à jour pour " + profile.getName() + " (" + action + ")."), true);
        return 1;
    }

    private static int list(class_2168 source, int page) {
        if (!RenrenixPermissions.isStaff(source)) return 0;
        List<ShamanEtherAccess.Link> links = ShamanEtherAccess.get(source.method_9211()).list();
        // Ceiling division with a floor of one page: 0 links gives 1 (header only), 25 links gives
        // (25 + 9) / 10 = 3.
        int pages = Math.max(1, (links.size() + 9) / 10);
        if (page > pages) { source.method_9213(RpText.error("Page inexistante. Dernière page : " + pages)); return 0; }
        source.method_9226(() -> RpText.info("Premier Lien · " + links.size() + " détenteur(s) · page " + page + "/" + pages), false);
        // For page 3 of 25 links this skips 20 and shows the last 5; the multiplication is done in
        // long.
        links.stream().skip((page - 1) * 10L).limit(10).forEach(link -> source.method_9226(() -> RpText.info(link.name() + " · " + (link.enabled() ? "éveillé" : "suspendu") + " · " + link.owner()), false));
        return 1;
    }

    private static int ultimate(class_2168 source) throws CommandSyntaxException {
        class_3222 player = source.method_9207();
        // ShamanEtherAccess.allowed is checked first, so commandAbility is only reached when the
        // link check passes.
        if (!ShamanEtherAccess.allowed(player)) { source.method_9213(RpText.error("Votre Premier Lien n'est pas acquis ou est suspendu.")); return 0; }
        boolean accepted = ShamanSpiritManager.commandAbility(player, "ether-ultime");
        if (!accepted) source.method_9213(RpText.error("Sentence indisponible : esprit Éther appelé, maîtrise 16, menace à portée, lien et récupération requis."));
        // Any refusal from commandAbility reports one message listing all the conditions together,
        // since the boolean does not say which one failed.
        return accepted ? 1 : 0;
    }
}
