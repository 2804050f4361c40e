/*
 * Builds the Brigadier suggestion providers for RP command arguments: fixed word lists, player
 * codes from stored profiles, entity type ids, and dungeon, NPC, trade offer, property and faction
 * entries. Each provider reads its data again from the command source's server on every request,
 * so suggestions follow the current saved state. Dungeons and trade offers go through
 * CommandSupport.suggestIds, which inserts the stable numeric id. NPCs, properties and factions go
 * through CommandSupport.suggestManagementNumbers, which inserts the current "#n" number taken
 * from that manager's index.
 */
package fr.renrenix.rp.commands.support;

import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.FactionManager;
import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.NpcTradeManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.jobs.JobType;

import java.util.List;
import java.util.stream.Stream;

import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2168;
import net.minecraft.class_2172;
import net.minecraft.class_2561;
import net.minecraft.class_7923;

public final class CommandSuggestions {
    private static final List<String> COIN_TYPES = List.of("or", "argent");
    /**
     * Used only as the fallback when the registry scan in suggestableMobs produces no names.
     */
    private static final List<String> COMMON_MOBS = List.of("zombie", "skeleton", "spider", "cave_spider", "wither_skeleton");
    /**
     * Unlike the other word lists this one is public; its entries contain spaces and apostrophes
     * and are suggested exactly as written.
     */
    public static final List<String> COMMON_PERMITS = List.of(
        "Permis de Commerce",
        "Permis d'Arme",
        "Permis de Voyage",
        "Permis de Propriété",
        "Sceau de Guilde"
    );

    public static final SuggestionProvider<class_2168> COIN_TYPE_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(COIN_TYPES, builder);

    public static final SuggestionProvider<class_2168> CODE_SUGGESTIONS =
        (context, builder) -> {
            // The typed text is lowercased and then prefix-tested against each formatted code, so
            // blank input lists every profile that has a code.
            String remaining = builder.getRemainingLowerCase();

            for (RpDataManager.StoredProfile stored :
                 RpDataManager.listProfiles(context.getSource().method_9211())) {
                RpProfile profile = stored.profile();

                // A code of zero or below excludes the profile; only positive codes are offered.
                if (profile.getPlayerCode() <= 0) {
                    continue;
                }

                String code = profile.getFormattedCode();

                if (!remaining.isBlank() && !code.startsWith(remaining)) {
                    continue;
                }

                // The inserted value is the formatted code, and the tooltip reads "display name ·
                // visible occupation", with "Joueur" as the display-name fallback.
                builder.suggest(
                    code,
                    class_2561.method_43470(
                        profile.getDisplayName("Joueur")
                            + " · "
                            + profile.getVisibleOccupation()
                    )
                );
            }

            return builder.buildFuture();
        };

    /**
     * Each dungeon's format() text becomes the tooltip; suggestIds drops ids of zero or below.
     */
    public static final SuggestionProvider<class_2168> DUNGEON_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestIds(builder,
            DungeonManager.list(context.getSource().method_9211()).stream()
                .map(dungeon -> new CommandSupport.IdSuggestion(dungeon.id, dungeon.format()))
                .toList());

    /**
     * Streams every type in the class_7923.field_41177 registry except those whose method_5891
     * equals class_1311.field_17715. Each type contributes two strings, its path and its full id
     * string, so either form can be typed.
     */
    private static List<String> suggestableMobs() {
        List<String> mobs = class_7923.field_41177.method_10220()
            .filter(type -> type.method_5891() != class_1311.field_17715)
            .flatMap(type -> {
                String id = class_1299.method_5890(type).toString();
                String path = class_1299.method_5890(type).method_12832();
                return Stream.of(path, id);
            })
            .distinct()
            .sorted()
            .toList();
        return mobs.isEmpty() ? COMMON_MOBS : mobs;
    }

    /**
     * The mob list is rebuilt on every suggestion request, not cached.
     */
    public static final SuggestionProvider<class_2168> MOB_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(suggestableMobs(), builder);

    public static final SuggestionProvider<class_2168> RANK_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(GuildRank.IDS, builder);

    public static final SuggestionProvider<class_2168> JOB_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(JobType.IDS, builder);

    public static final SuggestionProvider<class_2168> PERMIT_SUGGESTIONS =
        (context, builder) -> class_2172.method_9265(COMMON_PERMITS, builder);

    /**
     * The tooltip joins the NPC's name, role and job. NPCs with no positive number in NpcManager's
     * management index are not suggested at all.
     */
    public static final SuggestionProvider<class_2168> NPC_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestManagementNumbers(builder,
            NpcManager.list(context.getSource().method_9211()).stream()
                .map(npc -> new CommandSupport.IdSuggestion(npc.id, npc.name + " - rôle "
                    + npc.role + " - métier " + npc.job))
                .toList(), NpcManager.managementNumbers(context.getSource().method_9211()));

    public static final SuggestionProvider<class_2168> NPC_TRADE_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestIds(builder,
            NpcTradeManager.listAll(context.getSource().method_9211()).stream()
                .map(offer -> new CommandSupport.IdSuggestion(offer.id, offer.format()))
                .toList());

    /**
     * property.format needs the server, so the source's server is fetched again for each property
     * inside the mapping lambda.
     */
    public static final SuggestionProvider<class_2168> PROPERTY_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestManagementNumbers(builder,
            PropertyManager.list(context.getSource().method_9211()).stream()
                .map(property -> new CommandSupport.IdSuggestion(property.id,
                    property.format(context.getSource().method_9211())))
                .toList(), PropertyManager.managementNumbers(context.getSource().method_9211()));

    /**
     * Same pattern as properties: format takes the server, and numbering comes from
     * FactionManager's own index.
     */
    public static final SuggestionProvider<class_2168> FACTION_ID_SUGGESTIONS =
        (context, builder) -> CommandSupport.suggestManagementNumbers(builder,
            FactionManager.list(context.getSource().method_9211()).stream()
                .map(faction -> new CommandSupport.IdSuggestion(faction.id,
                    faction.format(context.getSource().method_9211())))
                .toList(), FactionManager.managementNumbers(context.getSource().method_9211()));

    private CommandSuggestions() {
    }
}
