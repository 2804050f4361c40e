/*
 * Registers the staff-only /donjon command tree with Brigadier and implements each of its
 * handlers. Each handler checks its input, calls DungeonManager (and MobZoneManager, MoneyManager,
 * RpDataManager or GuildCardItem where needed), then replies in chat. Apart from the wand and
 * selection handlers, every path reaches dungeonModuleEnabled before touching dungeon data, and
 * that check reads the config on each call. Most handlers look up or update a dungeon by id, treat
 * a null result as "not found" and return 0, and otherwise reply, staff-log changes and return a
 * positive count. Position commands come in pairs: a "here" variant reads the player's position
 * and delegates to the explicit-position variant.
 */
package fr.renrenix.rp.commands.dungeons;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DungeonManager;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.MobZoneManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.data.RpProfile;
import fr.renrenix.rp.guild.GuildRank;
import fr.renrenix.rp.items.GuildCardItem;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2232;
import net.minecraft.class_2262;
import net.minecraft.class_2277;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import static fr.renrenix.rp.commands.support.CommandSupport.actor;
import static fr.renrenix.rp.commands.support.CommandSupport.commandPlayer;
import static fr.renrenix.rp.commands.support.CommandSupport.formatPos;
import static fr.renrenix.rp.commands.support.CommandSupport.giveOrDrop;
import static fr.renrenix.rp.commands.support.CommandSupport.reply;
import static fr.renrenix.rp.commands.support.CommandSupport.requireCreated;
import static fr.renrenix.rp.commands.support.CommandSupport.requireDungeonSelection;
import static fr.renrenix.rp.commands.support.CommandSupport.staffLog;
import static fr.renrenix.rp.utils.RpText.error;
import static fr.renrenix.rp.utils.RpText.field;
import static fr.renrenix.rp.utils.RpText.header;
import static fr.renrenix.rp.utils.RpText.info;
import static fr.renrenix.rp.utils.RpText.success;

/**
 * Static-only holder. No state persists between commands except the constant attack list and its
 * suggestion provider.
 */
public final class DungeonCommands {
    /**
     * The private constructor blocks instantiation, so every entry point is reached through the
     * static register method.
     */
    private DungeonCommands() {
    }

    /**
     * Boss attack names offered as tab completions for /donjon bossattack. They feed only
     * DUNGEON_ATTACK_SUGGESTIONS. setDungeonBossAttack passes the typed single word to
     * DungeonManager.setBossAttack as is, so editing this list changes completion and nothing else
     * in this class. List.of yields an immutable list.
     */
    private static final List<String> DUNGEON_ATTACK_TYPES = List.of("renforts", "flammes", "ombre", "projection", "mixte", "aucune");

    /**
     * Hands the fixed attack list and the builder to class_2172.method_9265, which produces the
     * completions Brigadier shows while the type argument is typed. It ignores the context, so
     * every sender is offered the same names.
     */
    private static final SuggestionProvider<class_2168> DUNGEON_ATTACK_SUGGESTIONS = (context, builder) -> class_2172.method_9265(DUNGEON_ATTACK_TYPES, builder);

