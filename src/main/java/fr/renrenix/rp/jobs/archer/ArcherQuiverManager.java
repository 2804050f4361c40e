/*
 * Keeps a per-player server view of the archer quiver and answers client quiver requests.
 * request() filters and throttles incoming actions, may store a new selected slot, then calls
 * send(), which scans ArcherQuiverInventory, records a View keyed by UUID with a revision token
 * and an expiry, and pushes a State through ArcherQuiverPackets. tick() resends when the stored
 * View no longer matches a fresh scan or has expired, and clear() drops the per-player maps.
 * resolve() and usesSelection() answer ammo lookups and defer, on the side where field_9236 is
 * set, to the function and predicate installed through clientResolver() and clientSelection().
 */
package fr.renrenix.rp.jobs.archer;

import fr.renrenix.rp.data.RpDataManager;
import fr.renrenix.rp.items.ArcherArrowItem;
import fr.renrenix.rp.items.RoleEquipmentRules;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.class_1657;
import net.minecraft.class_1764;
import net.minecraft.class_1799;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

public final class ArcherQuiverManager {
    /**
     * Last View sent to each player; a SELECT is applied only when its revision equals this
     * entry's revision and the entry has not expired.
     */
    private static final Map<UUID, View> VIEWS = new HashMap<>();
    /**
     * Value of the player's field_6012 when the last non-query request was accepted, used by the
     * throttle in request().
     */
    private static final Map<UUID, Integer> LAST_REQUEST = new HashMap<>();
    /**
     * Same as LAST_REQUEST but for QUERY actions, which have their own longer throttle window.
     */
    private static final Map<UUID, Integer> LAST_QUERY = new HashMap<>();
    /**
     * Counter shared by all players; send() increments it for each new View, and clear() does not
     * reset it, so a new token differs from every earlier one.
     */
    private static long revision;
    /**
     * Fallbacks used while field_9236 is set: until clientResolver() and clientSelection() are
     * called, resolve() yields field_8037 and usesSelection() is false there.
     */
    private static BiFunction<class_1657, class_1799, class_1799> clientResolver = (p, w) -> class_1799.field_8037;
    private static Predicate<class_1657> clientSelection = p -> false;

    /**
     * Snapshot of what was last sent: expires is field_6012 plus 600, and families keeps the exact
     * rows so a later SELECT can be checked against the live storage.
     */
    private record View(long revision, int expires, int mastery, int selectedSlot,
                        class_1799 weapon, List<ArcherQuiverInventory.Family> families) {}

    private ArcherQuiverManager() {}

    public static void clientResolver(BiFunction<class_1657, class_1799, class_1799> resolver) {
        clientResolver = resolver;
    }

    public static void clientSelection(Predicate<class_1657> selection) {
        clientSelection = selection;
    }

    /**
     * True only when access is enabled, the weapon is supported and no explicit hand ammo applies;
     * the last test uses the installed predicate when field_9236 is set, and otherwise requires a
     * selected slot of 0 or more, since a negative slot is what send() reports as automatic.
     */
    public static boolean usesSelection(class_1657 player, class_1799 weapon) {
        return ArcherQuiverAccess.enabled(player)
                && ArcherQuiverInventory.supported(weapon)
                && !ArcherQuiverInventory.explicitHandAmmo(player, weapon)
                && (player.method_37908().field_9236
                ? clientSelection.test(player)
                : ArcherQuiverInventory.storage(player).selectedSlot() >= 0);
    }

    /**
     * On the server side the stored selected slot is resolved with allowed() as the filter; a
     * player there that is not a class_3222 gets field_8037.
     */
    public static class_1799 resolve(class_1657 player, class_1799 weapon) {
        if (!ArcherQuiverAccess.enabled(player)) return class_1799.field_8037;
        if (player.method_37908().field_9236) return clientResolver.apply(player, weapon);
        return player instanceof class_3222 server
                ? ArcherQuiverInventory.resolve(player, weapon, ArcherQuiverInventory.storage(player).selectedSlot(), stack -> allowed(server, stack))
                : class_1799.field_8037;
    }

    /**
     * A stack passes when it is not an ArcherArrowItem or its arrow type is allowed for the
     * player, and in both cases RoleEquipmentRules does not forbid it under USE_ITEM.
     */
    private static boolean allowed(class_3222 player, class_1799 stack) {
        return (!(stack.method_7909() instanceof ArcherArrowItem special)
                || ArcherAmmunition.allowed(player, special.type()))
                && !RoleEquipmentRules.isForbidden(player, stack, RoleEquipmentRules.UseContext.USE_ITEM);
    }

