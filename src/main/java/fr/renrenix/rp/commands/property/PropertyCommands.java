/*
 * Registers the /pnjpropriete and /propriete command trees on a Brigadier dispatcher, and
 * implements each subcommand as a static handler. A handler typically checks access, calls
 * PropertyManager, replies to the source and writes a staff log line. Every property id argument
 * is parsed as a management number and passed through PropertyManager.resolveManagementReference
 * before it reaches a handler, so handlers only ever receive the resolved id. Handlers return 0
 * when they stop early, and otherwise a value such as 1, the listed count or the new property id.
 * The long-lease path is the only one here that moves money: it takes coins first, restores them
 * from a snapshot if the lease is refused, and deposits them to the guild bank only after success.
 */
package fr.renrenix.rp.commands.property;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import fr.renrenix.rp.commands.ManagementNumberArgumentType;
import fr.renrenix.rp.commands.support.CommandSuggestions;
import fr.renrenix.rp.commands.support.CommandSupport;
import fr.renrenix.rp.config.RenrenixConfig;
import fr.renrenix.rp.data.DungeonSelectionManager;
import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.data.MoneyManager;
import fr.renrenix.rp.data.PropertyManager;
import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.RpDocumentItem;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;
import fr.renrenix.rp.utils.RpValidation;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_1799;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2172;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_3222;

/**
 * Static-only holder for the command tree and its handlers; the private constructor below keeps it
 * from being instantiated.
 */
public final class PropertyCommands {
    /**
     * Offers PropertyManager.TYPES as completions for the create type argument. Suggestions do not
     * restrict input, so createProperty still rejects any word that isValidType refuses.
     */
    private static final SuggestionProvider<class_2168> PROPERTY_TYPE_SUGGESTIONS = (context, builder) -> class_2172.method_9265(PropertyManager.TYPES, builder);

    private PropertyCommands() {
    }