    /**
     * Builds the whole /donjon tree in a single dispatcher.register call. The root node requires
     * RenrenixPermissions.isStaff, and Brigadier only descends into children of nodes the source
     * may use. Every branch below is therefore staff-only, including info, enter, leave, sortie
     * and forceleave, which carry no requires of their own. The repeated requires on other
     * children use the same predicate and add no further restriction. Bare /donjon and /donjon
     * list both run listDungeons.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Brigadier enforces argument ranges before any handler runs: ids start at 1, player codes
        // span 1 to 9999, preview time is 5 to 120 seconds (30 when omitted), wave numbers are 1
        // to 50 and wave sizes 1 to 200. Aliases share handlers: leave and sortie, zone and
        // setzone. The requirement branch runs setDungeonRequirement after the reputation
        // argument. It runs setDungeonAccessRequirement only when both ecart_max and encadrants
        // follow; stopping after ecart_max reaches a node with no executes and is rejected as
        // incomplete.
        dispatcher.register(class_2170.method_9247("donjon")
                .requires(RenrenixPermissions::isStaff)
                .executes(context -> listDungeons(context.getSource()))
                .then(class_2170.method_9247("list").executes(context -> listDungeons(context.getSource())))
                .then(class_2170.method_9247("wand").requires(RenrenixPermissions::isStaff).executes(context -> giveDungeonTool(context.getSource())))
                .then(class_2170.method_9247("selection").requires(RenrenixPermissions::isStaff).executes(context -> showDungeonSelection(context.getSource())))
                .then(class_2170.method_9247("show").requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> previewDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id"), 30))
                                .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(5, 120))
                                        .executes(context -> previewDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "secondes"))))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> showDungeonInfo(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("enter")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> enterDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("leave")
                        .executes(context -> leaveDungeon(context.getSource())))
                .then(class_2170.method_9247("sortie")
                        .executes(context -> leaveDungeon(context.getSource())))
                .then(class_2170.method_9247("forceleave")
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> forceLeaveDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("complete")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                        .executes(context -> completeDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "code"), IntegerArgumentType.getInteger(context, "id"))))))
                .then(class_2170.method_9247("resetcooldown")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                        .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                        .executes(context -> resetDungeonCooldown(context.getSource(), IntegerArgumentType.getInteger(context, "code"), IntegerArgumentType.getInteger(context, "id"))))))
                .then(class_2170.method_9247("reset")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> resetDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("create")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                .executes(context -> createDungeon(context.getSource(), StringArgumentType.getString(context, "nom")))))
                .then(class_2170.method_9247("delete")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .executes(context -> deleteDungeon(context.getSource(), IntegerArgumentType.getInteger(context, "id")))))
                .then(class_2170.method_9247("entrance")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here").executes(context -> setDungeonEntranceHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .executes(context -> setDungeonEntrance(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2277.method_9736(context, "position"))))))
                .then(class_2170.method_9247("zone")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("selection").executes(context -> setDungeonZoneFromSelection(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("debut", class_2277.method_9737())
                                        .then(class_2170.method_9244("fin", class_2277.method_9737())
                                                .executes(context -> setDungeonZone(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2277.method_9736(context, "debut"), class_2277.method_9736(context, "fin")))))))
                .then(class_2170.method_9247("setzone")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("selection").executes(context -> setDungeonZoneFromSelection(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("debut", class_2277.method_9737())
                                        .then(class_2170.method_9244("fin", class_2277.method_9737())
                                                .executes(context -> setDungeonZone(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2277.method_9736(context, "debut"), class_2277.method_9736(context, "fin")))))))
                .then(class_2170.method_9247("mobspawn")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here").executes(context -> setDungeonMobSpawnHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .executes(context -> setDungeonMobSpawn(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2277.method_9736(context, "position"))))))
                .then(class_2170.method_9247("mob")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("mob", class_2232.method_9441())
                                        .suggests(CommandSuggestions.MOB_SUGGESTIONS)
                                        .executes(context -> setDungeonMob(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2232.method_9443(context, "mob").toString())))))
                .then(class_2170.method_9247("bossspawn")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here").executes(context -> setDungeonBossSpawnHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                        .executes(context -> setDungeonBossSpawn(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2277.method_9736(context, "position"))))))
                .then(class_2170.method_9247("requirement")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("rang", StringArgumentType.word())
                                        .suggests(CommandSuggestions.RANK_SUGGESTIONS)
                                        .then(class_2170.method_9244("reputation", IntegerArgumentType.integer(-100, 100))
                                                .executes(context -> setDungeonRequirement(
                                                        context.getSource(),
                                                        IntegerArgumentType.getInteger(context, "id"),
                                                        StringArgumentType.getString(context, "rang"),
                                                        IntegerArgumentType.getInteger(context, "reputation")))
                                                .then(class_2170.method_9244("ecart_max", IntegerArgumentType.integer(0, 4))
                                                        .then(class_2170.method_9244("encadrants", IntegerArgumentType.integer(0, 64))
                                                                .executes(context -> setDungeonAccessRequirement(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        StringArgumentType.getString(context, "rang"),
                                                                        IntegerArgumentType.getInteger(context, "reputation"),
                                                                        IntegerArgumentType.getInteger(context, "ecart_max"),
                                                                        IntegerArgumentType.getInteger(context, "encadrants")))))))))
                .then(class_2170.method_9247("cooldown")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(0, 10080))
                                        .executes(context -> setDungeonCooldown(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "minutes"))))))
                .then(class_2170.method_9247("reward")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                        .then(class_2170.method_9244("pieces", IntegerArgumentType.integer(0, 999999))
                                                .then(class_2170.method_9244("reputation", IntegerArgumentType.integer(-100, 100))
                                                        .executes(context -> setDungeonReward(context.getSource(), IntegerArgumentType.getInteger(context, "id"), StringArgumentType.getString(context, "piece"), IntegerArgumentType.getInteger(context, "pieces"), IntegerArgumentType.getInteger(context, "reputation"))))))))
                .then(class_2170.method_9247("rewardchest")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here").executes(context -> setDungeonRewardChestHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9247("clear").executes(context -> clearDungeonRewardChest(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                        .executes(context -> setDungeonRewardChest(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2262.method_48299(context, "position"))))))
                .then(class_2170.method_9247("wave")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("add")
                                        .then(class_2170.method_9244("mob", class_2232.method_9441())
                                                .suggests(CommandSuggestions.MOB_SUGGESTIONS)
                                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 200))
                                                        .executes(context -> addDungeonWave(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2232.method_9443(context, "mob").toString(), IntegerArgumentType.getInteger(context, "quantite"))))))
                                .then(class_2170.method_9247("set")
                                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                                .then(class_2170.method_9244("mob", class_2232.method_9441())
                                                        .suggests(CommandSuggestions.MOB_SUGGESTIONS)
                                                        .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(1, 200))
                                                                .executes(context -> setDungeonWave(
                                                                        context.getSource(),
                                                                        IntegerArgumentType.getInteger(context, "id"),
                                                                        IntegerArgumentType.getInteger(context, "numero"),
                                                                        class_2232.method_9443(context, "mob").toString(),
                                                                        IntegerArgumentType.getInteger(context, "quantite")))))))
                                .then(class_2170.method_9247("delete")
                                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                                .executes(context -> deleteDungeonWave(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero")))))
                                .then(class_2170.method_9247("room")
                                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                                .then(class_2170.method_9247("selection")
                                                        .executes(context -> setDungeonWaveRoomFromSelection(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"))))
                                                .then(class_2170.method_9244("debut", class_2277.method_9737())
                                                        .then(class_2170.method_9244("fin", class_2277.method_9737())
                                                                .executes(context -> setDungeonWaveRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), class_2277.method_9736(context, "debut"), class_2277.method_9736(context, "fin")))))))
                                .then(class_2170.method_9247("spawn")
                                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                                .then(class_2170.method_9247("here")
                                                        .executes(context -> setDungeonWaveSpawnHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"))))
                                                .then(class_2170.method_9244("position", class_2277.method_9737())
                                                        .executes(context -> setDungeonWaveSpawn(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), class_2277.method_9736(context, "position"))))))
                                .then(class_2170.method_9247("delay")
                                        .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                                .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(0, 300))
                                                        .executes(context -> setDungeonWaveDelay(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), IntegerArgumentType.getInteger(context, "secondes"))))))
                                .then(class_2170.method_9247("clear")
                                        .executes(context -> clearDungeonWaves(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))))
                .then(dungeonAppearancesCommand())
                .then(class_2170.method_9247("boss")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("mob", class_2232.method_9441())
                                        .suggests(CommandSuggestions.MOB_SUGGESTIONS)
                                        .executes(context -> setDungeonBoss(context.getSource(), IntegerArgumentType.getInteger(context, "id"), class_2232.method_9443(context, "mob").toString())))))
                .then(class_2170.method_9247("bosshealth")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("vie", IntegerArgumentType.integer(0, 10000))
                                        .executes(context -> setDungeonBossHealth(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "vie"))))))
                .then(class_2170.method_9247("bossattack")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("type", StringArgumentType.word())
                                        .suggests(DUNGEON_ATTACK_SUGGESTIONS)
                                        .then(class_2170.method_9244("puissance", IntegerArgumentType.integer(1, 10))
                                                .executes(context -> setDungeonBossAttack(context.getSource(), IntegerArgumentType.getInteger(context, "id"), StringArgumentType.getString(context, "type"), IntegerArgumentType.getInteger(context, "puissance")))))))
                .then(class_2170.method_9247("setobjet")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("quantite", IntegerArgumentType.integer(0, 64))
                                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                .executes(context -> setDungeonBossProof(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "quantite"), StringArgumentType.getString(context, "nom"))))))
                )
                .then(class_2170.method_9247("resetdelay")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                                .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(0, 3600))
                                        .executes(context -> setDungeonResetCooldown(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "secondes"))))))
        );
    }

    /**
     * Builds the /donjon apparition branch, which only places spawns for waves that already exist.
     * "list" shows them. "zone", "spawn" and "delay" route to the same
     * setDungeonWaveRoom(FromSelection), setDungeonWaveSpawn(Here) and setDungeonWaveDelay
     * handlers as /donjon wave, with the same 1 to 50 wave number and 0 to 300 second delay. The
     * branch is built in its own method and attached to the root via
     * .then(dungeonAppearancesCommand()), so the root's staff requirement also covers it.
     */
    private static LiteralArgumentBuilder<class_2168> dungeonAppearancesCommand() {
        return class_2170.method_9247("apparition")
                .requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                        .suggests(CommandSuggestions.DUNGEON_ID_SUGGESTIONS)
                        .then(class_2170.method_9247("list")
                                .executes(context -> showDungeonAppearances(context.getSource(), IntegerArgumentType.getInteger(context, "id"))))
                        .then(class_2170.method_9247("zone")
                                .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                        .then(class_2170.method_9247("selection")
                                                .executes(context -> setDungeonWaveRoomFromSelection(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"))))
                                        .then(class_2170.method_9244("debut", class_2277.method_9737())
                                                .then(class_2170.method_9244("fin", class_2277.method_9737())
                                                        .executes(context -> setDungeonWaveRoom(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), class_2277.method_9736(context, "debut"), class_2277.method_9736(context, "fin")))))))
                        .then(class_2170.method_9247("spawn")
                                .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                        .then(class_2170.method_9247("here")
                                                .executes(context -> setDungeonWaveSpawnHere(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"))))
                                        .then(class_2170.method_9244("position", class_2277.method_9737())
                                                .executes(context -> setDungeonWaveSpawn(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), class_2277.method_9736(context, "position"))))))
                        .then(class_2170.method_9247("delay")
                                .then(class_2170.method_9244("numero", IntegerArgumentType.integer(1, 50))
                                        .then(class_2170.method_9244("secondes", IntegerArgumentType.integer(0, 300))
                                                .executes(context -> setDungeonWaveDelay(context.getSource(), IntegerArgumentType.getInteger(context, "id"), IntegerArgumentType.getInteger(context, "numero"), IntegerArgumentType.getInteger(context, "secondes")))))));
    }

    /**
     * Gives the selection wand to the executing player. When commandPlayer yields null, the
     * handler returns 0 and sends nothing of its own. The module check is not applied here, so the
     * wand can be obtained even with dungeons disabled, matching its use outside dungeons
     * described in the reply.
     */
    private static int giveDungeonTool(class_2168 source) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        // Nothing checks whether the player already holds a wand; each run calls createTool and
        // passes its result to giveOrDrop.
        giveOrDrop(player, DungeonSelectionManager.createTool());
        reply(source, success("Outil de sélection Renrenix donné. Clic gauche = position 1, clic droit = position 2. La sélection sert aux donjons, aux ambiances et à /dontopen selection."));
        // Logged only after the tool was handed over, so the staff log records runs that reached a
        // player.
        staffLog(source, "donjon wand");
        return 1;
    }

