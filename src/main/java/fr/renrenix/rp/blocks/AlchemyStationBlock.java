/*
 * Implements a two-block alchemy station: a canonical half (PART field_12557) and a secondary half
 * (PART field_12560) one step along secondaryDirection(facing), plus four collision-guard blocks
 * in front of and beside it. Placement checks both halves and every guard cell before returning a
 * state, and method_9567 then writes the secondary half and the guards. Neighbor updates, breaking
 * and replacement keep the halves paired and remove the guards they own. Scheduled ticks and
 * interactions re-run guard repair when a player stands in a guard cell or a chunk is unloaded.
 * Interaction lights, extinguishes or opens the station, and setLit writes LIT to both halves.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.utils.RpText;

import java.util.List;
import java.util.Optional;

import net.minecraft.class_10;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1812;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_2398;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5819;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * Block class for both halves; most logic resolves the canonical half first and acts on the pair
 * through StationParts.
 */
public final class AlchemyStationBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2746 LIT = class_2741.field_12548;
    /**
     * PART tells the halves apart; field_12557 marks the canonical half that owns ticks, animation
     * and most guards.
     */
    public static final class_2754<class_2742> PART = class_2741.field_12483;

    /**
     * Item tag renrenix_rp:alchemy_extinguishers. isWaterExtinguisher only consults it for items
     * that are not class_1812.
     */
    private static final class_6862<class_1792> WATER_EXTINGUISHERS = class_6862.method_40092(
            class_7924.field_41197, new class_2960("renrenix_rp", "alchemy_extinguishers"));
    /**
     * Each shape is 12.75 high and trims 1.5 from the side named by the facing, e.g. NORTH starts
     * at z 1.5 and WEST at x 1.5; shapeForFacing picks one for both outline and collision.
     */
    private static final class_265 NORTH_SHAPE = class_2248.method_9541(0, 0, 1.5, 16, 12.75, 16);
    private static final class_265 SOUTH_SHAPE = class_2248.method_9541(0, 0, 0, 16, 12.75, 14.5);
    private static final class_265 EAST_SHAPE = class_2248.method_9541(0, 0, 0, 14.5, 12.75, 16);
    private static final class_265 WEST_SHAPE = class_2248.method_9541(1.5, 0, 0, 16, 12.75, 16);

    /**
     * Result of resolveStation: both positions plus the states read while validating them, so
     * later writes such as setLit build on those states.
     */
    public record StationParts(
            class_2338 canonicalPos,
            class_2338 secondaryPos,
            class_2680 canonicalState,
            class_2680 secondaryState) {

        public StationParts {
            canonicalPos = canonicalPos.method_10062();
            secondaryPos = secondaryPos.method_10062();
        }
    }

    /**
     * One guard cell: where it goes, which station half owns it, the state to place, and the part
     * and lateral values used to match or remove it.
     */
    private record CollisionGuardSpec(
            class_2338 pos,
            class_2338 ownerPos,
            class_2680 state,
            class_2742 part,
            boolean lateral
    ) {
        private CollisionGuardSpec {
            pos = pos.method_10062();
            ownerPos = ownerPos.method_10062();
        }
    }

    /**
     * Outcome of repairCollisionGuards; callers schedule a retry 20 ticks later only for the two
     * WAITING values.
     */
    private enum GuardRepairResult {
        COMPLETE,
        BLOCKED,
        WAITING_FOR_PLAYER,
        WAITING_FOR_CHUNK
    }

    /**
     * Default state: facing field_11043, unlit, canonical part.
     */
    public AlchemyStationBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(LIT, false)
                .method_11657(PART, class_2742.field_12557));
    }

    /**
     * Offset from the canonical half to the secondary half; method_9496 reuses the same rotation
     * as its "left" direction.
     */
    public static class_2350 secondaryDirection(class_2350 facing) {
        return facing.method_10170();
    }

    /**
     * A front guard sits one step along the facing from a station half.
     */
    public static class_2338 frontGuardPosition(class_2338 stationPartPos, class_2350 facing) {
        return stationPartPos.method_10093(facing);
    }

    /**
     * Lateral guards start one step this way from the canonical half.
     */
    public static class_2350 rightGuardDirection(class_2350 facing) {
        return facing.method_10160();
    }

    /**
     * Accepts either half, derives the canonical position and validates the pair; it returns empty
     * unless both cells are in the build limit, loaded, hold this exact block, carry the two
     * different parts in the right order and share one facing. Example: clicking the secondary
     * half at P gives canonical P offset by the opposite of secondaryDirection(facing) and
     * secondary P again.
     */
    public static Optional<StationParts> resolveStation(class_4538 world, class_2338 position) {
        if (world == null || position == null || !isInBuildLimit(world, position) || !world.method_22340(position)) {
            return Optional.empty();
        }

        class_2680 clickedState = world.method_8320(position);
        if (!(clickedState.method_26204() instanceof AlchemyStationBlock)) {
            return Optional.empty();
        }

        class_2350 facing = clickedState.method_11654(FACING);
        class_2350 lengthDirection = secondaryDirection(facing);
        class_2338 canonicalPos = clickedState.method_11654(PART) == class_2742.field_12557
                ? position
                : position.method_10093(lengthDirection.method_10153());
        class_2338 secondaryPos = canonicalPos.method_10093(lengthDirection);

        if (!isInBuildLimit(world, canonicalPos)
                || !isInBuildLimit(world, secondaryPos)
                || !world.method_22340(canonicalPos)
                || !world.method_22340(secondaryPos)) {
            return Optional.empty();
        }

        class_2680 canonicalState = world.method_8320(canonicalPos);
        class_2680 secondaryState = world.method_8320(secondaryPos);
        class_2248 stationBlock = clickedState.method_26204();

        // Comparing against the clicked block instance, not just the class, rejects pairs mixing
        // two different AlchemyStationBlock registrations.
        if (canonicalState.method_26204() != stationBlock
                || secondaryState.method_26204() != stationBlock
                || canonicalState.method_11654(PART) != class_2742.field_12557
                || secondaryState.method_11654(PART) != class_2742.field_12560
                || canonicalState.method_11654(FACING) != facing
                || secondaryState.method_11654(FACING) != facing) {
            return Optional.empty();
        }

        return Optional.of(new StationParts(canonicalPos, secondaryPos, canonicalState, secondaryState));
    }

    public static Optional<class_2338> canonicalPosition(class_4538 world, class_2338 position) {
        return resolveStation(world, position).map(StationParts::canonicalPos);
    }

    /**
     * Half-open range: with a lower bound of -64 and a height of 384 from the two world calls, y
     * -64 through 319 passes and 320 fails.
     */
    private static boolean isInBuildLimit(class_4538 world, class_2338 position) {
        int y = position.method_10264();
        return y >= world.method_31607() && y < world.method_31607() + world.method_31605();
    }

    /**
     * Validates the whole footprint but places only the canonical half; returns null as soon as
     * any cell fails, and method_9567 later writes the secondary half and guards.
     */
    @Override
    public class_2680 method_9605(class_1750 context) {
        class_2350 facing = context.method_8042().method_10153();
        class_2680 canonicalState = method_9564()
                .method_11657(FACING, facing)
                .method_11657(LIT, false)
                .method_11657(PART, class_2742.field_12557);

        class_1937 world = context.method_8045();
        class_2338 canonicalPos = context.method_8037();
        class_2338 secondaryPos = canonicalPos.method_10093(secondaryDirection(facing));
        List<CollisionGuardSpec> guards = collisionGuards(canonicalPos, secondaryPos, facing);

        // Both halves must be inside the world and the border, loaded, and empty per method_26215
        // before any shape checks run.
        if (!world.method_24794(canonicalPos)
                || !world.method_24794(secondaryPos)
                || !world.method_8621().method_11952(canonicalPos)
                || !world.method_8621().method_11952(secondaryPos)
                || !world.method_22340(canonicalPos)
                || !world.method_22340(secondaryPos)
                || !world.method_8320(canonicalPos).method_26215()
                || !world.method_8320(secondaryPos).method_26215()) {
            return null;
        }
        // Every guard cell must pass the same checks, so no guard will later overwrite a block.
        for (CollisionGuardSpec guard : guards) {
            if (!world.method_24794(guard.pos())
                    || !world.method_8621().method_11952(guard.pos())
                    || !world.method_22340(guard.pos())
                    || !world.method_8320(guard.pos()).method_26215()) {
                return null;
            }
        }

        class_2680 secondaryState = canonicalState.method_11657(PART, class_2742.field_12560);
        class_1657 placer = context.method_8036();
        // Without a placer the collision check uses the context from method_16194 instead of one
        // built for the entity.
        class_3726 shapeContext = placer == null
                ? class_3726.method_16194()
                : class_3726.method_16195(placer);
        // Only the secondary state's own method_26184 and obstruction checks run here; the
        // canonical state is what this method returns.
        if (!secondaryState.method_26184(world, secondaryPos)
                || !world.method_8628(secondaryState, secondaryPos, shapeContext)) {
            return null;
        }
        for (CollisionGuardSpec guard : guards) {
            // Guards are checked against entities too, so placement fails while something stands
            // where a guard would go.
            if (!world.method_8628(guard.state(), guard.pos(), shapeContext)) {
                return null;
            }
        }
        return canonicalState;
    }

    /**
     * Runs the second stage of placement on the server for the canonical half only: write the
     * secondary half, install the four guards, then send neighbor updates around the canonical
     * position.
     */
    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 itemStack) {
        super.method_9567(world, pos, state, placer, itemStack);
        if (world.field_9236 || state.method_11654(PART) != class_2742.field_12557) {
            return;
        }
        class_2338 secondaryPos = pos.method_10093(secondaryDirection(state.method_11654(FACING)));
        world.method_8652(secondaryPos, state.method_11657(PART, class_2742.field_12560), 3);
        installCollisionGuards(world, pos, secondaryPos, state.method_11654(FACING));
        world.method_8408(pos, class_2246.field_10124);
        state.method_30101(world, pos, 3);
    }

    @Override
    public class_2680 method_9559(
            class_2680 state,
            class_2350 direction,
            class_2680 neighborState,
            class_1936 world,
            class_2338 pos,
            class_2338 neighborPos
    ) {
        // Only the neighbor toward the other half matters; other directions fall through to the
        // parent behavior.
        if (direction != directionToOtherPart(state)) {
            return super.method_9559(state, direction, neighborState, world, pos, neighborPos);
        }
        // A matching partner passes its LIT value on, so a change written to one half carries to
        // the other through this update.
        if (isMatchingCounterpart(state, neighborState)) {
            return state.method_11657(LIT, neighborState.method_11654(LIT));
        }
        // Without a matching partner this half becomes field_10124's default state, so a lone half
        // never persists.
        return class_2246.field_10124.method_9564();
    }

    /**
     * On the server, removes the guards this station owns and clears the matching counterpart
     * before the parent logic runs.
     */
    @Override
    public void method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        if (!world.field_9236) {
            removeCollisionGuards(world, pos, state);
            class_2338 counterpartPos = pos.method_10093(directionToOtherPart(state));
            class_2680 counterpartState = world.method_8320(counterpartPos);
            if (isMatchingCounterpart(state, counterpartState)) {
                world.method_8652(counterpartPos, class_2246.field_10124.method_9564(), 34);
            }
        }
        super.method_9576(world, pos, state, player);
    }

    /**
     * Guards go only when the block itself changes; state-only changes such as setLit toggling LIT
     * keep the same block, so guards stay.
     */
    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (!world.field_9236 && state.method_26204() != newState.method_26204()) {
            removeCollisionGuards(world, pos, state);
        }
        super.method_9536(state, world, pos, newState, moved);
    }

    /**
     * Retry point for guard repair scheduled by scheduleCollisionGuardRepair and by itself; only
     * the canonical half acts.
     */
    @Override
    public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {
        if (state.method_11654(PART) != class_2742.field_12557) {
            return;
        }

        class_2338 secondaryPos = pos.method_10093(secondaryDirection(state.method_11654(FACING)));
        // The branch runs when the secondary cell is out of world or border (resolveStation then
        // returns empty and retries stop) or when it is loaded; only an in-bounds unloaded cell
        // falls through to the reschedule below.
        if (!world.method_24794(secondaryPos)
                || !world.method_8621().method_11952(secondaryPos)
                || world.method_22340(secondaryPos)) {
            Optional<StationParts> station = resolveStation(world, pos);
            if (station.isPresent()) {
                GuardRepairResult repair = repairCollisionGuards(world, station.get());
                if (repair == GuardRepairResult.WAITING_FOR_PLAYER
                        || repair == GuardRepairResult.WAITING_FOR_CHUNK) {
                    scheduleCollisionGuardRepair(world, station.get());
                }
            }
            return;
        }
        // The other half's chunk is not loaded yet: try again later.
        world.method_39279(pos, state.method_26204(), 20);
    }

    /**
     * Handles interaction in this order: repair guards, reject an invalid station, light,
     * extinguish, refuse unlit use, otherwise open the station.
     */
    @Override
    public class_1269 method_9534(
            class_2680 state,
            class_1937 world,
            class_2338 pos,
            class_1657 player,
            class_1268 hand,
            class_3965 hit
    ) {
        // Only hand field_5808 acts; the other hand returns field_5811 without doing anything.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }

        Optional<StationParts> resolved = resolveStation(world, pos);
        // Every server-side use of a valid station tries guard repair first and schedules a retry
        // if it has to wait.
        if (!world.field_9236 && resolved.isPresent() && world instanceof class_3218 serverWorld) {
            GuardRepairResult repair = repairCollisionGuards(world, resolved.get());
            if (repair == GuardRepairResult.WAITING_FOR_PLAYER
                    || repair == GuardRepairResult.WAITING_FOR_CHUNK) {
                scheduleCollisionGuardRepair(serverWorld, resolved.get());
            }
        }
        if (resolved.isEmpty()) {
            if (!world.field_9236) {
                player.method_7353(RpText.error(
                        "Cet alambic est incomplet ou mal orienté. Reposez-le normalement."), true);
            }
            // Both sides return method_29236 of the client flag, with messages sent only from the
            // server.
            return class_1269.method_29236(world.field_9236);
        }

        StationParts station = resolved.get();
        class_2338 canonicalPos = station.canonicalPos();
        class_2680 canonicalState = station.canonicalState();
        class_1799 held = player.method_5998(hand);
        // Lighting needs an unlit station and the item accepted by isIgnitionTool; the tool takes
        // one point of damage, and the callback runs for hand when it breaks.
        if (!canonicalState.method_11654(LIT) && isIgnitionTool(held)) {
            if (!world.field_9236) {
                setLit(world, station, true);
                world.method_8396(null, canonicalPos, class_3417.field_15145, class_3419.field_15245, 0.32F,
                        1.05F + world.field_9229.method_43057() * 0.12F);
                held.method_7956(1, player, user -> user.method_20236(hand));
                player.method_7353(RpText.success("Vous allumez le foyer de l'alambic."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }

        // An empty hand can extinguish only when the player's ability flag field_7477 is set;
        // consumeExtinguisher then does nothing.
        boolean creativeHandExtinguish = canonicalState.method_11654(LIT)
                && player.method_31549().field_7477
                && held.method_7960();
        if (canonicalState.method_11654(LIT) && (creativeHandExtinguish || isWaterExtinguisher(held))) {
            if (!world.field_9236) {
                setLit(world, station, false);
                world.method_8396(null, canonicalPos, class_3417.field_15102, class_3419.field_15245, 0.28F, 1.15F);
                consumeExtinguisher(player, hand, held);
                player.method_7353(RpText.info("Vous éteignez le foyer de l'alambic."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }
        // An unlit station with anything but the ignition tool only gets an error message.
        if (!canonicalState.method_11654(LIT)) {
            if (!world.field_9236) {
                player.method_7353(RpText.error("Seul un briquet peut allumer l'alambic."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }

        // A lit station opens through AlchemyStationHooks on the server; if open returns false the
        // player is told the register is not linked yet.
        if (!world.field_9236 && player instanceof class_3222 serverPlayer
                && !AlchemyStationHooks.open(serverPlayer, canonicalPos)) {
            player.method_7353(RpText.info(
                    "L'alambic est prêt, mais son registre d'alchimie n'est pas encore relié."), true);
        }
        return class_1269.method_29236(world.field_9236);
    }

    /**
     * class_1812 items count only when their contents equal field_8991, even if tagged; every
     * other item is judged by the WATER_EXTINGUISHERS tag.
     */
    static boolean isWaterExtinguisher(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return false;
        }
        if (stack.method_7909() instanceof class_1812) {
            return class_1844.method_8063(stack) == class_1847.field_8991;
        }
        return stack.method_31573(WATER_EXTINGUISHERS);
    }

    /**
     * Only the single item field_8884 lights the station.
     */
    static boolean isIgnitionTool(class_1799 stack) {
        return stack != null && !stack.method_7960() && stack.method_31574(class_1802.field_8884);
    }

    /**
     * Takes one extinguisher and gives back its container: field_8705 becomes field_8550,
     * class_1812 items become field_8469, items with a method_7858 remainder return it, others
     * nothing. Example: a single field_8705 in hand is replaced by field_8550; from a stack of
     * three class_1812 items, two stay and field_8469 goes to the inventory or is dropped if it
     * does not fit.
     */
    private static void consumeExtinguisher(class_1657 player, class_1268 hand, class_1799 held) {
        if (player.method_31549().field_7477 || held.method_7960()) {
            return;
        }
        class_1799 remainder;
        if (held.method_31574(class_1802.field_8705)) {
            remainder = new class_1799(class_1802.field_8550);
        } else if (held.method_7909() instanceof class_1812) {
            remainder = new class_1799(class_1802.field_8469);
        } else if (held.method_7909().method_7857()) {
            remainder = new class_1799(held.method_7909().method_7858());
        } else {
            remainder = class_1799.field_8037;
        }
        held.method_7934(1);
        if (held.method_7960()) {
            player.method_6122(hand, remainder);
        } else if (!remainder.method_7960() && !player.method_31548().method_7394(remainder)) {
            player.method_7328(remainder, false);
        }
    }

    /**
     * Writes both halves from the states captured in StationParts with only LIT changed; each
     * write triggers method_9559 on the partner, which then sees a matching LIT.
     */
    private void setLit(class_1937 world, StationParts station, boolean lit) {
        world.method_8652(station.canonicalPos(), station.canonicalState().method_11657(LIT, lit), 3);
        world.method_8652(station.secondaryPos(), station.secondaryState().method_11657(LIT, lit), 3);
    }

    private static class_2680 collisionGuardState(class_2350 facing, class_2742 part, boolean lateral) {
        return ModBlocks.ALAMBIC_COLLISION_GUARD.method_9564()
                .method_11657(AlchemyStationGuardBlock.FACING, facing)
                .method_11657(AlchemyStationGuardBlock.PART, part)
                .method_11657(AlchemyStationGuardBlock.LATERAL, lateral);
    }

    /**
     * With canonical C, secondary S, front F and right R, guards sit at C+F, S+F, C+R and C+R+F.
     * S+F is owned by S; the other three are owned by C. Front guards take their half's part, and
     * the lateral pair uses field_12557 at the rear and field_12560 at the front.
     */
    private static List<CollisionGuardSpec> collisionGuards(
            class_2338 canonicalPos,
            class_2338 secondaryPos,
            class_2350 facing
    ) {
        class_2338 canonicalFront = frontGuardPosition(canonicalPos, facing);
        class_2338 secondaryFront = frontGuardPosition(secondaryPos, facing);
        class_2338 rightRear = canonicalPos.method_10093(rightGuardDirection(facing));
        class_2338 rightFront = frontGuardPosition(rightRear, facing);
        return List.of(
                new CollisionGuardSpec(
                        canonicalFront,
                        canonicalPos,
                        collisionGuardState(facing, class_2742.field_12557, false),
                        class_2742.field_12557,
                        false
                ),
                new CollisionGuardSpec(
                        secondaryFront,
                        secondaryPos,
                        collisionGuardState(facing, class_2742.field_12560, false),
                        class_2742.field_12560,
                        false
                ),
                new CollisionGuardSpec(
                        rightRear,
                        canonicalPos,
                        collisionGuardState(facing, class_2742.field_12557, true),
                        class_2742.field_12557,
                        true
                ),
                new CollisionGuardSpec(
                        rightFront,
                        canonicalPos,
                        collisionGuardState(facing, class_2742.field_12560, true),
                        class_2742.field_12560,
                        true
                )
        );
    }

    /**
     * Writes all four guards without checking their cells; it depends on method_9605 having
     * rejected placements where a guard cell was occupied or obstructed.
     */
    private static void installCollisionGuards(
            class_1937 world,
            class_2338 canonicalPos,
            class_2338 secondaryPos,
            class_2350 facing
    ) {
        for (CollisionGuardSpec guard : collisionGuards(canonicalPos, secondaryPos, facing)) {
            world.method_8652(guard.pos(), guard.state(), 3);
        }
    }

    /**
     * All-or-nothing: a first pass checks every guard and a second pass writes only missing ones,
     * so no guard is placed unless all four can be. An unloaded chunk or a blocked cell returns at
     * once, which can override a waiting-for-player mark set by an earlier guard.
     */
    private static GuardRepairResult repairCollisionGuards(class_1937 world, StationParts station) {
        class_2350 facing = station.canonicalState().method_11654(FACING);
        List<CollisionGuardSpec> guards = collisionGuards(station.canonicalPos(), station.secondaryPos(), facing);

        boolean waitingForPlayer = false;
        for (CollisionGuardSpec guard : guards) {
            if (!world.method_24794(guard.pos()) || !world.method_8621().method_11952(guard.pos())) {
                return GuardRepairResult.BLOCKED;
            }
            if (!world.method_22340(guard.pos())) {
                return GuardRepairResult.WAITING_FOR_CHUNK;
            }
            class_2680 existing = world.method_8320(guard.pos());
            // A guard already present with the expected facing, part and lateral flag needs no
            // work and is skipped in both passes.
            if (AlchemyStationGuardBlock.matches(existing, facing, guard.part(), guard.lateral())) {
                continue;
            }
            if (!existing.method_26215()
                    || !guard.state().method_26184(world, guard.pos())) {
                return GuardRepairResult.BLOCKED;
            }
            // An obstructed cell is only worth waiting for when a player stands in it; any other
            // obstruction counts as blocked.
            if (!world.method_8628(guard.state(), guard.pos(), class_3726.method_16194())) {
                if (world instanceof class_3218 serverWorld && playerIntersects(serverWorld, guard.pos())) {
                    waitingForPlayer = true;
                    continue;
                }
                return GuardRepairResult.BLOCKED;
            }
        }

        // While a player overlaps any guard cell, nothing is written and the caller reschedules.
        if (waitingForPlayer) {
            return GuardRepairResult.WAITING_FOR_PLAYER;
        }
        for (CollisionGuardSpec guard : guards) {
            if (!AlchemyStationGuardBlock.matches(
                    world.method_8320(guard.pos()), facing, guard.part(), guard.lateral())) {
                world.method_8652(guard.pos(), guard.state(), 3);
            }
        }
        return GuardRepairResult.COMPLETE;
    }

    /**
     * True when any player for whom method_7325 is false has a bounding box intersecting the
     * one-block box at pos.
     */
    private static boolean playerIntersects(class_3218 world, class_2338 pos) {
        var cell = new class_238(pos);
        return !world.method_18766(
                        player -> !player.method_7325() && player.method_5829().method_994(cell))
                .isEmpty();
    }

    /**
     * Schedules method_9588 on the canonical half 20 ticks later, which repeats the repair and can
     * reschedule again.
     */
    private static void scheduleCollisionGuardRepair(class_3218 world, StationParts station) {
        world.method_39279(station.canonicalPos(), station.canonicalState().method_26204(), 20);
    }

    /**
     * Rebuilds both positions from this half's own state alone, so it works while breaking when
     * the partner may already be gone; removeIfOwned is given the owner position for each guard.
     */
    private static void removeCollisionGuards(class_1937 world, class_2338 pos, class_2680 state) {
        class_2350 facing = state.method_11654(FACING);
        class_2350 lengthDirection = secondaryDirection(facing);
        class_2338 canonicalPos = state.method_11654(PART) == class_2742.field_12557
                ? pos
                : pos.method_10093(lengthDirection.method_10153());
        class_2338 secondaryPos = canonicalPos.method_10093(lengthDirection);
        for (CollisionGuardSpec guard : collisionGuards(canonicalPos, secondaryPos, facing)) {
            AlchemyStationGuardBlock.removeIfOwned(
                    world, guard.pos(), guard.ownerPos(), facing, guard.part(), guard.lateral());
        }
    }

    /**
     * Canonical half looks along secondaryDirection; the secondary half looks the opposite way.
     */
    private static class_2350 directionToOtherPart(class_2680 state) {
        class_2350 lengthDirection = secondaryDirection(state.method_11654(FACING));
        return state.method_11654(PART) == class_2742.field_12557
                ? lengthDirection
                : lengthDirection.method_10153();
    }

    /**
     * Position is not checked; callers pass the state found in the direction from
     * directionToOtherPart.
     */
    private static boolean isMatchingCounterpart(class_2680 state, class_2680 neighborState) {
        return neighborState.method_26204() == state.method_26204()
                && neighborState.method_11654(PART) != state.method_11654(PART)
                && neighborState.method_11654(FACING) == state.method_11654(FACING);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapeForFacing(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapeForFacing(state.method_11654(FACING));
    }

    /**
     * Any facing other than the four listed throws.
     */
    private static class_265 shapeForFacing(class_2350 facing) {
        return switch (facing) {
            case field_11043 -> NORTH_SHAPE;
            case field_11035 -> SOUTH_SHAPE;
            case field_11034 -> EAST_SHAPE;
            case field_11039 -> WEST_SHAPE;
            default -> throw new IllegalArgumentException("Vertical alchemy-table facing: " + facing);
        };
    }

    /**
     * Always returns false for every type, whatever the state.
     */
    @Override
    public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) {
        return false;
    }

    /**
     * Client-side effects for the lit canonical half only: smoke 45% of calls, a vessel particle
     * 10% and a sound 8% with pitch 0.92 to 1.08. Example: if left has x offset 1 and z 0, smoke
     * appears at pos.x+0.75, pos.y+1.52, pos.z+0.5.
     */
    @Override
    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
        if (state.method_11654(PART) != class_2742.field_12557 || !state.method_11654(LIT)) {
            return;
        }

        class_2350 facing = state.method_11654(FACING);
        class_2350 left = facing.method_10170();
        double smokeX = pos.method_10263() + 0.5 + left.method_10148() * 0.25;
        double smokeY = pos.method_10264() + 1.52;
        double smokeZ = pos.method_10260() + 0.5 + left.method_10165() * 0.25;
        if (random.method_43057() < 0.45F) {
            world.method_8406(class_2398.field_11251, smokeX, smokeY, smokeZ, 0.0, 0.012, 0.0);
        }
        if (random.method_43057() < 0.10F) {
            double vesselX = pos.method_10263() + 0.5 - left.method_10148() * 0.27 + facing.method_10148() * 0.12;
            double vesselZ = pos.method_10260() + 0.5 - left.method_10165() * 0.27 + facing.method_10165() * 0.12;
            world.method_8406(class_2398.field_11249, vesselX, pos.method_10264() + 0.92, vesselZ, 0.0, 0.006, 0.0);
        }
        if (random.method_43057() < 0.08F) {
            world.method_8486(smokeX, pos.method_10264() + 0.72, smokeZ, class_3417.field_14978,
                    class_3419.field_15245, 0.10F, 0.92F + random.method_43057() * 0.16F, false);
        }
    }

    /**
     * Only FACING turns; both halves rotate alike, so the secondary half stays on the same
     * relative side and PART needs no change.
     */
    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    /**
     * Applies the mirror's effect on FACING through method_26186, then lets tradePartsUnderMirror
     * swap PART.
     */
    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return tradePartsUnderMirror(state.method_26186(mirror.method_10345(state.method_11654(FACING))), mirror);
    }

    /**
     * A mirror flips the side the secondary half sits on, so the halves trade PART; field_11302 (no
     * mirror) keeps it. Shared by the two-block station, its front guards and the bench.
     */
    static class_2680 tradePartsUnderMirror(class_2680 mirrored, class_2415 mirror) {
        if (mirror == class_2415.field_11302) {
            return mirrored;
        }
        // Example: under any mirror other than field_11302, a field_12557 half becomes field_12560
        // and a field_12560 half becomes field_12557.
        return mirrored.method_11657(PART, mirrored.method_11654(PART) == class_2742.field_12557
                ? class_2742.field_12560
                : class_2742.field_12557);
    }

    /**
     * All three properties must be registered here for the method_11657 and method_11654 calls on
     * FACING, LIT and PART elsewhere.
     */
    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, LIT, PART);
    }
}
