/*
 * Two-block bench: the canonical part goes where the player clicks and the second part one step
 * along secondaryDirection, both with the same FACING. Placement checks both cells, onPlaced
 * writes the second half, and neighbour updates, breaking and state replacement keep the pair
 * together and clear the seat entities. Using either half resolves the whole bench with
 * resolveBench, picks a free seat with selectAvailableSeat, then spawns a BenchSeatEntity at that
 * seat's position and mounts the player on it. Seat entities are found again through the bench's
 * canonical position.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.entity.BenchSeatEntity;
import fr.renrenix.rp.utils.RpText;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

/**
 * Banc composé de deux blocs côte à côte, chacun offrant une place assise.
 * Les joueurs s'assoient sur une entité invisible dédiée à chaque place.
 */
public final class BenchBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;

    public static final class_2754<class_2742> PART = class_2741.field_12483;

    /**
     * Sizes the occupancy array; the other-seat formula in selectAvailableSeat (1 - preferred)
     * only works for two seats.
     */
    public static final int SEAT_COUNT = 2;

    /**
     * Shapes in pixels: a full-width seat 9.5 high plus a 3-pixel-thick backrest rising to 18,
     * above the block top, on the edge opposite FACING. For example, NORTH puts the backrest at z
     * 13 to 16.
     */
    private static final class_265 SEAT_BASE = class_2248.method_9541(0.0D, 0.0D, 0.0D, 16.0D, 9.5D, 16.0D);
    private static final class_265 NORTH_SHAPE = class_259.method_1084(SEAT_BASE,
            class_2248.method_9541(0.0D, 9.5D, 13.0D, 16.0D, 18.0D, 16.0D));
    private static final class_265 SOUTH_SHAPE = class_259.method_1084(SEAT_BASE,
            class_2248.method_9541(0.0D, 9.5D, 0.0D, 16.0D, 18.0D, 3.0D));
    private static final class_265 EAST_SHAPE = class_259.method_1084(SEAT_BASE,
            class_2248.method_9541(0.0D, 9.5D, 0.0D, 3.0D, 18.0D, 16.0D));
    private static final class_265 WEST_SHAPE = class_259.method_1084(SEAT_BASE,
            class_2248.method_9541(13.0D, 9.5D, 0.0D, 16.0D, 18.0D, 16.0D));

    /** Une vue en lecture seule d'un banc logiquement correct. */
    public record BenchParts(class_2338 canonicalPos, class_2338 secondaryPos,
                             class_2680 canonicalState, class_2680 secondaryState) {
        /**
         * Positions are stored in immutable form, so a mutable position passed in cannot later
         * change the record.
         */
        public BenchParts {
            canonicalPos = canonicalPos.method_10062();
            secondaryPos = secondaryPos.method_10062();
        }
    }

    /**
     * Default state faces south in the canonical part.
     */
    public BenchBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664()
                .method_11657(FACING, class_2350.field_11035)
                .method_11657(PART, class_2742.field_12557));
    }

    /**
     * These geometry helpers delegate directly to BenchGeometry.
     */
    public static class_2350 secondaryDirection(class_2350 facing) {
        return BenchGeometry.secondaryDirection(facing);
    }

    public static int seatIndex(class_2742 part) {
        return BenchGeometry.seatIndex(part);
    }

    public static class_2338 canonicalPosition(class_2338 position, class_2350 facing, class_2742 part) {
        return BenchGeometry.canonicalPosition(position, facing, part);
    }

    public static class_2338 blockPositionForSeat(class_2338 canonicalPos, class_2350 facing, int seatIndex) {
        return BenchGeometry.blockPositionForSeat(canonicalPos, facing, seatIndex);
    }

    public static class_243 seatPosition(class_2338 canonicalPos, class_2350 facing, int seatIndex) {
        return BenchGeometry.seatPosition(canonicalPos, facing, seatIndex);
    }

    /**
     * Works from either half, because canonicalPosition maps the clicked half to the canonical
     * cell. Returns empty for null arguments, a cell outside the build height or in an unloaded
     * chunk, a non-bench block, or when either cell lacks the same block with the expected part
     * and the same facing.
     */
    public static Optional<BenchParts> resolveBench(class_4538 world, class_2338 position) {
        if (world == null || position == null) return Optional.empty();
        if (!isInBuildLimit(world, position) || !world.method_22340(position)) return Optional.empty();

        class_2680 clickedState = world.method_8320(position);
        if (!(clickedState.method_26204() instanceof BenchBlock)) return Optional.empty();

        class_2350 facing = clickedState.method_11654(FACING);
        class_2338 canonicalPos = canonicalPosition(position, facing, clickedState.method_11654(PART));
        class_2338 secondaryPos = canonicalPos.method_10093(secondaryDirection(facing));
        if (!isInBuildLimit(world, canonicalPos) || !isInBuildLimit(world, secondaryPos)
                || !world.method_22340(canonicalPos) || !world.method_22340(secondaryPos)) return Optional.empty();

        class_2680 canonicalState = world.method_8320(canonicalPos);
        class_2680 secondaryState = world.method_8320(secondaryPos);
        // Both halves are compared with the clicked block itself, so two different BenchBlock
        // instances never form one bench.
        class_2248 benchBlock = clickedState.method_26204();
        if (canonicalState.method_26204() != benchBlock || secondaryState.method_26204() != benchBlock
                || canonicalState.method_11654(PART) != class_2742.field_12557
                || secondaryState.method_11654(PART) != class_2742.field_12560
                || canonicalState.method_11654(FACING) != facing || secondaryState.method_11654(FACING) != facing) {
            return Optional.empty();
        }
        return Optional.of(new BenchParts(canonicalPos, secondaryPos, canonicalState, secondaryState));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The bench faces the placing player, opposite the player's horizontal facing.
        class_2350 facing = context.method_8042().method_10153();
        class_2680 state = method_9564()
                .method_11657(FACING, facing)
                .method_11657(PART, class_2742.field_12557);

        class_1937 world = context.method_8045();
        class_2338 canonicalPos = context.method_8037();
        class_2338 secondaryPos = canonicalPos.method_10093(secondaryDirection(facing));
        // Placement is refused by returning null when either cell is outside the build height,
        // outside the world border or unloaded, or when the second cell cannot be replaced.
        if (!world.method_24794(canonicalPos) || !world.method_24794(secondaryPos)
                || !world.method_8621().method_11952(canonicalPos)
                || !world.method_8621().method_11952(secondaryPos)
                || !world.method_22340(canonicalPos) || !world.method_22340(secondaryPos)
                || !world.method_8320(secondaryPos).method_26166(context)) {
            return null;
        }

        class_2680 secondaryState = state.method_11657(PART, class_2742.field_12560);
        // With an entity, the obstruction check takes that entity into account; without one, the
        // empty shape context is used.
        class_3726 shapeContext = context.method_8036() == null
                ? class_3726.method_16194() : class_3726.method_16195(context.method_8036());
        // The second half must be able to stand at its cell and must not collide with entities
        // there.
        if (!secondaryState.method_26184(world, secondaryPos)
                || !world.method_8628(secondaryState, secondaryPos, shapeContext)) return null;
        return state;
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer, class_1799 stack) {
        super.method_9567(world, pos, state, placer, stack);
        // Runs on the server only, and only for the canonical half.
        if (world.field_9236 || state.method_11654(PART) != class_2742.field_12557) return;
        class_2338 secondaryPos = pos.method_10093(secondaryDirection(state.method_11654(FACING)));
        world.method_8652(secondaryPos, state.method_11657(PART, class_2742.field_12560), 3);
        // Neighbours are notified after the second half has been written.
        world.method_8408(pos, class_2246.field_10124);
        state.method_30101(world, pos, 3);
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction,
                                  class_2680 neighborState, class_1936 world,
                                  class_2338 pos, class_2338 neighborPos) {
        // Only the update coming from the other half's side matters: if that cell no longer holds
        // a matching counterpart, this half turns into air, so breaking one half removes both.
        if (direction == directionToOtherPart(state)) {
            return isMatchingCounterpart(state, neighborState) ? state : class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, direction, neighborState, world, pos, neighborPos);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player,
                                  class_1268 hand, class_3965 hit) {
        // Off-hand use, sneaking and already riding something all pass without handling.
        if (hand != class_1268.field_5808 || player.method_5715() || player.method_5765()) {
            return class_1269.field_5811;
        }

        Optional<BenchParts> resolved = resolveBench(world, pos);
        // On the client, method_29236 reports success; on the server it consumes. The warning is
        // sent only from the server side.
        if (resolved.isEmpty()) {
            if (!world.field_9236) {
                player.method_7353(RpText.warning("Ce banc est incomplet ou mal orienté. Reposez-le normalement."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }
        if (world.field_9236) return class_1269.field_5812;
        if (!(player instanceof class_3222 serverPlayer)) return class_1269.field_21466;

        BenchParts parts = resolved.get();
        // The preferred seat is the index of the half that was clicked.
        int selectedSeat = selectAvailableSeat(world, parts, seatIndex(state.method_11654(PART)));
        if (selectedSeat < 0) {
            serverPlayer.method_7353(RpText.info("Les deux places de ce banc sont occupées."), true);
            return class_1269.field_21466;
        }

        class_2350 facing = parts.canonicalState().method_11654(FACING);
        class_243 mountPosition = seatPosition(parts.canonicalPos(), facing, selectedSeat);
        BenchSeatEntity seat = new BenchSeatEntity(world, parts.canonicalPos(), selectedSeat,
                facing, mountPosition.field_1352, mountPosition.field_1351, mountPosition.field_1350,
                facing.method_10144());
        // If spawning or mounting fails, the seat entity is discarded so no empty seat is left
        // behind.
        if (!world.method_8649(seat) || !serverPlayer.method_5804(seat)) {
            seat.discardSeat();
            serverPlayer.method_7353(RpText.error("Impossible de s'asseoir ici pour le moment."), true);
            return class_1269.field_21466;
        }
        // Body, head and yaw are all set to the bench's facing so the seated player looks forward.
        float seatedYaw = facing.method_10144();
        serverPlayer.method_36456(seatedYaw);
        serverPlayer.method_5847(seatedYaw);
        serverPlayer.method_5636(seatedYaw);
        return class_1269.field_21466;
    }

    @Override
    public void method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        if (!world.field_9236) {
            // Seats are looked up from the canonical position, so breaking either half clears both
            // seats.
            class_2338 canonicalPos = canonicalPosition(pos, state.method_11654(FACING), state.method_11654(PART));
            removeSeatEntities(world, canonicalPos);
            class_2338 counterpartPos = pos.method_10093(directionToOtherPart(state));
            class_2680 counterpart = world.method_8320(counterpartPos);
            // The other half is cleared only if it still matches this half.
            if (isMatchingCounterpart(state, counterpart)) {
                world.method_8652(counterpartPos, class_2246.field_10124.method_9564(), 34);
            }
        }
        super.method_9576(world, pos, state, player);
    }

    /**
     * Ne supprime les sièges que pour une vraie disparition du banc : un simple
     * remplacement d'état du même élément ne doit pas éjecter le joueur assis.
     */
    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        boolean sameLogicalPart = newState.method_27852(state.method_26204())
                && newState.method_28498(FACING) && newState.method_28498(PART)
                && newState.method_11654(FACING) == state.method_11654(FACING)
                && newState.method_11654(PART) == state.method_11654(PART);
        // Seat removal happens on the server only.
        if (!sameLogicalPart && !world.field_9236) {
            removeSeatEntities(world, canonicalPosition(pos, state.method_11654(FACING), state.method_11654(PART)));
        }
        super.method_9536(state, world, pos, newState, moved);
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Outline and collision use the same facing-dependent shape.
        return shapeForFacing(state.method_11654(FACING));
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapeForFacing(state.method_11654(FACING));
    }

    @Override
    public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) {
        return false;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is turned into a rotation of FACING, then
        // AlchemyStationBlock.tradePartsUnderMirror adjusts PART.
        return AlchemyStationBlock.tradePartsUnderMirror(
                state.method_26186(mirror.method_10345(state.method_11654(FACING))), mirror);
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, PART);
    }

    /**
     * Cleans up stray seats while counting occupancy. Example: preferred 1 with seat 1 taken and
     * seat 0 free returns 0; both taken returns -1.
     */
    private static int selectAvailableSeat(class_1937 world, BenchParts parts, int preferredSeat) {
        boolean[] occupied = new boolean[SEAT_COUNT];
        List<BenchSeatEntity> seats = benchSeats(world, parts.canonicalPos());
        // Sorting by entity id makes the lowest-id entity keep an index when several claim it;
        // later duplicates are discarded.
        seats.sort(Comparator.comparingInt(class_1297::method_5628));
        for (BenchSeatEntity seat : seats) {
            int index = seat.getSeatIndex();
            // A seat is discarded if it is not a dedicated bench seat, its index is out of range,
            // it does not match this bench's position and facing, it has no passenger, or its
            // index is already taken.
            boolean invalid = !seat.isDedicatedBenchSeat() || index < 0 || index >= SEAT_COUNT
                    || !seat.matchesBench(parts.canonicalPos(), parts.canonicalState().method_11654(FACING), index)
                    || !seat.method_5782() || occupied[index];
            if (invalid) {
                seat.discardSeat();
            } else {
                occupied[index] = true;
            }
        }
        if (!occupied[preferredSeat]) return preferredSeat;
        int otherSeat = 1 - preferredSeat;
        return occupied[otherSeat] ? -1 : otherSeat;
    }

    private static List<BenchSeatEntity> benchSeats(class_1937 world, class_2338 canonicalPos) {
        // Searches the canonical block's box grown by 3 in each direction, keeping only seats tied
        // to this canonical position.
        return world.method_8390(BenchSeatEntity.class, new class_238(canonicalPos).method_1014(3.0D),
                seat -> seat.isForBench(canonicalPos));
    }

    private static void removeSeatEntities(class_1937 world, class_2338 canonicalPos) {
        for (BenchSeatEntity seat : benchSeats(world, canonicalPos)) {
            seat.discardSeat();
        }
    }

    private static class_2350 directionToOtherPart(class_2680 state) {
        class_2350 lengthDirection = secondaryDirection(state.method_11654(FACING));
        // From the canonical half, the other half lies along secondaryDirection; from the other
        // half, it lies in the opposite direction.
        return state.method_11654(PART) == class_2742.field_12557 ? lengthDirection : lengthDirection.method_10153();
    }

    private static boolean isMatchingCounterpart(class_2680 state, class_2680 neighborState) {
        // No position is compared; callers pass the state found in the direction of the other
        // half.
        return neighborState.method_26204() == state.method_26204()
                && neighborState.method_11654(PART) != state.method_11654(PART)
                && neighborState.method_11654(FACING) == state.method_11654(FACING);
    }

    private static class_265 shapeForFacing(class_2350 facing) {
        return switch (facing) {
            case field_11043 -> NORTH_SHAPE;
            case field_11035 -> SOUTH_SHAPE;
            case field_11034 -> EAST_SHAPE;
            case field_11039 -> WEST_SHAPE;
            // Only reached for a vertical facing.
            default -> throw new IllegalArgumentException("Vertical bench facing: " + facing);
        };
    }

    /**
     * Half-open range from bottom Y to bottom Y plus height. For example, a bottom of -64 with a
     * height of 384 accepts -64 to 319.
     */
    private static boolean isInBuildLimit(class_4538 world, class_2338 position) {
        int y = position.method_10264();
        return y >= world.method_31607() && y < world.method_31607() + world.method_31605();
    }
}
