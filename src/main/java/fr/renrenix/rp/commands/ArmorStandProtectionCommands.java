/*
 * Registers the staff-only /armorstand command. It marks or unmarks armor stands at a block
 * position with a protection tag, removes a loaded stand by UUID, and lists loaded stands page by
 * page. Protection is nothing more than PROTECTED_TAG on the entity. isProtected is the shared
 * test: here it refuses removal and filters the list, and it is public for other code. Removal and
 * listing both read stands through LoadedEntityIndex across every server world, so a stand that is
 * not loaded is never found or listed.
 */
package fr.renrenix.rp.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import fr.renrenix.rp.data.LoadedEntityIndex;
import fr.renrenix.rp.permissions.RenrenixPermissions;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2262;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_5242;

/**
 * Staff commands protecting Armor Stands against /kill @e, selected by exact
 * block position, plus listing and removal of loaded Armor Stands.
 */
public final class ArmorStandProtectionCommands {
    /**
     * The tag name is the whole protection state; renaming it would drop protection from every
     * stand already carrying the old name.
     */
    public static final String PROTECTED_TAG = "renrenix_protected_armor_stand";

    private ArmorStandProtectionCommands() {}

    /**
     * Entities other than armor stands are never treated as protected, even if they carry the tag.
     */
    public static boolean isProtected(class_1297 entity) {
        return entity instanceof class_1531 && entity.method_5752().contains(PROTECTED_TAG);
    }

    /**
     * remove needs the trailing confirmer literal, so a UUID alone does nothing. list shows only
     * protected stands unless tous is added, and both forms take an optional page of at least 1.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        dispatcher.register(class_2170.method_9247("armorstand").requires(RenrenixPermissions::isStaff)
                .then(class_2170.method_9247("proteger").then(class_2170.method_9244("position", class_2262.method_9698())
                        .executes(context -> setProtectedAt(
                                context.getSource(), class_2262.method_9696(context, "position"), true))))
                .then(class_2170.method_9247("deproteger")
                        .then(class_2170.method_9244("position", class_2262.method_9698())
                                .executes(context -> setProtectedAt(
                                        context.getSource(), class_2262.method_9696(context, "position"), false))))
          .then(class_2170.method_9247("remove")
              .then(class_2170.method_9244("uuid", class_5242.method_27643())
                  .then(class_2170.method_9247("confirmer")
                      .executes(context -> removeByUuid(context.getSource(), class_5242.method_27645(context, "uuid"))))))
                .then(class_2170.method_9247("list")
                        .executes(context -> list(context.getSource(), 1, true))
                        .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                .executes(context -> list(context.getSource(),
                                        IntegerArgumentType.getInteger(context, "page"), true)))
                        .then(class_2170.method_9247("tous")
                                .executes(context -> list(context.getSource(), 1, false))
                                .then(class_2170.method_9244("page", IntegerArgumentType.integer(1))
                                        .executes(context -> list(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "page"), false))))));
    }

    private static int setProtectedAt(class_2168 source, class_2338 position, boolean protectedState) {
        // Searches the block cell at the given position grown by 0.25 on every side, so several
        // stands there are all affected.
        List<class_1531> targets = source.method_9225().method_8390(
                class_1531.class, new class_238(position).method_1014(0.25), entity -> true);
        int changed = 0;
        for (class_1531 armorStand : targets) {
            boolean wasProtected = armorStand.method_5752().contains(PROTECTED_TAG);
            // A stand counts only when its state actually differs from the requested one and the
            // tag call reports success; stands already in the requested state are left alone and
            // not counted.
            if (protectedState && !wasProtected && armorStand.method_5780(PROTECTED_TAG)) changed++;
            else if (!protectedState && wasProtected && armorStand.method_5738(PROTECTED_TAG)) changed++;
        }
        // Checked after the loop, which does nothing on an empty list.
        if (targets.isEmpty()) {
            source.method_9213(RpText.error("Aucun Armor Stand aux coordonnées " + position.method_10263()
                    + " " + position.method_10264() + " " + position.method_10260() + "."));
            return 0;
        }
        String state = protectedState ? "protégé" : "déprotégé";
        int changedCount = changed;
        // Only counts above 1 take the plural, so 0 and 1 read singular; e.g. 2 gives "2 Armor
        // Stands protégés", and 0 still reports success when every matched stand was already in
        // the requested state.
        String plural = changedCount > 1 ? "s" : "";
        source.method_9226(() -> RpText.success(changedCount + " Armor Stand" + plural + " " + state
                + plural + " contre /kill @e."), false);
        // Returns the changed count, so a call that found stands but changed none returns 0.
        return changedCount;
    }

    private static int removeByUuid(class_2168 source, UUID uuid) {
        class_1531 target = findLoadedByUuid(source, uuid);
        if (target == null) {
            source.method_9213(RpText.error("Armor Stand chargé introuvable pour l'UUID " + uuid + "."));
            return 0;
        }
        // A protected stand must first be released with deproteger before it can be removed.
        if (isProtected(target)) {
            source.method_9213(RpText.error("Cet Armor Stand est protégé. Déprotégez-le avant de le supprimer."));
            return 0;
        }
        // Dimension and position are read before the stand is removed, for the confirmation
        // message.
        String dimension = target.method_37908().method_27983().method_29177().toString();
        class_243 position = target.method_19538();
        target.method_31472();
        source.method_9226(() -> RpText.success("Armor Stand supprimé : " + uuid + " — "
                + dimension + " — " + formatPosition(position) + "."), false);
        return 1;
    }

    /**
     * Linear scan over every world's loaded stands; returns the first UUID match, or null when
     * none is loaded.
     */
    private static class_1531 findLoadedByUuid(class_2168 source, UUID uuid) {
        for (class_3218 world : source.method_9211().method_3738()) {
            for (class_1531 armorStand : LoadedEntityIndex.loadedArmorStands(world)) {
                if (armorStand.method_5667().equals(uuid)) return armorStand;
            }
        }
        return null;
    }

