/*
 * Connects the client to the alchemy server traffic on four incoming channels and two outgoing
 * ones. Each receiver parses and range-checks its packet; any RuntimeException is logged and the
 * packet dropped. Screen changes then run on the client thread. Laboratory views go to the open
 * laboratory screen for the same station, or open a new one unless that station was closed moments
 * before. Outgoing actions and refresh requests go through a replaceable Hooks; UNBOUND refuses
 * everything until registerClientReceivers or bind installs a real one. A successful learn from a
 * manuscript screen sends its own packet straight away.
 */
package fr.renrenix.rp.client;

import fr.renrenix.rp.RenrenixRpMod;
import fr.renrenix.rp.client.screen.AlchemyHtmlScreen;
import fr.renrenix.rp.client.screen.AlchemyManuscriptHtmlScreen;
import fr.renrenix.rp.client.screen.AlchemyManuscriptResultReceiver;
import fr.renrenix.rp.client.screen.AlchemyReserveInventory;
import fr.renrenix.rp.network.AlchemyPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2338;

/** Client-side alchemy packet bridge with a safe unbound default. */
public final class AlchemyClientPackets {

    private static final int MAX_FORMULAS = 128;
    private static final int MAX_REAGENTS_PER_FORMULA = 16;
    private static final int MAX_STOCKS = 64;
    private static final long MAX_DURATION_MILLIS = 86_400_000L;
    /**
     * After markClosed, views for that station are ignored for two seconds, so a late server reply
     * does not reopen a screen the player just shut.
     */
    private static final long CLOSED_RESPONSE_GUARD_MILLIS = 2_000L;
    /**
     * The only verbs sendAction accepts; the match is exact, so case or surrounding spaces cause a
     * refusal.
     */
    private static final java.util.Set<String> ACTIONS =
            java.util.Set.of("broyer", "chauffer", "distiller", "embouteiller", "recuperer");
    /**
     * Default hooks: sendAction and requestRefresh both return false, so callers can see nothing
     * was sent.
     */
    private static final Hooks UNBOUND = new Hooks() {
        @Override
        public boolean sendAction(Action action) {
            return false;
        }
    };
    /**
     * Volatile because it may be replaced from one thread and read from another.
     */
    private static volatile Hooks hooks = UNBOUND;
    private static volatile class_2338 recentlyClosedStation;
    private static volatile long ignoreClosedStationUntil;
    /**
     * Guarded by the synchronized register method, so receivers are registered at most once.
     */
    private static boolean registered;

    private AlchemyClientPackets() {
    }

    public interface Hooks {
        boolean sendAction(Action action);
        default boolean requestRefresh(class_2338 stationPos) { return false; }
    }

    public record Action(class_2338 stationPos, String verb, String formulaId) {

        /**
         * Normalises nulls: a missing position becomes class_2338.field_10980 and missing strings
         * become empty; otherwise strings are stripped and the position is replaced by its
         * method_10062() result.
         */
        public Action {
            stationPos = stationPos == null ? class_2338.field_10980 : stationPos.method_10062();
            verb = verb == null ? "" : verb.strip();
            formulaId = formulaId == null ? "" : formulaId.strip();
        }
    }