    /**
     * Shows the sender's current two-corner wand selection. A missing selection and an incomplete
     * one get the same hint and still return 1, because this view only informs and is not treated
     * as a failure. Like the wand handler, it skips the dungeon module check.
     */
    private static int showDungeonSelection(class_2168 source) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        DungeonSelectionManager.Selection selection = DungeonSelectionManager.get(player);
        // Short-circuit order matters: get may return null, and the first operand catches that
        // before isComplete would be called on it.
        if (selection == null || !selection.isComplete()) {
            reply(source, info("Sélection incomplète. Clic gauche avec l'outil = position 1, clic droit = position 2."));
            return 1;
        }
        reply(source, info("Sélection donjon : " + selection.text()));
        return 1;
    }

    /**
     * Asks DungeonManager.preview to show dungeon id to the calling player for seconds (5 to 120,
     * or 30 when /donjon show <id> is given no time). A null dungeon means not found and returns
     * 0. The success text echoes the seconds argument as given.
     */
    private static int previewDungeon(class_2168 source, int id, int seconds) {
        // The module check runs before the player lookup, so with dungeons disabled any sender
        // gets the disabled message, not commandPlayer's outcome.
        if (!dungeonModuleEnabled(source)) return 0;
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.preview(player, id, seconds);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Aperçu du donjon affiché pendant " + seconds + " seconde(s) : #" + dungeon.id + " " + dungeon.name + "."));
        return 1;
    }

    /**
     * Lists the dungeons under a header, one formatDungeon block each. The return value is the
     * dungeon count, for example 3 dungeons give 3. An empty list still returns 1 after the "none
     * yet" line, so the command counts as successful either way.
     */
    private static int listDungeons(class_2168 source) {
        if (!dungeonModuleEnabled(source)) return 0;
        // DungeonManager.list receives the value of source.method_9211(), the same value the
        // data-only setters below pass.
        List<DungeonManager.Dungeon> dungeons = DungeonManager.list(source.method_9211());
        reply(source, header("Donjons d'Renrenix"));
        if (dungeons.isEmpty()) {
            reply(source, info("Aucun donjon défini pour le moment."));
            return 1;
        }
        // Each dungeon is sent as its own multi-line message, so a long list produces one chat
        // entry per dungeon, not one combined message.
        for (DungeonManager.Dungeon dungeon : dungeons) reply(source, formatDungeon(dungeon));
        return dungeons.size();
    }

    /**
     * Detail view for one dungeon: a header with its id, the block listDungeons prints, then six
     * more fields. The boss attack and reward chest lines appear only in this view, not in the
     * list block. Returns 0 only when the module is off or the id is unknown.
     */
    private static int showDungeonInfo(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.get(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, header("Donjon #" + dungeon.id));
        reply(source, formatDungeon(dungeon));
        reply(source, field("Zone", dungeon.zoneText()));
        reply(source, field("Vagues", dungeon.wavesText()));
        reply(source, field("Spawn du boss", dungeon.bossSpawnText()));
        reply(source, field("Attaque du boss", dungeon.bossAttackText()));
        reply(source, field("Coffre de fin", dungeon.rewardChestText()));
        reply(source, field("Preuve de boss", dungeon.bossProofText()));
        return 1;
    }

    /**
     * Sends the executing player into dungeon id through DungeonManager.enter. Its EnterResult
     * carries a success flag and a message, and the message is relayed as error or success text.
     * This handler makes no access decision of its own; whatever enter decides is what the player
     * sees, and the result is 1 or 0 to match.
     */
    private static int enterDungeon(class_2168 source, int id) throws CommandSyntaxException {
        if (!dungeonModuleEnabled(source)) return 0;
        // Unlike the commandPlayer-based handlers, the player is used with no null test. Any
        // CommandSyntaxException on this path propagates to the dispatcher, as the method's throws
        // clause allows.
        class_3222 player = source.method_44023();
        DungeonManager.EnterResult result = DungeonManager.enter(player, id);
        if (!result.success) {
            // Feedback goes straight to the player object rather than through reply, so the player
            // who entered gets the message even if the source would route replies elsewhere.
            player.method_7353(error(result.message), false);
            return 0;
        }
        player.method_7353(success(result.message), false);
        return 1;
    }

    /**
     * Mirror of enterDungeon for leaving. DungeonManager.leave reports through the same
     * EnterResult type, and its message is relayed to the player as error or success text. /donjon
     * leave and /donjon sortie both land here.
     */
    private static int leaveDungeon(class_2168 source) throws CommandSyntaxException {
        if (!dungeonModuleEnabled(source)) return 0;
        // Same direct player lookup as enterDungeon, with any CommandSyntaxException left to
        // propagate.
        class_3222 player = source.method_44023();
        DungeonManager.EnterResult result = DungeonManager.leave(player);
        if (!result.success) {
            player.method_7353(error(result.message), false);
            return 0;
        }
        player.method_7353(success(result.message), false);
        return 1;
    }

    /**
     * Sends every player in dungeon id back to its entrance, per the success text, and reports how
     * many were moved. forceLeave signals an unknown dungeon or a dungeon without a zone with a
     * negative count, which returns 0.
     */
    private static int forceLeaveDungeon(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        int count = DungeonManager.forceLeave(source.method_9211(), id);
        if (count < 0) {
            reply(source, error("Donjon introuvable ou zone non définie."));
            return 0;
        }
        reply(source, success(count + " joueur(s) reconduit(s) à l'entrée du donjon #" + id + "."));
        staffLog(source, "donjon forceleave #" + id + " players=" + count);
        // Math.max keeps the result positive: an empty dungeon (count 0) still returns 1, while 4
        // moved players return 4.
        return Math.max(1, count);
    }

    /**
     * Creates a dungeon named by the rest of the command line (greedy string, so spaces are kept).
     * A rejected name returns 0 before DungeonManager is touched, so nothing is created.
     */
    private static int createDungeon(class_2168 source, String name) {
        if (!dungeonModuleEnabled(source)) return 0;
        // The raw name passes through RpValidation.trim with limit 48 and must then pass
        // isCleanText with the same limit of 48.
        String cleanName = RpValidation.trim(name, 48);
        if (!RpValidation.isCleanText(cleanName, 48)) {
            reply(source, error("Nom de donjon invalide ou trop long."));
            return 0;
        }
        // create receives source.method_9225(), source.method_9222() and the cleaned name. Its
        // result is used without a null check, so id and name are read directly.
        DungeonManager.Dungeon dungeon = DungeonManager.create(source.method_9225(), source.method_9222(), cleanName);
        reply(source, success("Donjon créé : #" + dungeon.id + " " + dungeon.name + "."));
        staffLog(source, "donjon create #" + dungeon.id + " " + dungeon.name);
        // The new dungeon's id is the command result, for example 7 when dungeon #7 is created.
        return dungeon.id;
    }

    /**
     * Deletes dungeon id. DungeonManager.delete returning false is reported as not found and
     * returns 0. On success the reply and log use the id argument, since the dungeon object is no
     * longer fetched.
     */
    private static int deleteDungeon(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!DungeonManager.delete(source.method_9211(), id)) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Donjon supprimé : #" + id));
        staffLog(source, "donjon delete #" + id);
        return 1;
    }

    /**
     * Stores position, the exact coordinates from the position argument or from the player, as the
     * dungeon's entrance. Position-based setters like this one pass source.method_9225() to
     * DungeonManager, while data-only setters pass source.method_9211(). Reply and log both format
     * the input position rather than a value read back from the dungeon.
     */
    private static int setDungeonEntrance(class_2168 source, int id, class_243 position) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setEntrance(source.method_9225(), id, position);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Entrée du donjon définie : #" + id + " " + formatPos(position)));
        staffLog(source, "donjon entrance #" + id + " " + formatPos(position));
        return 1;
    }

    /**
     * "here" variant: reads the player's exact position from method_19538 and delegates, so the
     * module check, messages and log all come from setDungeonEntrance. Returns 0 when
     * commandPlayer yields null.
     */
    private static int setDungeonEntranceHere(class_2168 source, int id) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        return setDungeonEntrance(source, id, player.method_19538());
    }

    /**
     * Stores the dungeon zone from two corners in the order given. Reply and log show
     * dungeon.zoneText() read back after the update, so they reflect what DungeonManager stored,
     * not the raw arguments.
     */
    private static int setDungeonZone(class_2168 source, int id, class_243 first, class_243 second) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setZone(source.method_9225(), id, first, second);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Zone du donjon définie : #" + id + " " + dungeon.zoneText()));
        staffLog(source, "donjon zone #" + id + " " + dungeon.zoneText());
        return 1;
    }

    /**
     * Takes both corners from the sender's wand selection, first then second. When
     * requireDungeonSelection yields null this returns 0 before setDungeonZone, so its module
     * check is never reached. Used by both /donjon zone and /donjon setzone with the selection
     * literal.
     */
    private static int setDungeonZoneFromSelection(class_2168 source, int id) {
        DungeonSelectionManager.Selection selection = requireDungeonSelection(source);
        if (selection == null) return 0;
        return setDungeonZone(source, id, selection.first(), selection.second());
    }

    /**
     * Sets the dungeon's base mob. The id string comes from the mob argument's toString().
     * MobZoneManager.isValidMob must accept it before DungeonManager is touched, so an invalid id
     * changes nothing and returns 0.
     */
    private static int setDungeonMob(class_2168 source, int id, String mob) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            reply(source, error("Mob invalide."));
            return 0;
        }
        // Validation comes before the lookup, so an invalid mob on an unknown dungeon reports the
        // mob error, not "not found".
        DungeonManager.Dungeon dungeon = DungeonManager.setMob(source.method_9211(), id, mob);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Mob de base du donjon défini : #" + id + " " + dungeon.mobText() + "."));
        staffLog(source, "donjon mob #" + id + " " + mob);
        return 1;
    }

    /**
     * Sets where regular monsters spawn. The reply shows mobSpawnText as stored, while the log
     * shows the raw input position through formatPos.
     */
    private static int setDungeonMobSpawn(class_2168 source, int id, class_243 position) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setMobSpawn(source.method_9225(), id, position);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Spawn des monstres défini : #" + id + " " + dungeon.mobSpawnText()));
        staffLog(source, "donjon mobspawn #" + id + " " + formatPos(position));
        return 1;
    }

    /**
     * "here" variant for the monster spawn, using the player's exact position and delegating every
     * check and message to setDungeonMobSpawn.
     */
    private static int setDungeonMobSpawnHere(class_2168 source, int id) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        return setDungeonMobSpawn(source, id, player.method_19538());
    }

    /**
     * Sets where the boss spawns. As with the monster spawn, the reply reads bossSpawnText back
     * from the dungeon and the log formats the raw input.
     */
    private static int setDungeonBossSpawn(class_2168 source, int id, class_243 position) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setBossSpawn(source.method_9225(), id, position);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Spawn du boss défini : #" + id + " " + dungeon.bossSpawnText()));
        staffLog(source, "donjon bossspawn #" + id + " " + formatPos(position));
        return 1;
    }

    /**
     * "here" variant for the boss spawn, delegating to setDungeonBossSpawn with the player's exact
     * position.
     */
    private static int setDungeonBossSpawnHere(class_2168 source, int id) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        return setDungeonBossSpawn(source, id, player.method_19538());
    }

    /**
     * Sets the minimum guild rank and reputation for entry. GuildRank.isValid must accept the rank
     * word before DungeonManager is called. Reply and log read minRank and minReputation back from
     * the dungeon, so they show the stored form, for example however setRequirement normalises the
     * rank text.
     */
    private static int setDungeonRequirement(class_2168 source, int id, String rank, int reputation) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!GuildRank.isValid(rank)) {
            reply(source, error("Rang invalide. Rangs valides : G, F, E, D, C, B, A, S, S+"));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.setRequirement(source.method_9211(), id, rank, reputation);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Accès du donjon défini : rang " + dungeon.minRank + ", réputation " + dungeon.minReputation + "."));
        staffLog(source, "donjon requirement #" + id + " " + dungeon.minRank + " " + dungeon.minReputation);
        return 1;
    }

    /**
     * Extended requirement: besides rank and reputation it sets the maximum rank gap (0 to 4) and
     * the number of escorts (0 to 64), both range-checked by Brigadier. The rank check matches
     * setDungeonRequirement. The reply calls the rank "recommended" and appends accessEscortText
     * right after the reputation number, while the log spells out gap and escorts from the stored
     * fields.
     */
    private static int setDungeonAccessRequirement(class_2168 source, int id, String rank, int reputation, int maxRankGap, int requiredEscorts) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!GuildRank.isValid(rank)) {
            reply(source, error("Rang invalide. Rangs valides : G, F, E, D, C, B, A, S, S+"));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.setAccessRequirement(source.method_9211(), id, rank, reputation, maxRankGap, requiredEscorts);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Accès encadré du donjon défini : rang recommandé " + dungeon.minRank + ", réputation " + dungeon.minReputation + dungeon.accessEscortText() + "."));
        staffLog(source, "donjon requirement escort #" + id + " " + dungeon.minRank + " " + dungeon.minReputation + " gap=" + dungeon.maxRankGap + " escorts=" + dungeon.requiredEscorts);
        return 1;
    }

    /**
     * Sets the per-player cooldown in minutes (0 to 10080 as parsed). Reply and log show
     * cooldownMinutes read back from the dungeon.
     */
    private static int setDungeonCooldown(class_2168 source, int id, int minutes) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setCooldown(source.method_9211(), id, minutes);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Cooldown du donjon défini : " + dungeon.cooldownMinutes + " minute(s)."));
        staffLog(source, "donjon cooldown #" + id + " " + dungeon.cooldownMinutes);
        return 1;
    }

    /**
     * Sets the completion reward: coin type, coin amount (0 to 999999) and reputation change (−100
     * to 100). MoneyManager.isValidCoinType must accept the type word first. The stored reward is
     * later paid by completeDungeon, where an amount of 0 skips payment entirely.
     */
    private static int setDungeonReward(class_2168 source, int id, String coinType, int coins, int reputation) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!MoneyManager.isValidCoinType(coinType)) {
            reply(source, error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.setReward(source.method_9211(), id, coinType, coins, reputation);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        // rewardText() is read from the updated dungeon, so reply and log describe the stored
        // reward as a whole.
        reply(source, success("Récompense du donjon définie : " + dungeon.rewardText() + "."));
        staffLog(source, "donjon reward #" + id + " " + dungeon.rewardText());
        return 1;
    }

    /**
     * Sets the end-of-dungeon reward chest at a block position (class_2338) rather than the exact
     * coordinates the other position setters take. Reply and log both use rewardChestText read
     * back from the dungeon.
     */
    private static int setDungeonRewardChest(class_2168 source, int id, class_2338 pos) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setRewardChest(source.method_9225(), id, pos);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Coffre de fin du donjon défini : #" + id + " " + dungeon.rewardChestText() + "."));
        staffLog(source, "donjon rewardchest #" + id + " " + dungeon.rewardChestText());
        return 1;
    }

    /**
     * "here" variant for the chest. It uses method_24515, whose class_2338 result matches
     * setDungeonRewardChest, where the other "here" variants use the exact class_243 from
     * method_19538.
     */
    private static int setDungeonRewardChestHere(class_2168 source, int id) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        return setDungeonRewardChest(source, id, player.method_24515());
    }

    /**
     * Removes the reward chest setting for dungeon id through DungeonManager.clearRewardChest. A
     * null result is reported as not found.
     */
    private static int clearDungeonRewardChest(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.clearRewardChest(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Coffre de fin retiré pour le donjon #" + id + "."));
        staffLog(source, "donjon rewardchest clear #" + id);
        return 1;
    }

    /**
     * Read-only view of a dungeon's waves for the apparition branch. The two hints explain that
     * waves must first be created through /donjon wave set before their zones and spawns are
     * placed here.
     */
    private static int showDungeonAppearances(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.get(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, header("Apparitions du Donjon #" + id));
        reply(source, field("Vagues", dungeon.wavesText()));
        reply(source, info("Cette commande règle seulement les zones/spawns des vagues existantes. Créez le contenu avec /donjon wave <id> set <numéro> <mob> <quantité>."));
        reply(source, info("Puis utilisez /donjon apparition <id> zone <numéro> selection et /donjon apparition <id> spawn <numéro> here."));
        return 1;
    }

    /**
     * Adds a wave of amount mobs (1 to 200) to dungeon id. The mob id must pass
     * MobZoneManager.isValidMob first. The reply prints the whole wavesText after the change, not
     * just the new wave, and the log records the raw mob and amount.
     */
    private static int addDungeonWave(class_2168 source, int id, String mob, int amount) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            reply(source, error("Mob invalide."));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.addWave(source.method_9211(), id, mob, amount);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Vague ajoutée : #" + id + " " + dungeon.wavesText()));
        staffLog(source, "donjon wave add #" + id + " " + mob + " " + amount);
        return 1;
    }

    /**
     * Defines wave number (1 to 50) with a mob and amount. It uses the same mob validation as
     * addDungeonWave, and any null from DungeonManager.setWave is reported as dungeon not found.
     */
    private static int setDungeonWave(class_2168 source, int id, int number, String mob, int amount) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            reply(source, error("Mob invalide."));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.setWave(source.method_9211(), id, number, mob, amount);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Vague définie : #" + id + " " + dungeon.wavesText()));
        staffLog(source, "donjon wave set #" + id + " " + number + " " + mob + " " + amount);
        return 1;
    }

    /**
     * Removes wave number from dungeon id. The reply shows the remaining waves as wavesText
     * reports them after removal.
     */
    private static int deleteDungeonWave(class_2168 source, int id, int number) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.removeWave(source.method_9211(), id, number);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Vague retirée : #" + id + " " + dungeon.wavesText()));
        staffLog(source, "donjon wave delete #" + id + " " + number);
        return 1;
    }

    /**
     * Removes every wave of dungeon id at once via DungeonManager.clearWaves.
     */
    private static int clearDungeonWaves(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.clearWaves(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Vagues du donjon supprimées : #" + id));
        staffLog(source, "donjon wave clear #" + id);
        return 1;
    }

    /**
     * Sets the room for wave number from two corners. A null from setWaveRoom can mean either a
     * missing dungeon or a missing wave, which is why the error names both. The log shows the two
     * corners joined by an arrow.
     */
    private static int setDungeonWaveRoom(class_2168 source, int id, int number, class_243 first, class_243 second) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setWaveRoom(source.method_9225(), id, number, first, second);
        if (dungeon == null) {
            reply(source, error("Donjon ou vague introuvable."));
            return 0;
        }
        reply(source, success("Salle de vague définie : #" + id + " vague " + number + "."));
        staffLog(source, "donjon wave room #" + id + " " + number + " " + formatPos(first) + " -> " + formatPos(second));
        return 1;
    }

    /**
     * Wave-room variant fed by the wand selection, shared by /donjon wave ... room and /donjon
     * apparition ... zone. It returns 0 before the module check when there is no selection.
     */
    private static int setDungeonWaveRoomFromSelection(class_2168 source, int id, int number) {
        DungeonSelectionManager.Selection selection = requireDungeonSelection(source);
        if (selection == null) return 0;
        return setDungeonWaveRoom(source, id, number, selection.first(), selection.second());
    }

    /**
     * Sets the spawn point for wave number. Null covers both an unknown dungeon and an unknown
     * wave. Reply and log format the input position.
     */
    private static int setDungeonWaveSpawn(class_2168 source, int id, int number, class_243 position) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setWaveSpawn(source.method_9225(), id, number, position);
        if (dungeon == null) {
            reply(source, error("Donjon ou vague introuvable."));
            return 0;
        }
        reply(source, success("Spawn de vague défini : #" + id + " vague " + number + " " + formatPos(position) + "."));
        staffLog(source, "donjon wave spawn #" + id + " " + number + " " + formatPos(position));
        return 1;
    }

    /**
     * "here" variant for a wave spawn, delegating with the player's exact position.
     */
    private static int setDungeonWaveSpawnHere(class_2168 source, int id, int number) {
        class_3222 player = commandPlayer(source);
        if (player == null) return 0;
        return setDungeonWaveSpawn(source, id, number, player.method_19538());
    }

    /**
     * Sets the delay in seconds (0 to 300) for wave number. The reply echoes the seconds argument,
     * and null again covers an unknown dungeon or wave.
     */
    private static int setDungeonWaveDelay(class_2168 source, int id, int number, int seconds) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setWaveDelay(source.method_9211(), id, number, seconds);
        if (dungeon == null) {
            reply(source, error("Donjon ou vague introuvable."));
            return 0;
        }
        reply(source, success("Timer de vague défini : #" + id + " vague " + number + " dans " + seconds + " seconde(s)."));
        staffLog(source, "donjon wave delay #" + id + " " + number + " " + seconds);
        return 1;
    }

    /**
     * Sets the boss mob after the same isValidMob check used for waves. Unlike most setters, the
     * reply echoes the mob argument instead of a text read back from the dungeon.
     */
    private static int setDungeonBoss(class_2168 source, int id, String mob) {
        if (!dungeonModuleEnabled(source)) return 0;
        if (!MobZoneManager.isValidMob(source.method_9225(), mob)) {
            reply(source, error("Mob invalide."));
            return 0;
        }
        DungeonManager.Dungeon dungeon = DungeonManager.setBoss(source.method_9211(), id, mob);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Boss du donjon défini : " + mob + "."));
        staffLog(source, "donjon boss #" + id + " " + mob);
        return 1;
    }

    /**
     * Sets boss health (0 to 10000). The reply shows bossHealthText as stored, while the log
     * records the raw health argument.
     */
    private static int setDungeonBossHealth(class_2168 source, int id, int health) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setBossHealth(source.method_9211(), id, health);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Vie du boss définie : #" + id + " " + dungeon.bossHealthText() + "."));
        staffLog(source, "donjon bosshealth #" + id + " " + health);
        return 1;
    }

    /**
     * Sets the boss attack type and power (1 to 10). The type word is not checked here against
     * DUNGEON_ATTACK_TYPES. Reply and log use bossAttackText read back after the update.
     */
    private static int setDungeonBossAttack(class_2168 source, int id, String type, int power) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setBossAttack(source.method_9211(), id, type, power);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Attaque du boss définie : #" + id + " " + dungeon.bossAttackText() + "."));
        staffLog(source, "donjon bossattack #" + id + " " + dungeon.bossAttackText());
        return 1;
    }

    /**
     * Sets the item given as proof of beating the boss: an amount (0 to 64) and a display name
     * taken from the rest of the line.
     */
    private static int setDungeonBossProof(class_2168 source, int id, int amount, String name) {
        if (!dungeonModuleEnabled(source)) return 0;
        // The name passes through RpValidation.trim with limit 64 and must then pass isCleanText
        // with the same limit; a rejected name returns 0 with nothing changed.
        String cleanName = RpValidation.trim(name, 64);
        if (!RpValidation.isCleanText(cleanName, 64)) {
            reply(source, error("Nom de preuve invalide ou trop long."));
            return 0;
        }
        // completeDungeon later calls DungeonManager.giveBossProof with the dungeon that holds
        // this setting.
        DungeonManager.Dungeon dungeon = DungeonManager.setBossProof(source.method_9211(), id, amount, cleanName);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Preuve du boss définie : #" + id + " " + dungeon.bossProofText() + "."));
        staffLog(source, "donjon setobjet #" + id + " " + dungeon.bossProofText());
        return 1;
    }

    /**
     * Sets the dungeon's reset delay in seconds (0 to 3600). Reply and log read
     * resetCooldownSeconds back from the dungeon.
     */
    private static int setDungeonResetCooldown(class_2168 source, int id, int seconds) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.setResetCooldown(source.method_9211(), id, seconds);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Délai de reset du donjon défini : #" + id + " " + dungeon.resetCooldownSeconds + " seconde(s)."));
        staffLog(source, "donjon resetdelay #" + id + " " + dungeon.resetCooldownSeconds);
        return 1;
    }

    /**
     * Clears one player's cooldown on dungeon id. The target is found by player code, then the
     * dungeon by id, and only then is the cooldown removed, so an unknown code or dungeon changes
     * nothing. The result is 1 whether or not a cooldown was active.
     */
    private static int resetDungeonCooldown(class_2168 source, int code, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        // findOnlineByCode yields null when no matching online player exists, and the handler then
        // returns 0 without a message of its own.
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.get(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        // resetCooldown is keyed by the target's method_5667 value and the dungeon id. Its boolean
        // only says whether something was removed.
        boolean removed = DungeonManager.resetCooldown(source.method_9211(), target.method_5667(), id);
        RpProfile profile = RpDataManager.get(target);
        // getDisplayName receives the player's game name as its argument, and the result names the
        // player in every reply that follows.
        String name = profile.getDisplayName(target.method_5477().getString());
        // Having no active cooldown is reported as information, not an error, and is not
        // staff-logged, because nothing changed.
        if (!removed) {
            reply(source, info(name + " n'avait pas de cooldown actif pour ce donjon."));
            return 1;
        }
        reply(source, success("Cooldown du donjon retiré pour " + name + " : #" + dungeon.id + " " + dungeon.name + "."));
        staffLog(source, "donjon resetcooldown #" + id + " for " + name);
        return 1;
    }

    /**
     * Resets dungeon id through DungeonManager.reset, which returns the dungeon or null. The reply
     * names the dungeon from that result, while the log uses the id argument.
     */
    private static int resetDungeon(class_2168 source, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.reset(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        reply(source, success("Donjon réinitialisé : #" + dungeon.id + " " + dungeon.name + "."));
        staffLog(source, "donjon reset #" + id);
        return 1;
    }

    /**
     * Marks dungeon id as completed for the player found by code and pays its reward. Steps run in
     * a fixed order: target, dungeon, created profile, coins, reputation, boss proof, history,
     * save, card sync, then messages. Anything that fails before the coin step, or the coin step
     * itself, returns 0 before any profile change.
     */
    private static int completeDungeon(class_2168 source, int code, int id) {
        if (!dungeonModuleEnabled(source)) return 0;
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) return 0;
        DungeonManager.Dungeon dungeon = DungeonManager.get(source.method_9211(), id);
        if (dungeon == null) {
            reply(source, error("Donjon introuvable."));
            return 0;
        }
        RpProfile profile = RpDataManager.get(target);
        // requireCreated gates the profile. When it refuses, the handler returns 0 before any
        // reward is paid.
        if (!requireCreated(source, profile)) return 0;
        // Coins are paid first, and only when the amount is above 0. If giveCoins reports failure,
        // the sender and the player are told to free space and the handler returns 0 before
        // reputation, proof or history are touched, so running the command again later does not
        // double any of them. For example, a reward of 0 coins skips this call and goes straight
        // to reputation.
        if (dungeon.rewardCoinAmount > 0 && !MoneyManager.giveCoins(target, dungeon.rewardCoinType, dungeon.rewardCoinAmount)) {
            reply(source, error("La bourse du joueur est pleine. Libérez de la place puis validez de nouveau le donjon."));
            target.method_7353(error("Libérez de la place dans votre bourse pour recevoir la récompense du donjon."), false);
            return 0;
        }
        // Reputation is adjusted only for a non-zero reward, by adding it to the current value.
        // For example, 40 with a reward of −10 is set to 30.
        if (dungeon.reputationReward != 0) profile.setReputation(profile.getReputation() + dungeon.reputationReward);
        // The boss proof is handed over after the money step. Its boolean result only decides
        // whether the extra proof message is sent to the player at the end.
        boolean proofGiven = DungeonManager.giveBossProof(target, dungeon);
        // The quest history entry names the dungeon and the acting staff source from
        // actor(source).
        profile.addQuestHistory("Donjon " + dungeon.name + " terminé par " + actor(source));
        // The profile is saved after all of its changes and before the guild cards are synced, so
        // the sync sees the saved state.
        RpDataManager.save(target);
        // syncOwnedCards receives the updated profile, so the player's guild cards reflect the new
        // reputation and history.
        GuildCardItem.syncOwnedCards(target, profile);
        // The reward text is built once and used for both the staff reply and the player's
        // message.
        String reward = dungeon.rewardText();
        String name = profile.getDisplayName(target.method_5477().getString());
        reply(source, success("Donjon validé pour " + name + " : " + reward + "."));
        target.method_7353(success("Donjon terminé : " + dungeon.name + " (" + reward + ")"), false);
        if (proofGiven) {
            target.method_7353(info("Preuve de boss récupérée : " + dungeon.bossProofText() + "."), false);
        }
        staffLog(source, "donjon complete #" + id + " for " + name);
        return 1;
    }

    /**
     * Builds the multi-line block used by listDungeons and showDungeonInfo. The dungeon's format()
     * text opens it, and each labelled field is appended after its own newline text piece, so the
     * whole block travels as a single chat message. Adding a field means appending another newline
     * piece followed by the field, keeping one field per line.
     */
    private static class_5250 formatDungeon(DungeonManager.Dungeon dungeon) {
        return info(dungeon.format())
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Entrée", dungeon.entranceText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Zone", dungeon.zoneText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Mob de Base", dungeon.mobText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Spawn Monstres", dungeon.mobSpawnText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Spawn Boss", dungeon.bossSpawnText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Vie Boss", dungeon.bossHealthText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Preuve Boss", dungeon.bossProofText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Vagues", dungeon.wavesText()))
                .method_10852(class_2561.method_43470("\n"))
                .method_10852(field("Récompense", dungeon.rewardText()));
    }

    /**
     * Gate used by every handler that reads or writes dungeon data, and public so code outside
     * this class can apply the same check. It reads dungeonsEnabled from RenrenixConfig for
     * source.method_9211() on every call. When the flag is off it replies with the disabled error
     * itself, so callers just return 0 without a message of their own.
     */
    public static boolean dungeonModuleEnabled(class_2168 source) {
        if (RenrenixConfig.get(source.method_9211()).dungeonsEnabled) return true;
        reply(source, error("Les Donjons RP sont désactivés."));
        return false;
    }
}