    private static int list(class_2168 source, int requestedPage, boolean protectedOnly) {
        List<ArmorStandEntry> entries = new ArrayList<>();
        for (class_3218 world : source.method_9211().method_3738()) {
            String dimension = world.method_27983().method_29177().toString();
            for (class_1531 armorStand : LoadedEntityIndex.loadedArmorStands(world)) {
                if (!protectedOnly || isProtected(armorStand)) {
                    entries.add(new ArmorStandEntry(dimension, armorStand.method_19538(),
                            armorStand.method_5845(), armorStand.method_5752().contains(PROTECTED_TAG),
                            armorStand.method_16914() ? armorStand.method_5797().getString() : ""));
                }
            }
        }
        // Sorting by dimension, then x, y, z, then the UUID string gives a stable order, so a page
        // number shows the same stands between calls while nothing moves.
        entries.sort(Comparator.comparing(ArmorStandEntry::dimension)
                .thenComparingDouble(entry -> entry.position().field_1352)
                .thenComparingDouble(entry -> entry.position().field_1351)
                .thenComparingDouble(entry -> entry.position().field_1350)
                .thenComparing(ArmorStandEntry::uuid));
        if (entries.isEmpty()) {
            source.method_9226(() -> RpText.info(protectedOnly
                    ? "Aucun Armor Stand protégé chargé." : "Aucun Armor Stand chargé."), false);
            return 0;
        }
        int pageSize = 10;
        // Ceiling division: 23 entries give (23 + 9) / 10 = 3 pages.
        int totalPages = Math.max(1, (entries.size() + pageSize - 1) / pageSize);
        // An oversized page is clamped to the last page instead of rejected: page 5 of 3 shows
        // indices 20 to 22 (start 20, end 23). The argument's minimum of 1 keeps start
        // non-negative.
        int page = Math.min(requestedPage, totalPages);
        int start = (page - 1) * pageSize;
        int end = Math.min(entries.size(), start + pageSize);
        String title = protectedOnly ? "Armor Stands protégés" : "Tous les Armor Stands chargés";
        source.method_9226(() -> RpText.header(title + " — page " + page + "/" + totalPages), false);
        for (int index = start; index < end; index++) {
            ArmorStandEntry entry = entries.get(index);
            String name = entry.name().isBlank() ? "" : " — " + entry.name();
            String state = entry.protectedState() ? "PROTÉGÉ" : "non protégé";
            source.method_9226(() -> RpText.info(entry.dimension() + " : "
                    + formatPosition(entry.position()) + " — " + entry.uuid() + name + " — " + state), false);
        }
        // Returns the total number of matches, not the number of lines shown on this page.
        return entries.size();
    }

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the server locale, with three
     * decimals per axis.
     */
    private static String formatPosition(class_243 position) {
        return String.format(Locale.ROOT, "%.3f %.3f %.3f", position.field_1352, position.field_1351,
                position.field_1350);
    }

    /**
     * Snapshot of what list shows for one stand. The UUID is kept as a string, so the last sort
     * key compares it as text. name may be empty, and then the line omits it.
     */
    private record ArmorStandEntry(String dimension, class_243 position, String uuid, boolean protectedState, String name) {}
}