    /**
     * Handles one decoded action, or the OPEN built by the command. Checks run in order: validity,
     * throttle, query shortcut, access, open handler, item use; a SELECT must then match the
     * current View before its slot is stored.
     */
    public static void request(class_3222 player, ArcherQuiverProtocol.Request request) {
        if (request == null || !ArcherQuiverProtocol.validRequest(request.action(), request.row())) return;
        boolean query = request.action() == ArcherQuiverProtocol.QUERY;
        boolean preparing = request.action() == ArcherQuiverProtocol.OPEN || request.action() == ArcherQuiverProtocol.PREPARE;
        Map<UUID, Integer> clock = query ? LAST_QUERY : LAST_REQUEST;
        Integer previous = clock.get(player.method_5667());
        // Throttle example: with a stored value of 100, a query at 105 is dropped (5 < 10) and one
        // at 110 passes, while other actions need a gap of only 2. A field_6012 lower than the
        // stored value is never dropped.
        if (previous != null && player.field_6012 >= previous && player.field_6012 - previous < (query ? 10 : 2)) return;
        // The clock is updated before the later checks, so a request refused below still starts a
        // new throttle window.
        clock.put(player.method_5667(), player.field_6012);
        if (query) {
            // Queries skip the access, handler and item-use checks and may keep the previous
            // revision, see the unchanged test in send().
            send(player, false, true);
            return;
        }

        if (!ArcherQuiverAccess.enabled(player)) {
            send(player, false);
            player.method_7353(RpText.error("Le carquois nécessite le métier Archer et le plastron d’Archer équipé."), true);
            return;
        }
        // Any handler other than field_7498 being open blocks the action.
        if (player.field_7512 != player.field_7498) {
            player.method_7353(RpText.info("Terminez votre action avant de choisir une munition."), true);
            return;
        }
        // While method_6115() is true only OPEN or PREPARE can go on, and
        // ArcherMasteryCombat.reprepareAtQuiver is called only for those two actions.
        if (player.method_6115()
                && (!preparing || !ArcherMasteryCombat.reprepareAtQuiver(player))) {
            player.method_7353(RpText.info("Relâchez votre visée avant d’ouvrir le carquois."), true);
            return;
        }

        if (!preparing) {
            View view = VIEWS.get(player.method_5667());
            // A missing, outdated or expired View means the client chose from stale rows, so a
            // fresh state is sent instead of applying the choice.
            if (view == null || view.revision != request.revision() || view.expires < player.field_6012) {
                send(player, false);
                return;
            }
            // validRequest only bounds row below MAX_SLOTS, so a row beyond the current list is
            // ignored without any reply.
            if (request.row() >= view.families().size()) return;
            var row = view.families().get(request.row());
            // Row slots are offset by 56 from the quiver storage indexes.
            int slot = row.slot() - 56;
            var actual = ArcherQuiverInventory.storage(player).method_5438(slot);
            // The live slot must still hold the same count, match the stored example under
            // method_31577 and pass allowed(), so a stack changed since the View was sent is not
            // selected.
            if (actual.method_7960()
                    || actual.method_7947() != row.count()
                    || !class_1799.method_31577(actual, row.example())
                    || !allowed(player, actual)) {
                player.method_7353(RpText.info("Cette munition a changé ou n’est plus disponible."), true);
                send(player, false);
                return;
            }
            // Only SELECT reaches this line, because AUTOMATIC fails validRequest; OPEN and
            // PREPARE leave the selection untouched.
            ArcherQuiverInventory.storage(player).setSelectedSlot(slot);
        }
        // Every accepted action ends with a state push, and only OPEN asks the client to open.
        send(player, request.action() == ArcherQuiverProtocol.OPEN);
    }

    public static void send(class_3222 player, boolean open) {
        send(player, open, false);
    }