    /**
     * Single entry point. The two roots are independent trees on the same dispatcher, so their
     * registration order does not matter.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        registerPropertyNpc(dispatcher);
        registerProperties(dispatcher);
    }

    /**
     * /pnjpropriete <id> runs the same handler as /propriete cristal <id>. It has no requires
     * predicate, so access control is left entirely to PropertyManager.placeOrMoveNpc.
     */
    private static void registerPropertyNpc(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("pnjpropriete")
                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                        .executes(context -> placePropertyNpc(context.getSource(), PropertyManager.resolveManagementReference(context.getSource().method_9211(), IntegerArgumentType.getInteger(context, "id"))))));
    }

    /**
     * Places the property's management crystal at the calling player, or moves it there. Returns 1
     * on success and 0 when there is no player, the property is unknown or access is refused.
     */
    private static int placePropertyNpc(class_2168 source, int id) {
        class_3222 player;
        // Any exception from method_44023 is taken to mean the source has no player behind it; the
        // catch turns that into an error reply instead of a failed command.
        try {
            player = source.method_44023();
        } catch (Exception ex) {
            CommandSupport.reply(source, RpText.error("Cette commande doit être utilisée en jeu."));
            return 0;
        }
        // A null result covers both an unknown id and refused access, which is why the reply below
        // names both causes.
        PropertyManager.Property property = PropertyManager.placeOrMoveNpc(player, id);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable ou accès refusé."));
            return 0;
        }
        // The reply shows the management label rather than the raw id, matching how ids are typed
        // and suggested.
        CommandSupport.reply(source, RpText.success("Cristal de gestion de propriété placé : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + property.name + "."));
        return 1;
    }

    /**
     * Builds the /propriete tree. Nodes gated by isStaff are create, zone, owner, libere, delete
     * and location clear. Nodes gated by canManageGuild are prix, location, vendre and acte. The
     * remaining nodes (list, info, cristal, habitant, door, chest and permission) have no
     * predicate and rely on checks inside their handlers.
     */
    private static void registerProperties(CommandDispatcher<class_2168> dispatcher) {
        // Bare /propriete and /propriete list both show page 1. Because clear is a child of the
        // location node, it needs both canManageGuild and isStaff. Owner codes accept 0 to 9999
        // for create and owner but 1 to 9999 elsewhere. Amounts accept 0 to 999999 and lease days
        // 1 to 365. Delete only runs when the literal confirmer follows the id.
        dispatcher.register(class_2170.method_9247("propriete")
                .executes(ctx -> listProperties(ctx.getSource()))
                .then(class_2170.method_9247("list")
                        .executes(ctx -> listProperties(ctx.getSource()))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                .executes(ctx -> listProperties(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "page")))))
                .then(class_2170.method_9247("info")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .executes(ctx -> infoProperty(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id"))))))
                .then(class_2170.method_9247("cristal")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .executes(ctx -> placePropertyNpc(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id"))))))
                .then(class_2170.method_9247("create")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("type", StringArgumentType.word())
                                .suggests(PROPERTY_TYPE_SUGGESTIONS)
                                .then(class_2170.method_9244("code", IntegerArgumentType.integer(0, 9999))
                                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                        .then(class_2170.method_9244("nom", StringArgumentType.greedyString())
                                                .executes(ctx -> createProperty(ctx.getSource(), StringArgumentType.getString(ctx, "type"), IntegerArgumentType.getInteger(ctx, "code"), StringArgumentType.getString(ctx, "nom")))))))
                .then(class_2170.method_9247("zone")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("selection")
                                        .executes(ctx -> setPropertyZone(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")))))))
                .then(class_2170.method_9247("owner")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", IntegerArgumentType.integer(0, 9999))
                                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                        .executes(ctx -> setPropertyOwner(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"))))))
                .then(class_2170.method_9247("prix")
                        .requires(RenrenixPermissions::canManageGuild)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                                                .executes(ctx -> setPropertyPrice(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), StringArgumentType.getString(ctx, "piece"), IntegerArgumentType.getInteger(ctx, "montant")))))))
                .then(class_2170.method_9247("location")
                        .requires(RenrenixPermissions::canManageGuild)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                        .then(class_2170.method_9244("jours", IntegerArgumentType.integer(1, 365))
                                                .then(class_2170.method_9244("piece", StringArgumentType.word())
                                                        .suggests(CommandSuggestions.COIN_TYPE_SUGGESTIONS)
                                                        .then(class_2170.method_9244("montant", IntegerArgumentType.integer(0, 999999))
                                                                .executes(ctx -> setPropertyLongLease(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), IntegerArgumentType.getInteger(ctx, "jours"), StringArgumentType.getString(ctx, "piece"), IntegerArgumentType.getInteger(ctx, "montant"))))))))
                        .then(class_2170.method_9247("clear")
                                .requires(RenrenixPermissions::isStaff)
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .executes(ctx -> clearPropertyLongLease(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id"))))))
                )
                .then(class_2170.method_9247("vendre")
                        .requires(RenrenixPermissions::canManageGuild)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                        .executes(ctx -> sellProperty(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"))))))
                .then(class_2170.method_9247("libere")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .executes(ctx -> releasePropertyOwner(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id"))))))
                .then(class_2170.method_9247("habitant")
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                                .executes(ctx -> setPropertyCoOwner(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), true)))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                                .executes(ctx -> setPropertyCoOwner(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), false))))))
                .then(class_2170.method_9247("door")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here")
                                        .executes(ctx -> addPropertyDoor(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), class_2338.method_49638(ctx.getSource().method_9222()))))
                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                        .executes(ctx -> addPropertyDoor(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), class_2262.method_48299(ctx, "position"))))))
                .then(class_2170.method_9247("chest")
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("here")
                                        .executes(ctx -> addPropertyChest(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), class_2338.method_49638(ctx.getSource().method_9222()))))
                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                        .executes(ctx -> addPropertyChest(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), class_2262.method_48299(ctx, "position"))))))
                .then(class_2170.method_9247("permission")
                        .then(class_2170.method_9247("add")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                                .then(class_2170.method_9247("here")
                                                        .executes(ctx -> setPropertyBlockPermission(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), class_2338.method_49638(ctx.getSource().method_9222()), true)))
                                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                                        .executes(ctx -> setPropertyBlockPermission(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), class_2262.method_48299(ctx, "position"), true))))))
                        .then(class_2170.method_9247("remove")
                                .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                        .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                        .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                                .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                                .then(class_2170.method_9247("here")
                                                        .executes(ctx -> setPropertyBlockPermission(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), class_2338.method_49638(ctx.getSource().method_9222()), false)))
                                                .then(class_2170.method_9244("position", class_2262.method_9698())
                                                        .executes(ctx -> setPropertyBlockPermission(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"), class_2262.method_48299(ctx, "position"), false))))))
                )
                .then(class_2170.method_9247("acte")
                        .requires(RenrenixPermissions::canManageGuild)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9244("code", IntegerArgumentType.integer(1, 9999))
                                        .suggests(CommandSuggestions.CODE_SUGGESTIONS)
                                        .executes(ctx -> givePropertyDeed(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id")), IntegerArgumentType.getInteger(ctx, "code"))))))
                .then(class_2170.method_9247("delete")
                        .requires(RenrenixPermissions::isStaff)
                        .then(class_2170.method_9244("id", ManagementNumberArgumentType.number())
                                .suggests(CommandSuggestions.PROPERTY_ID_SUGGESTIONS)
                                .then(class_2170.method_9247("confirmer")
                                        .executes(ctx -> deleteProperty(ctx.getSource(), PropertyManager.resolveManagementReference(ctx.getSource().method_9211(), IntegerArgumentType.getInteger(ctx, "id"))))))));
    }

    /**
     * Shortcut that shows the first page.
     */
    private static int listProperties(class_2168 source) {
        return listProperties(source, 1);
    }

    /**
     * Picks which properties to list from the caller's rights, then prints one page of up to 6
     * entries. The return value is the total number of visible properties, not the number printed.
     * For example, with 14 properties any valid page returns 14.
     */
    private static int listProperties(class_2168 source, int page) {
        List<PropertyManager.Property> properties;
        // Guild managers see every property. Other callers see only the properties tied to their
        // own player code.
        if (RenrenixPermissions.canManageGuild(source)) {
            properties = PropertyManager.list(source.method_9211());
        } else {
            class_3222 player = CommandSupport.commandPlayer(source);
            // Without a player there is no code to filter by; any message is left to
            // commandPlayer.
            if (player == null) {
                return 0;
            }
            int code = RpDataManager.get(player).getPlayerCode();
            properties = PropertyManager.listForCode(source.method_9211(), code);
        }
        // An empty list is reported as information and counts as success (1), not as an error.
        if (properties.isEmpty()) {
            CommandSupport.reply(source, RpText.info("Aucune propriété configurée."));
            return 1;
        }
        CommandSupport.managementNumberHelp(source);
        // paged receives the full list, a page size of 6, a header and a usage hint. An empty
        // result means the requested page had nothing to show, and this method then adds no reply
        // of its own.
        List<PropertyManager.Property> visible = CommandSupport.paged(source, properties, page, 6, "Propriétés Renrenix", "/propriete list <page>");
        if (visible.isEmpty()) {
            return 0;
        }
        for (PropertyManager.Property property : visible) {
            CommandSupport.reply(source, RpText.info(property.format(source.method_9211())));
        }
        return properties.size();
    }

    /**
     * Shows one property's header and formatted details. The caller must manage the guild or be
     * allowed to use the property.
     */
    private static int infoProperty(class_2168 source, int id) {
        PropertyManager.Property property = PropertyManager.get(source.method_9211(), id);
        // The access test runs only for an existing property, because canManageOrUseProperty
        // returns false on null. A missing id therefore falls through to the not-found reply
        // rather than to access denied.
        if (property != null && !canManageOrUseProperty(source, property)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : propriété privée."));
            return 0;
        }
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.header("Propriété " + PropertyManager.managementLabel(source.method_9211(), property.id)));
        CommandSupport.reply(source, RpText.info(property.format(source.method_9211())));
        return 1;
    }

    /**
     * Staff-only creation of a property whose zone is the caller's current dungeon selection.
     * Returns the new property's id.
     */
    private static int createProperty(class_2168 source, String type, int ownerCode, String name) {
        // Repeats the node's isStaff predicate, so the handler refuses non-staff callers even if
        // reached some other way.
        if (!RenrenixPermissions.isStaff(source)) {
            CommandSupport.reply(source, RpText.error("Seul le staff peut créer des propriétés."));
            return 0;
        }
        if (!PropertyManager.isValidType(type)) {
            CommandSupport.reply(source, RpText.error("Type de propriété invalide."));
            return 0;
        }
        // The name is trimmed to 64 characters first and then checked against the same 64 limit,
        // so a long name fails only when isCleanText refuses its trimmed form.
        String cleanName = RpValidation.trim(name, 64);
        if (!RpValidation.isCleanText(cleanName, 64)) {
            CommandSupport.reply(source, RpText.error("Nom de propriété invalide ou trop long."));
            return 0;
        }
        // requireDungeonSelection returns null when there is no usable selection. The handler then
        // stops with 0 and leaves any message to that helper.
        DungeonSelectionManager.Selection selection = CommandSupport.requireDungeonSelection(source);
        if (selection == null) {
            return 0;
        }
        // The two selection corners become the zone. This call gets source.method_9225(), like the
        // other calls that take block positions (setZone, addDoor, addChest and
        // setBlockPermission). The calls that take only ids get method_9211().
        PropertyManager.Property property = PropertyManager.create(source.method_9225(), type, cleanName, selection.first(), selection.second(), ownerCode);
        CommandSupport.reply(source, RpText.success("Propriété créée : " + property.format(source.method_9211())));
        CommandSupport.staffLog(source, "propriete create #" + property.id + " " + property.name + " owner=" + ownerCode);
        return property.id;
    }

    /**
     * Staff-only replacement of a property's zone with the caller's current dungeon selection.
     */
    private static int setPropertyZone(class_2168 source, int id) {
        if (!RenrenixPermissions.isStaff(source)) {
            CommandSupport.reply(source, RpText.error("Seul le staff peut modifier une zone de propriété."));
            return 0;
        }
        DungeonSelectionManager.Selection selection = CommandSupport.requireDungeonSelection(source);
        if (selection == null) {
            return 0;
        }
        // A null result means the id matched no property; the selection itself was already
        // validated above.
        PropertyManager.Property property = PropertyManager.setZone(source.method_9225(), id, selection.first(), selection.second());
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Zone de propriété définie : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + property.zoneText() + "."));
        CommandSupport.staffLog(source, "propriete zone #" + id + " " + property.zoneText());
        return 1;
    }

    /**
     * Staff-only override of the owner code. No ownership transfer or payment logic runs here.
     */
    private static int setPropertyOwner(class_2168 source, int id, int ownerCode) {
        if (!RenrenixPermissions.isStaff(source)) {
            CommandSupport.reply(source, RpText.error("Seul le staff peut forcer un propriétaire."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.setOwner(source.method_9211(), id, ownerCode);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        // Codes are shown zero-padded to four digits; for example, owner code 42 prints as 0042.
        CommandSupport.reply(source, RpText.success("Propriétaire défini : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " code " + String.format(Locale.ROOT, "%04d", ownerCode) + "."));
        CommandSupport.staffLog(source, "propriete owner #" + id + " " + ownerCode);
        return 1;
    }

    /**
     * Sets the sale price shown by salePriceText, used later by sellProperty. Requires guild
     * management rights, checked here as well as on the node.
     */
    private static int setPropertyPrice(class_2168 source, int id, String coinType, int amount) {
        if (!RenrenixPermissions.canManageGuild(source)) {
            CommandSupport.reply(source, RpText.error("Seuls les hauts gradés de la Guilde peuvent définir un prix de vente."));
            return 0;
        }
        // Coin types are validated before any lookup, so a bad coin word is reported even when the
        // id is also wrong.
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.setSalePrice(source.method_9211(), id, coinType, amount);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Prix de vente défini : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " -> " + property.salePriceText() + "."));
        // The log records property.saleCoinType as stored after the update, together with the
        // typed amount.
        CommandSupport.staffLog(source, "propriete prix #" + id + " " + property.saleCoinType + " " + amount);
        return 1;
    }

    /**
     * Creates a long-term lease for a tenant code, paid by the calling player, and hands the
     * issuer a signed lease document. There is no permission check in this method; access comes
     * from the location node's canManageGuild predicate.
     */
    private static int setPropertyLongLease(class_2168 source, int id, int code, int days, String coinType, int amount) {
        if (!MoneyManager.isValidCoinType(coinType)) {
            CommandSupport.reply(source, RpText.error("Type de pièce invalide. Utilisez or ou argent."));
            return 0;
        }
        class_3222 payer = CommandSupport.commandPlayer(source);
        if (payer == null) {
            return 0;
        }
        // The normalized coin name is what gets charged and valued for the bank deposit below.
        String normalizedCoin = MoneyManager.normalizeCoinType(coinType);
        // Clamps the amount to 0 to 999999, the same range the argument already enforces, so the
        // charge stays bounded for any caller.
        int cleanAmount = Math.max(0, Math.min(999999, amount));
        // The snapshot is taken before payment, so a refused lease can be undone by restoring the
        // purse exactly as it was. This also covers any change takeCoinsOrValue may have made.
        MoneyManager.MoneySnapshot paymentBefore = MoneyManager.snapshot(payer);
        // A zero amount skips payment entirely, which makes a free lease possible. Otherwise a
        // failed take stops the command before any lease is written.
        if (cleanAmount > 0 && !MoneyManager.takeCoinsOrValue(payer, normalizedCoin, cleanAmount)) {
            CommandSupport.reply(source, RpText.error("Vous n'avez pas assez de monnaie pour créer ce bail."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.setLongLease(source.method_9211(), id, code, days, coinType, amount);
        // A null lease after a successful payment must not keep the money. The restore only runs
        // when something was actually taken.
        if (property == null) {
            // Give back the payment taken above when the lease could not be set.
            if (cleanAmount > 0) {
                MoneyManager.restore(payer, paymentBefore);
            }
            CommandSupport.reply(source, RpText.error("Impossible de créer ce bail. Aucun paiement n’a été conservé."));
            return 0;
        }
        // The guild bank is credited only after the lease exists, in value units: cleanAmount
        // times valueFor of the coin. For example, if valueFor returns 100 for the chosen coin, a
        // montant of 3 deposits 300.
        if (cleanAmount > 0) {
            EconomyManager.depositGuildBank(source.method_9211(), cleanAmount * MoneyManager.valueFor(normalizedCoin), "Bail propriété #" + property.id);
        }
        // The document is issued after the deposit, so it reflects the lease as stored by
        // setLongLease.
        giveLeaseDocumentToIssuer(source, property, code, days);
        CommandSupport.reply(source, RpText.success("Bail longue durée défini : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " code " + String.format(Locale.ROOT, "%04d", code) + " pour " + days + " jour(s)."));
        CommandSupport.staffLog(source, "propriete location #" + id + " code=" + code + " jours=" + days + " " + property.leaseText());
        return 1;
    }

    /**
     * Removes a long lease without any refund or bank movement. There is no handler check; the
     * nested node requires both canManageGuild and isStaff.
     */
    private static int clearPropertyLongLease(class_2168 source, int id) {
        PropertyManager.Property property = PropertyManager.clearLongLease(source.method_9211(), id);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Bail longue durée retiré : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + property.name + "."));
        CommandSupport.staffLog(source, "propriete location clear #" + id);
        return 1;
    }

    /**
     * Gives the issuing player a sealed and signed lease document. It silently does nothing when
     * documents are disabled in the config or the source is not a player, and neither case affects
     * the lease already set.
     */
    private static void giveLeaseDocumentToIssuer(class_2168 source, PropertyManager.Property property, int code, int days) {
        if (!RenrenixConfig.get(source.method_9211()).documentsEnabled) {
            return;
        }
        class_3222 issuer = CommandSupport.getPlayerOrNull(source);
        if (issuer == null) {
            return;
        }
        // For example, code 7 becomes 0007, used both as the fallback tenant name and in the
        // document body.
        String formattedCode = String.format(Locale.ROOT, "%04d", code);
        // The tenant is named from the profile registered for the code when one exists, otherwise
        // as Code followed by the padded code.
        String tenantName = RpDataManager.findProfileByCode(source.method_9211(), code)
                .map(profile -> profile.getDisplayName("Code " + formattedCode))
                .orElse("Code " + formattedCode);
        // The document fields are joined with the pipe character, the same layout the property
        // deed uses. The amount shown comes from the stored tenantPrice and tenantCoinType rather
        // than from the command arguments.
        String content = "Acte officiel de location longue durée"
                + "|Lieu : " + property.displayType() + " - " + property.name
                + "|Identifiant : #" + property.id
                + "|Locataire : " + tenantName
                + "|Code : " + formattedCode
                + "|Durée : " + days + " jour(s)"
                + "|Montant : " + MoneyManager.describeCoins(property.tenantPrice, property.tenantCoinType)
                + "|Bail : " + property.leaseText()
                + "|Émetteur : " + CommandSupport.actor(source);
        // The document is created, sealed in the guild's name and signed by the actor, in that
        // order, before it is handed over. giveOrDrop is called with the issuer and the stack.
        class_1799 stack = RpDocumentItem.create("actelocation", "Bail - " + property.name, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(issuer, stack);
        issuer.method_7353(RpText.success("Acte de Location reçu dans votre sac."), false);
    }


    /**
     * Sells the property to the given code through PropertyManager.completeSale, which does its
     * own checks and messaging. This handler only supplies the acting player and logs a successful
     * sale.
     */
    private static int sellProperty(class_2168 source, int id, int code) {
        class_3222 player = CommandSupport.commandPlayer(source);
        if (player == null) {
            return 0;
        }
        PropertyManager.Property property = PropertyManager.completeSale(player, id, code);
        // A null sale stops with 0 and no reply here; the reason is left to completeSale.
        if (property == null) {
            return 0;
        }
        CommandSupport.staffLog(source, "propriete vendre #" + id + " code=" + code + " prix=" + property.salePriceText());
        return 1;
    }

    /**
     * Staff-only removal of a property's owner, done through PropertyManager.releaseOwner.
     */
    private static int releasePropertyOwner(class_2168 source, int id) {
        if (!RenrenixPermissions.isStaff(source)) {
            CommandSupport.reply(source, RpText.error("Seul le staff peut libérer une propriété."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.releaseOwner(source.method_9211(), id);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Propriété libérée : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + property.name + "."));
        CommandSupport.staffLog(source, "propriete libere #" + id);
        return 1;
    }

    /**
     * Adds or removes a resident code. Success is detected by comparing authorizedCount before and
     * after, since PropertyManager returns the property even when nothing changed. For example, if
     * the count is 2 and the add leaves it at 2, the code was already present or the limit was
     * reached.
     */
    private static int setPropertyCoOwner(class_2168 source, int id, int code, boolean add) {
        PropertyManager.Property before = PropertyManager.get(source.method_9211(), id);
        if (before == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        // Guild managers or anyone allowed to use the property may change its residents.
        if (!canManageOrUseProperty(source, before)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : vous ne pouvez pas gérer cette propriété."));
            return 0;
        }
        int countBefore = before.authorizedCount();
        PropertyManager.Property property = add ? PropertyManager.addCoOwner(source.method_9211(), id, code) : PropertyManager.removeCoOwner(source.method_9211(), id, code);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        // An unchanged count after an add is reported using the reasons in the message: the
        // 3-resident limit, or the code already being present.
        if (add && property.authorizedCount() == countBefore) {
            CommandSupport.reply(source, RpText.error("Habitant non ajouté : limite de 3 habitants ou code déjà présent."));
            return 0;
        }
        // An unchanged count after a remove means the code was not a resident.
        if (!add && property.authorizedCount() == countBefore) {
            CommandSupport.reply(source, RpText.error("Habitant non retiré : ce code n'est pas habitant de cette propriété."));
            return 0;
        }
        // The affected player is told directly only when online; an offline code just gets the
        // change.
        class_3222 target = RpDataManager.findOnlinePlayerByCode(source.method_9211(), code);
        if (target != null) {
            target.method_7353(add ? RpText.success("Vous êtes désormais un habitant de " + property.name + ".") : RpText.info("Vous n'êtes plus habitant de " + property.name + "."), false);
        }
        CommandSupport.reply(source, RpText.success((add ? "Habitant ajouté" : "Habitant retiré") + " : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " code " + String.format(Locale.ROOT, "%04d", code) + "."));
        CommandSupport.staffLog(source, "propriete habitant " + (add ? "add" : "remove") + " #" + id + " " + code);
        return 1;
    }

    /**
     * Registers a protected door for a property. The here form passes the source position
     * converted by class_2338.method_49638, and the position form passes the typed block position.
     * Access is the same as for residents.
     */
    private static int addPropertyDoor(class_2168 source, int id, class_2338 pos) {
        PropertyManager.Property before = PropertyManager.get(source.method_9211(), id);
        if (before == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        if (!canManageOrUseProperty(source, before)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : vous ne pouvez pas protéger cette porte."));
            return 0;
        }
        // Existence was checked above for the access test; a null here is still reported as not
        // found.
        PropertyManager.Property property = PropertyManager.addDoor(source.method_9225(), id, pos);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Porte protégée ajoutée : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + formatBlockPos(pos) + "."));
        CommandSupport.staffLog(source, "propriete door #" + id + " " + formatBlockPos(pos));
        return 1;
    }

    /**
     * Registers a protected chest, following the same flow and access rule as addPropertyDoor.
     */
    private static int addPropertyChest(class_2168 source, int id, class_2338 pos) {
        PropertyManager.Property before = PropertyManager.get(source.method_9211(), id);
        if (before == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        if (!canManageOrUseProperty(source, before)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : vous ne pouvez pas protéger ce coffre."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.addChest(source.method_9225(), id, pos);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        CommandSupport.reply(source, RpText.success("Coffre protégé ajouté : " + PropertyManager.managementLabel(source.method_9211(), property.id) + " " + formatBlockPos(pos) + "."));
        CommandSupport.staffLog(source, "propriete chest #" + id + " " + formatBlockPos(pos));
        return 1;
    }

    /**
     * Grants or withdraws one code's access to a single protected block of a property. The block
     * must already have been registered with door or chest.
     */
    private static int setPropertyBlockPermission(class_2168 source, int id, int code, class_2338 pos, boolean add) {
        PropertyManager.Property before = PropertyManager.get(source.method_9211(), id);
        if (before == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        if (!canManageOrUseProperty(source, before)) {
            CommandSupport.reply(source, RpText.error("Accès refusé : vous ne pouvez pas gérer les permissions de cette propriété."));
            return 0;
        }
        PropertyManager.Property property = PropertyManager.setBlockPermission(source.method_9225(), id, pos, code, add);
        // The property's existence was confirmed above, so a null here is reported as the block
        // not being a protected door or chest yet.
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Bloc protégé introuvable. Ajoutez d'abord la porte ou le coffre avec /propriete door/chest."));
            return 0;
        }
        // The reply and the log both use the padded code and formatBlockPos, so entries can be
        // matched to what the player saw.
        CommandSupport.reply(source, RpText.success((add ? "Permission ajoutée" : "Permission retirée") + " : propriété " + PropertyManager.managementLabel(source.method_9211(), property.id) + ", code " + String.format(Locale.ROOT, "%04d", code) + ", bloc " + formatBlockPos(pos) + "."));
        CommandSupport.staffLog(source, "propriete permission " + (add ? "add" : "remove") + " #" + id + " " + code + " " + formatBlockPos(pos));
        return 1;
    }

    /**
     * Gives an online player, chosen by code, a sealed and signed property deed. The recipient can
     * be anyone; the owner shown in the deed always comes from property.ownerCode.
     */
    private static int givePropertyDeed(class_2168 source, int id, int code) {
        // The document module check comes first, so nothing is looked up when documents are
        // disabled; documentModuleEnabled handles the reply.
        if (!CommandSupport.documentModuleEnabled(source)) {
            return 0;
        }
        PropertyManager.Property property = PropertyManager.get(source.method_9211(), id);
        if (property == null) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        // The recipient must be online; findOnlineByCode handles the reply when not.
        class_3222 target = CommandSupport.findOnlineByCode(source, code);
        if (target == null) {
            return 0;
        }
        String title = "Acte #" + property.id + " - " + property.name;
        // The fields use the same pipe-separated layout as the lease document.
        String content = "Acte officiel de propriété"
                + "|Bien : " + property.displayType() + " - " + property.name
                + "|Identifiant : #" + property.id
                + "|Propriétaire : " + String.format(Locale.ROOT, "%04d", property.ownerCode)
                + "|Occupants : " + property.occupantsText()
                + "|Zone : " + property.zoneText();
        class_1799 stack = RpDocumentItem.create("acte", title, content, CommandSupport.actor(source));
        RpDocumentItem.seal(stack, "Guilde d'Renrenix");
        RpDocumentItem.sign(stack, CommandSupport.actor(source));
        CommandSupport.giveOrDrop(target, stack);
        CommandSupport.reply(source, RpText.success("Acte de propriété remis au code " + String.format(Locale.ROOT, "%04d", code) + " : " + PropertyManager.managementLabel(source.method_9211(), property.id) + "."));
        target.method_7353(RpText.success("Vous recevez un Acte de Propriété : " + property.name + "."), false);
        CommandSupport.staffLog(source, "propriete acte #" + id + " -> " + code);
        return 1;
    }

    /**
     * Staff-only deletion. The delete literal requires the word confirmer after the id, so an id
     * alone never reaches this method.
     */
    private static int deleteProperty(class_2168 source, int id) {
        if (!PropertyManager.delete(source.method_9211(), id)) {
            CommandSupport.reply(source, RpText.error("Propriété introuvable."));
            return 0;
        }
        // managementLabel is called after deletion, with only the id, because the property object
        // is no longer available.
        CommandSupport.reply(source, RpText.success("Propriété supprimée : " + PropertyManager.managementLabel(source.method_9211(), id) + "."));
        CommandSupport.staffLog(source, "propriete delete #" + id);
        return 1;
    }

    /**
     * Shared access rule for info, residents, doors, chests and block permissions. It returns
     * false on null, true for guild managers, and otherwise true only when the source is a player
     * that PropertyManager.canUse accepts. A non-player source without guild rights is refused.
     */
    private static boolean canManageOrUseProperty(class_2168 source, PropertyManager.Property property) {
        if (property == null) {
            return false;
        }
        if (RenrenixPermissions.canManageGuild(source)) {
            return true;
        }
        class_3222 player = CommandSupport.getPlayerOrNull(source);
        return player != null && PropertyManager.canUse(player, property);
    }

    private static String formatBlockPos(class_2338 pos) {
        // Locale.ROOT keeps the number format independent of the server locale; for example,
        // coordinates 10, 64 and -3 print as 10 64 -3.
        return String.format(Locale.ROOT, "%d %d %d", pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}