    /**
     * Also installs FabricHooks, so after this call isBound is true until clear.
     */
    public static synchronized void registerClientReceivers() {
        if (registered) return;
        registered = true;
        bind(new FabricHooks());
        ClientPlayNetworking.registerGlobalReceiver(AlchemyPackets.OPEN_ALCHEMY,
                (client, handler, buf, responseSender) -> {
                    // Malformed views throw IllegalArgumentException from the range checks, which
                    // lands in this catch.
                    try {
                        receive(readView(buf));
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Paquet d'ouverture du laboratoire refusé.", exception);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(AlchemyPackets.ALCHEMY_THROTTLED,
                (client, handler, buf, responseSender) -> {
                    try {
                        class_2338 position = buf.method_10811();
                        long delay = duration(buf.method_10792());
                        receiveThrottle(position, delay);
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Accusé de cadence du laboratoire refusé.", exception);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(AlchemyPackets.OPEN_ALCHEMY_MANUSCRIPT,
                (client, handler, buf, responseSender) -> {
                    try {
                        receiveManuscript(readManuscriptView(buf));
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Paquet du cahier alchimique refuse.", exception);
                    }
                });
        ClientPlayNetworking.registerGlobalReceiver(AlchemyPackets.ALCHEMY_MANUSCRIPT_RESULT,
                (client, handler, buf, responseSender) -> {
                    try {
                    boolean learned = buf.readBoolean();
                    boolean alreadyKnown = buf.readBoolean();
                    String status = buf.method_10800(160);
                        receiveManuscriptResult(learned, alreadyKnown, status);
                    } catch (RuntimeException exception) {
                        RenrenixRpMod.LOGGER.warn("Reponse du cahier alchimique refusee.", exception);
                    }
                });
    }

    /**
     * Rejects null so hooks always points at a usable object.
     */
    public static void bind(Hooks backendHooks) {
        hooks = Objects.requireNonNull(backendHooks, "backendHooks");
    }

    /**
     * Puts back UNBOUND and forgets the closed-station guard; receivers stay registered.
     */
    public static void clear() {
        hooks = UNBOUND;
        recentlyClosedStation = null;
        ignoreClosedStationUntil = 0;
    }

    /**
     * Compared by identity against the UNBOUND instance.
     */
    public static boolean isBound() {
        return hooks != UNBOUND;
    }

    /**
     * Updates the open laboratory screen, or opens a new one, on the client thread; a null view is
     * ignored.
     */
    public static void receive(AlchemyClientView view) {
        if (view == null) return;
        var client = net.minecraft.class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            var current = client.field_1755;
            // A laboratory reached back from the reserve inventory gets the update directly, so
            // its state is current when the player returns.
            if (current instanceof AlchemyReserveInventory.ReturnToLaboratory returning
                    && returning.laboratory().stationPosition()
                    .equals(view.stationPos())) {
                returning.laboratory().applyServerView(view);
            } else if (current instanceof AlchemyHtmlScreen screen
                    && screen.stationPosition().equals(view.stationPos())) {
                screen.applyServerView(view);
            } else if (client.field_1755 == null && !recentlyClosed(view.stationPos())) {
                client.method_1507(new AlchemyHtmlScreen(view));
            }
        });
    }

    /**
     * Starts the two-second guard; a null position leaves nothing to match, so no view is blocked.
     */
    public static void markClosed(class_2338 stationPos) {
        recentlyClosedStation = stationPos == null ? null : stationPos.method_10062();
        ignoreClosedStationUntil = System.currentTimeMillis() + CLOSED_RESPONSE_GUARD_MILLIS;
    }

    /**
     * Only an open laboratory screen for the same station receives the delay; otherwise the
     * message is dropped.
     */
    private static void receiveThrottle(class_2338 stationPos, long remainingMillis) {
        var client = net.minecraft.class_310.method_1551();
        if (client == null || stationPos == null) return;
        client.execute(() -> {
            var current = client.field_1755;
            if (current instanceof AlchemyHtmlScreen screen
                    && screen.stationPosition().equals(stationPos)) {
                screen.applyThrottle(remainingMillis);
            }
        });
    }

    private static void receiveManuscript(AlchemyManuscriptView view) {
        var client = net.minecraft.class_310.method_1551();
        if (client == null || view == null) return;
        // Always opens the manuscript screen. Its learn callback sends only when the id it gets
        // matches the view's recipeId.
        client.execute(() -> client.method_1507(new AlchemyManuscriptHtmlScreen(view,
                recipeId -> recipeId.equals(view.recipeId()) && sendManuscriptLearn(view))));
    }

    private static void receiveManuscriptResult(boolean learned, boolean alreadyKnown, String status) {
        var client = net.minecraft.class_310.method_1551();
        if (client == null) return;
        client.execute(() -> {
            var current = client.field_1755;
            if (current instanceof AlchemyManuscriptResultReceiver screen) {
                screen.applyResult(learned, alreadyKnown, status);
            }
        });
    }

    /**
     * Requires a non-blank recipe id and a nonce of exactly 36 characters; the write limits of 48
     * and 36 match the reader's limits.
     */
    private static boolean sendManuscriptLearn(AlchemyManuscriptView view) {
        if (view == null || view.recipeId().isBlank()
                || view.nonce().length() != 36) return false;
        var buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
        buf.method_10788(view.recipeId(), 48);
        buf.method_10788(view.nonce(), 36);
        buf.writeBoolean(view.mainHand());
        ClientPlayNetworking.send(AlchemyPackets.ALCHEMY_MANUSCRIPT_LEARN, buf);
        return true;
    }

    /**
     * When the guard has expired, or no station is stored, it is cleared here as a side effect and
     * nothing is blocked.
     */
    private static boolean recentlyClosed(class_2338 stationPos) {
        class_2338 closed = recentlyClosedStation;
        if (closed == null || System.currentTimeMillis() >= ignoreClosedStationUntil) {
            recentlyClosedStation = null;
            ignoreClosedStationUntil = 0;
            return false;
        }
        return closed.equals(stationPos);
    }

    /**
     * Returns false for an unknown verb or a stripped formula id over 48 characters, the limit
     * FabricHooks writes with; otherwise the result of the bound hooks.
     */
    public static boolean sendAction(class_2338 stationPos, String verb, String formulaId) {
        if (!ACTIONS.contains(verb)) return false;
        String cleanFormulaId = formulaId == null ? "" : formulaId.strip();
        if (cleanFormulaId.length() > 48) return false;
        return hooks.sendAction(new Action(stationPos, verb, cleanFormulaId));
    }

    /**
     * A null position is refused without reaching the hooks.
     */
    public static boolean requestRefresh(class_2338 stationPos) {
        return stationPos != null && hooks.requestRefresh(stationPos.method_10062());
    }

    /**
     * Parses a laboratory view in the server's write order. Every count is bounded before any list
     * is allocated, so a large count cannot force a huge allocation. A formula with a blank or
     * repeated id is still read in full, to keep the stream aligned, but it is left out.
     */
    static AlchemyClientView readView(net.minecraft.class_2540 buf) {
        class_2338 position = buf.method_10811();
        String stage = buf.method_10800(24);
        String activeFormulaId = buf.method_10800(48);
        String operatorName = buf.method_10800(80);
        boolean canOperate = buf.readBoolean();
        long stageRemaining = duration(buf.method_10792());
        long stageDuration = duration(buf.method_10792());
        long cooldown = duration(buf.method_10792());
        String status = buf.method_10800(160);
        // More than 128 formulas, or a negative count, throws and the whole packet is dropped.
        int formulaCount = boundedCount(buf.method_10816(), MAX_FORMULAS, "formules");
        List<AlchemyClientView.Formula> formulas = new ArrayList<>(formulaCount);
        Set<String> formulaIds = new HashSet<>();
        for (int index = 0; index < formulaCount; index++) {
            String id = buf.method_10800(48).strip();
            String label = buf.method_10800(96);
            String description = buf.method_10800(200);
            net.minecraft.class_1799 output = buf.method_10819();
            int reagentCount = boundedCount(buf.method_10816(), MAX_REAGENTS_PER_FORMULA, "réactifs");
            List<AlchemyClientView.Reagent> reagents = new ArrayList<>(reagentCount);
            for (int reagentIndex = 0; reagentIndex < reagentCount; reagentIndex++) {
                String reagentId = buf.method_10800(128);
                String reagentLabel = buf.method_10800(80);
                net.minecraft.class_1799 icon = buf.method_10819();
                int required = nonNegative(buf.method_10816(), "quantité requise");
                int available = nonNegative(buf.method_10816(), "quantité disponible");
                reagents.add(new AlchemyClientView.Reagent(reagentId, reagentLabel, icon,
                        required, available));
            }
            long grinding = duration(buf.method_10792());
            long heating = duration(buf.method_10792());
            long distilling = duration(buf.method_10792());
            long bottling = duration(buf.method_10792());
            if (!id.isBlank() && formulaIds.add(id)) {
                formulas.add(new AlchemyClientView.Formula(id, label, description, output,
                        reagents, grinding, heating, distilling, bottling));
            }
        }
        int stockCount = boundedCount(buf.method_10816(), MAX_STOCKS, "piles d'ingrédients");
        List<AlchemyClientView.Stock> stocks = new ArrayList<>(stockCount);
        for (int index = 0; index < stockCount; index++) {
            net.minecraft.class_1799 stack = buf.method_10819();
            int amount = nonNegative(buf.method_10816(), "quantité en réserve");
            // Empty stacks and zero amounts are read but left out of the list.
            if (!stack.method_7960() && amount > 0) stocks.add(new AlchemyClientView.Stock(stack, amount));
        }
        // Optional trailing section: a version varint that must be 1, then one unavailability
        // reason per kept formula. Without it the formulas are left as read.
        if (buf.isReadable()) {
            if (buf.method_10816() != 1) {
                throw new IllegalArgumentException("Version du catalogue alchimique inconnue");
            }
            int restrictions = boundedCount(buf.method_10816(), MAX_FORMULAS,
                    "disponibilités des formules");
            // The count must equal the number of kept formulas; together with the unique, known-id
            // check below, this gives every kept formula exactly one reason.
            if (restrictions != formulas.size()) {
                throw new IllegalArgumentException("Disponibilités de formules incomplètes");
            }
            HashMap<String, String> reasons = new HashMap<>();
            for (int i = 0; i < restrictions; i++) {
                String id = buf.method_10800(48);
                String reason = buf.method_10800(160);
                // putIfAbsent returning a value means the id was already seen.
                if (!formulaIds.contains(id) || reasons.putIfAbsent(id, reason) != null) {
                    throw new IllegalArgumentException("Disponibilité de formule inconnue ou répétée");
                }
            }
            for (int i = 0; i < formulas.size(); i++) {
                AlchemyClientView.Formula formula = formulas.get(i);
                formulas.set(i, formula.withRestriction(reasons.getOrDefault(formula.id(), "")));
            }
        }
        return new AlchemyClientView(position, stage, activeFormulaId, operatorName, canOperate,
                stageRemaining, stageDuration, cooldown, status, formulas, stocks);
    }

    /**
     * Parses a manuscript view; each ingredient quantity must be 1 to 999, e.g. 0 or 1000 drops
     * the packet.
     */
    static AlchemyManuscriptView readManuscriptView(net.minecraft.class_2540 buf) {
        String recipeId = buf.method_10800(48);
        String label = buf.method_10800(96);
        String description = buf.method_10800(200);
        String rarity = buf.method_10800(32);
        int ingredientCount = boundedCount(buf.method_10816(), 16, "ingrédients du manuscrit");
        List<AlchemyManuscriptView.Ingredient> ingredients = new ArrayList<>(ingredientCount);
        for (int index = 0; index < ingredientCount; index++) {
            String ingredientLabel = buf.method_10800(80);
            net.minecraft.class_1799 icon = buf.method_10819();
            int count = nonNegative(buf.method_10816(), "quantité du manuscrit");
            if (count < 1 || count > 999) {
                throw new IllegalArgumentException("Quantité d'ingrédient du manuscrit hors limites");
            }
            ingredients.add(new AlchemyManuscriptView.Ingredient(ingredientLabel, icon, count));
        }
        // Java evaluates constructor arguments left to right, so the nonce, three booleans and
        // status are read in the order the server writes them.
        return new AlchemyManuscriptView(recipeId, label, description, rarity, ingredients,
                buf.method_10800(36),
                buf.readBoolean(), buf.readBoolean(), buf.readBoolean(), buf.method_10800(160));
    }

    /**
     * Accepts 0 to maximum inclusive; for example 129 formulas throws with the label and value in
     * the message.
     */
    private static int boundedCount(int count, int maximum, String label) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(label + " hors limites : " + count);
        }
        return count;
    }