    /**
     * Builds and sends the State. With access disabled the rows are empty, mastery is reported as
     * 1 and the View is removed, so tick() goes back to its no-View branch.
     */
    private static void send(class_3222 player, boolean open, boolean query) {
        var weapon = ArcherQuiverInventory.heldWeapon(player);
        boolean active = ArcherQuiverAccess.enabled(player);
        var families = active ? ArcherQuiverInventory.scan(player, weapon, stack -> allowed(player, stack)) : List.<ArcherQuiverInventory.Family>of();
        int selected = ArcherQuiverInventory.storage(player).selectedSlot();
        int mastery = active ? RpDataManager.get(player).getJobSkillProgress("archer").getMasteryLevel() : 1;
        View previous = VIEWS.get(player.method_5667());
        // Only a query may keep the old token, and only while the View is live and mastery,
        // selection, weapon and rows all match; any other send takes a new revision, which
        // invalidates SELECTs built from older rows.
        boolean unchanged = query
                && previous != null
                && previous.expires() >= player.field_6012
                && previous.mastery() == mastery
                && previous.selectedSlot() == selected
                && class_1799.method_31577(previous.weapon(), weapon)
                && sameFamilies(previous.families(), families);
        long token = unchanged ? previous.revision() : ++revision;
        if (active) {
            // The weapon is stored through method_7972, and the View expires 600 after the current
            // field_6012.
            VIEWS.put(player.method_5667(), new View(token, player.field_6012 + 600, mastery, selected, weapon.method_7972(), families));
        } else {
            VIEWS.remove(player.method_5667());
        }
        var rows = new ArrayList<ArcherQuiverProtocol.Row>();
        for (var row : families) {
            String name = row.example().method_7964().getString();
            // Names are cut to 160 characters and counts capped at 32767, the limits readState
            // enforces; selected marks the row whose slot equals 56 plus the selected storage
            // index.
            rows.add(new ArcherQuiverProtocol.Row(row.slot(), class_7923.field_41178.method_10221(row.example().method_7909()).toString(),
                    name.substring(0, Math.min(160, name.length())),
                    Math.min(32_767, row.count()), row.usable(), row.slot() == 56 + selected));
        }
        player.field_7498.method_7623();
        boolean openNow = open && active;
        // automatic is true when the selected slot is negative; loaded is true only for a
        // class_1764 weapon for which class_1764.method_7781 holds.
        ArcherQuiverPackets.send(player, new ArcherQuiverProtocol.State(token, mastery, openNow, active, selected < 0,
                ArcherQuiverInventory.explicitHandAmmo(player, weapon),
                weapon.method_7909() instanceof class_1764 && class_1764.method_7781(weapon), List.copyOf(rows)));
    }

    /**
     * Called from ArcherQuiverPackets every tenth server tick. Without a View it sends once access
     * is enabled; with one it resends when access is lost, when mastery, selection, held weapon or
     * scanned rows differ, or when the View has expired.
     */
    public static void tick(class_3222 player) {
        View view = VIEWS.get(player.method_5667());
        if (view == null) {
            if (ArcherQuiverAccess.enabled(player)) {
                send(player, false);
            }
            return;
        }
        if (!ArcherQuiverAccess.enabled(player)) {
            send(player, false);
            return;
        }
        var weapon = ArcherQuiverInventory.heldWeapon(player);
        var current = ArcherQuiverInventory.scan(player, weapon, stack -> allowed(player, stack));
        if (view.mastery() != RpDataManager.get(player).getJobSkillProgress("archer").getMasteryLevel()
                || view.selectedSlot() != ArcherQuiverInventory.storage(player).selectedSlot()
                || !class_1799.method_31577(view.weapon(), weapon)
                || !sameFamilies(view.families(), current)) {
            send(player, false);
        }
        else if (view.expires() < player.field_6012) send(player, false);
    }

    /**
     * Order-sensitive comparison: equal sizes and, index by index, the same slot, count and usable
     * flag and a method_31577 match between examples.
     */
    private static boolean sameFamilies(List<ArcherQuiverInventory.Family> previous, List<ArcherQuiverInventory.Family> current) {
        if (previous.size() != current.size()) return false;
        for (int i = 0; i < current.size(); i++) {
            var old = previous.get(i);
            var cur = current.get(i);
            if (old.slot() != cur.slot()
                    || old.count() != cur.count()
                    || old.usable() != cur.usable()
                    || !class_1799.method_31577(old.example(), cur.example())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops one player's View and both throttle clocks; the shared revision counter keeps
     * counting.
     */
    public static void clear(UUID owner) { VIEWS.remove(owner); LAST_REQUEST.remove(owner); LAST_QUERY.remove(owner); }

    public static void clear() { VIEWS.clear(); LAST_REQUEST.clear(); LAST_QUERY.clear(); }
}