    private static int nonNegative(int value, String label) {
        if (value < 0) throw new IllegalArgumentException(label + " négative");
        return value;
    }

    /**
     * Durations must lie between 0 and 86,400,000 milliseconds (24 hours).
     */
    private static long duration(long value) {
        if (value < 0L || value > MAX_DURATION_MILLIS) {
            throw new IllegalArgumentException("Durée alchimique hors limites : " + value);
        }
        return value;
    }

    /**
     * Real hooks: each call writes a new buffer and sends it, returning true once it is handed to
     * ClientPlayNetworking.
     */
    private static final class FabricHooks implements Hooks {
        @Override
        public boolean sendAction(Action action) {
            var buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
            // Field order and the 24 and 48 character limits must match what the server reads.
            buf.method_10807(action.stationPos());
            buf.method_10788(action.verb(), 24);
            buf.method_10788(action.formulaId(), 48);
            ClientPlayNetworking.send(AlchemyPackets.ALCHEMY_ACTION, buf);
            return true;
        }

        @Override
        public boolean requestRefresh(class_2338 stationPos) {
            var buf = new net.minecraft.class_2540(io.netty.buffer.Unpooled.buffer());
            buf.method_10807(stationPos);
            ClientPlayNetworking.send(AlchemyPackets.ALCHEMY_REFRESH, buf);
            return true;
        }
    }
}
