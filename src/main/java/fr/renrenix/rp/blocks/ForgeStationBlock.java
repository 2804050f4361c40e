/*
 * Implements a 2x2x2 forge as eight cells of the same block, each tagged with a Part that gives
 * its offset from the anchor cell at the low north-west corner. Static helpers find the anchor
 * from any cell, check that all eight cells agree on facing and lit state, and place, remove,
 * snapshot or restore the whole volume. Any change that may fail takes a snapshot first and writes
 * it back if a step or the final completeness check fails. Block writes made by these helpers run
 * inside mutateStructure, and a per-thread depth counter makes the neighbour, break and replace
 * hooks skip their own cascades during those writes. Right-clicks are handled on the anchor's
 * state: lighting, putting out the fire, or opening the forge screen.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.jobs.forge.ForgeWorkManager;
import fr.renrenix.rp.network.ForgePackets;
import fr.renrenix.rp.utils.RpText;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.class_10;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2398;
import net.minecraft.class_2415;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3542;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

/** Forge multibloc 2x2x2 : seule l'ancre est rendue, les autres parties restent invisibles. */
public final class ForgeStationBlock extends class_2383 {
    /**
     * Horizontal facing shared by all eight cells; a part whose facing differs from its anchor's
     * is not treated as part of that structure.
     */
    public static final class_2753 FACING = class_2741.field_12481;
    /** Etat derive de l'ancre. */
    public static final class_2746 LIT = class_2741.field_12548;
    /** Position de chaque cellule dans la structure 2x2x2. */
    public static final class_2754<Part> PART = class_2754.method_11850("part", Part.class);

    /**
     * Each constant carries its x/y/z offset from the anchor, each 0 or 1, so the eight constants
     * fill the 2x2x2 cube exactly once.
     */
    public enum Part implements class_3542 {
        ANCHOR("anchor", 0, 0, 0, false),
        EAST("east", 1, 0, 0, false),
        SOUTH("south", 0, 0, 1, false),
        SOUTHEAST("southeast", 1, 0, 1, false),
        UPPER_ANCHOR("upper_anchor", 0, 1, 0, true),
        UPPER_EAST("upper_east", 1, 1, 0, true),
        UPPER_SOUTH("upper_south", 0, 1, 1, true),
        UPPER_SOUTHEAST("upper_southeast", 1, 1, 1, true);

        private final String name;
        private final int offsetX;
        private final int offsetY;
        private final int offsetZ;

        /**
         * True exactly for the four parts with offsetY 1.
         */
        private final boolean upperGuard;

        Part(String name, int offsetX, int offsetY, int offsetZ, boolean upperGuard) {
            this.name = name;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.offsetZ = offsetZ;
            this.upperGuard = upperGuard;
        }

        @Override
        public String method_15434() {
            return name;
        }

        public boolean isAnchor() {
            return this == ANCHOR;
        }

        public boolean isUpperGuard() {
            return upperGuard;
        }
    }

    /**
     * The complete flag is worked out once, when resolveStation builds the record, and does not
     * follow later world changes.
     */
    public record Station(class_2338 canonicalPos, class_2680 canonicalState, boolean complete) {
        public Station {
            canonicalPos = canonicalPos.method_10062();
        }
    }

    public record CellSnapshot(class_2338 position, class_2680 state) {
        public CellSnapshot {
            position = position.method_10062();
        }
    }

    /**
     * Cells are stored in a fixed list; snapshotStructure fills them in Part ordinal order, which
     * placeCompleteStructure relies on when it indexes by ordinal.
     */
    public record StructureSnapshot(class_2338 canonicalPos, List<CellSnapshot> cells) {
        public StructureSnapshot {
            canonicalPos = canonicalPos.method_10062();
            cells = List.copyOf(cells);
        }
    }

    @FunctionalInterface
    private interface Mutation {
        boolean run();
    }

    /**
     * Iteration order of every structure loop is Part declaration order, so the anchor is always
     * handled first.
     */
    private static final List<Part> STRUCTURE_PARTS = List.of(Part.values());
    /**
     * Nesting depth of mutateStructure on the current thread; while it is above zero the
     * neighbour, break and replace hooks leave sibling cells alone.
     */
    private static final ThreadLocal<Integer> STRUCTURE_MUTATION_DEPTH =
            ThreadLocal.withInitial(() -> 0);
    /**
     * Centre of the 2x2 footprint measured from the anchor's corner: the anchor spans 0 to 1 and
     * the east/south parts 1 to 2, so the middle is 1.0 on both x and z.
     */
    private static final double FORGE_VISUAL_CENTER = 1.0D;
    private static final double HEARTH_DISTANCE_FROM_CENTER = 0.63D;
    private static final double HEARTH_SOUND_HEIGHT = 0.272350D;
    private static final double CHIMNEY_AUTHORED_X = 1.0D;
    private static final double CHIMNEY_AUTHORED_Z = 1.0D;
    private static final double CHIMNEY_TOP_HEIGHT = 1.277509120D;
    private static final double CHIMNEY_SMOKE_LIFT = 0.045D;
    /**
     * Chance per display tick of spawning one smoke particle; the hearth sound uses its own 0.12
     * chance.
     */
    private static final float CHIMNEY_SMOKE_CHANCE = 0.28F;

    public ForgeStationBlock(class_4970.class_2251 settings) {
        super(settings);
        // Default state is an unlit anchor facing field_11043, the same facing horizontalFacing
        // falls back to.
        method_9590(method_9595().method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(LIT, false)
                .method_11657(PART, Part.ANCHOR));
    }

    /**
     * Inverse of anchorFor: adds the part's offsets, e.g. anchor (9,64,19) with UPPER_SOUTHEAST
     * gives (10,65,20).
     */
    public static class_2338 positionFor(class_2338 canonicalPos, Part part) {
        return canonicalPos.method_10069(part.offsetX, part.offsetY, part.offsetZ);
    }

    /**
     * Subtracts the part's offsets, e.g. UPPER_SOUTHEAST at (10,65,20) gives anchor (9,64,19).
     */
    public static class_2338 anchorFor(class_2338 partPos, Part part) {
        return partPos.method_10069(-part.offsetX, -part.offsetY, -part.offsetZ);
    }

    /** Resolves any placed part to its actual anchor without touching unloaded chunks or cells outside build limits. */
    public static Optional<class_2338> canonicalPosition(class_4538 world, class_2338 position) {
        // Bails out before reading a state if the cell is outside the height range or not loaded.
        if (world == null || position == null || !isInBuildLimit(world, position)
                || !world.method_22340(position)) {
            return Optional.empty();
        }

        class_2680 clickedState = world.method_8320(position);
        if (!(clickedState.method_26204() instanceof ForgeStationBlock)) {
            return Optional.empty();
        }

        Part clickedPart = clickedState.method_11654(PART);
        class_2338 canonicalPos = anchorFor(position, clickedPart);
        // The derived anchor can sit one layer below or in another chunk, so it needs the same
        // height and load checks.
        if (!isInBuildLimit(world, canonicalPos) || !world.method_22340(canonicalPos)) {
            return Optional.empty();
        }

        class_2680 canonicalState = world.method_8320(canonicalPos);
        // Besides being an anchor, it must share the clicked cell's facing; a stray part next to a
        // differently turned anchor resolves to nothing.
        if (!(canonicalState.method_26204() instanceof ForgeStationBlock)
                || canonicalState.method_11654(PART) != Part.ANCHOR
                || canonicalState.method_11654(FACING) != clickedState.method_11654(FACING)) {
            return Optional.empty();
        }
        return Optional.of(canonicalPos.method_10062());
    }

    public static Optional<Station> resolveStation(class_4538 world, class_2338 position) {
        Optional<class_2338> canonical = canonicalPosition(world, position);
        if (canonical.isEmpty()) {
            return Optional.empty();
        }
        class_2338 canonicalPos = canonical.get();
        // Re-reads the anchor state so the completeness check compares parts against the anchor's
        // own facing and lit values.
        class_2680 canonicalState = world.method_8320(canonicalPos);
        return Optional.of(new Station(canonicalPos, canonicalState,
                isCompleteStructure(world, canonicalPos, canonicalState)));
    }

    public static boolean isCompleteStructure(class_4538 world, class_2338 canonicalPos) {
        if (world == null || canonicalPos == null || !isInBuildLimit(world, canonicalPos)
                || !world.method_22340(canonicalPos)) {
            return false;
        }
        // Public form checks that the position really holds an anchor before running the per-part
        // test.
        class_2680 anchorState = world.method_8320(canonicalPos);
        return anchorState.method_26204() instanceof ForgeStationBlock
                && anchorState.method_11654(PART) == Part.ANCHOR
                && isCompleteStructure(world, canonicalPos, anchorState);
    }

    private static boolean isCompleteStructure(class_4538 world, class_2338 canonicalPos,
            class_2680 canonicalState) {
        // Facing and lit come from the anchor; every one of the eight cells, anchor included, must
        // match both, and any unloaded or out-of-height cell makes the result false.
        class_2350 facing = canonicalState.method_11654(FACING);
        boolean lit = canonicalState.method_11654(LIT);
        for (Part part : STRUCTURE_PARTS) {
            class_2338 partPos = positionFor(canonicalPos, part);
            if (!isInBuildLimit(world, partPos) || !world.method_22340(partPos)) {
                return false;
            }
            class_2680 partState = world.method_8320(partPos);
            if (!matches(partState, part, facing) || partState.method_11654(LIT) != lit) {
                return false;
            }
        }
        return true;
    }

    /** All targets within the build limits must be loaded before the break mutation. */
    public static boolean canSafelyRemove(class_4538 world, class_2338 anyPartPos) {
        Optional<class_2338> canonical = canonicalPosition(world, anyPartPos);
        if (canonical.isEmpty()) {
            return false;
        }
        // Unlike the completeness test, cells above or below the height range are skipped here,
        // since no part can exist there; only a loaded-but-missing check blocks removal.
        for (Part part : STRUCTURE_PARTS) {
            class_2338 position = positionFor(canonical.get(), part);
            if (isInBuildLimit(world, position) && !world.method_22340(position)) {
                return false;
            }
        }
        return true;
    }

    public static Optional<StructureSnapshot> snapshotStructure(class_1937 world, class_2338 canonicalPos) {
        if (world == null || canonicalPos == null) {
            return Optional.empty();
        }
        List<CellSnapshot> cells = new ArrayList<>(STRUCTURE_PARTS.size());
        for (Part part : STRUCTURE_PARTS) {
            class_2338 position = positionFor(canonicalPos, part);
            // All eight cells must pass the world's three position checks, so a successful
            // snapshot always holds exactly eight cells in Part order.
            if (!world.method_24794(position)
                    || !world.method_8621().method_11952(position)
                    || !world.method_22340(position)) {
                return Optional.empty();
            }
            cells.add(new CellSnapshot(position, world.method_8320(position)));
        }
        return Optional.of(new StructureSnapshot(canonicalPos, cells));
    }

    /** Captures every in-world cell that the break mutation may change. */
    public static Optional<StructureSnapshot> snapshotRemovalVolume(class_1937 world, class_2338 canonicalPos) {
        // Only the anchor must be in range and loaded; other cells are checked one by one below.
        if (world == null || canonicalPos == null || !world.method_24794(canonicalPos)
                || !world.method_22340(canonicalPos)) {
            return Optional.empty();
        }

        List<CellSnapshot> cells = new ArrayList<>(STRUCTURE_PARTS.size());
        for (Part part : STRUCTURE_PARTS) {
            class_2338 position = positionFor(canonicalPos, part);
            // Cells outside the world's limits are left out, so this snapshot can hold fewer than
            // eight cells and must not be indexed by ordinal.
            if (!world.method_24794(position)) {
                continue;
            }
            // An in-range cell that is not loaded aborts the whole snapshot rather than leaving a
            // gap that restore could not fill.
            if (!world.method_22340(position)) {
                return Optional.empty();
            }
            class_2680 state = world.method_8320(position);
            cells.add(new CellSnapshot(position, state));
        }
        return Optional.of(new StructureSnapshot(canonicalPos, cells));
    }

    public static boolean canPlaceCompleteStructure(class_1937 world, class_2338 canonicalPos,
            class_2350 facing, class_3726 shapeContext) {
        // Requiring a full eight-cell snapshot means placement is refused near the height limit,
        // at the border or beside unloaded chunks.
        Optional<StructureSnapshot> snapshot = snapshotStructure(world, canonicalPos);
        if (snapshot.isEmpty()) {
            return false;
        }
        class_2350 horizontalFacing = horizontalFacing(facing);
        // A null context falls back to class_3726.method_16194 for the world placement check.
        class_3726 context = shapeContext == null ? class_3726.method_16194() : shapeContext;
        for (Part part : STRUCTURE_PARTS) {
            CellSnapshot cell = snapshot.get().cells().get(part.ordinal());
            // Every cell must be empty and hold no block entity; any existing forge part, even a
            // matching one, rejects placement here.
            if (!cell.state().method_26215() || world.method_8321(cell.position()) != null) {
                return false;
            }
            class_2680 expected = expectedState(horizontalFacing, false, part);
            // The expected state for that cell must pass its own placement test at that position
            // and the world's placement check with the given shape context.
            if (!expected.method_26184(world, cell.position())
                    || !world.method_8628(expected, cell.position(), context)) {
                return false;
            }
        }
        return true;
    }

    /** Installe l'ancre et toutes ses parties, en restaurant l'etat precedent en cas d'echec. */
    public static boolean placeCompleteStructure(class_1937 world, class_2338 canonicalPos,
            class_2350 facing, boolean lit, boolean allowExistingAnchor) {
        Optional<StructureSnapshot> before = snapshotStructure(world, canonicalPos);
        if (before.isEmpty()) {
            return false;
        }
        class_2350 horizontalFacing = horizontalFacing(facing);
        for (Part part : STRUCTURE_PARTS) {
            CellSnapshot cell = before.get().cells().get(part.ordinal());
            class_2680 existing = cell.state();
            // A cell may already hold the right part of this very anchor, in which case it is kept
            // and only rewritten if facing or lit differ.
            boolean expectedExistingPart = existing.method_26204() instanceof ForgeStationBlock
                    && existing.method_11654(PART) == part
                    && anchorFor(cell.position(), part).equals(canonicalPos);
            // With allowExistingAnchor, the anchor cell may hold any anchor, whatever its facing
            // or lit value; this lets onPlaced and the repair path build around an anchor already
            // in the world.
            boolean permittedAnchor = allowExistingAnchor && part == Part.ANCHOR
                    && existing.method_26204() instanceof ForgeStationBlock
                    && existing.method_11654(PART) == Part.ANCHOR;
            if (!existing.method_26215() && !expectedExistingPart && !permittedAnchor) {
                return false;
            }
            // Cells with a block entity are refused even when their state is acceptable.
            if (world.method_8321(cell.position()) != null) {
                return false;
            }
            class_2680 expected = expectedState(horizontalFacing, lit, part);
            // Placement checks only apply to cells that will receive a new block; cells already
            // holding an accepted forge part skip them.
            if (!expectedExistingPart && !permittedAnchor
                    && (!expected.method_26184(world, cell.position())
                    || !world.method_8628(expected, cell.position(), class_3726.method_16194()))) {
                return false;
            }
        }

        // Writes run inside the mutation counter, so while the anchor's facing is changed first,
        // the neighbour hook on other parts does not turn them to air before they are rewritten.
        boolean success = mutateStructure(() -> {
            for (Part part : STRUCTURE_PARTS) {
                class_2338 partPos = positionFor(canonicalPos, part);
                class_2680 expected = expectedState(horizontalFacing, lit, part);
                // Cells already holding the exact expected state are not rewritten; a refused
                // write stops the loop and triggers the restore below.
                if (!world.method_8320(partPos).equals(expected)
                        && !world.method_8652(partPos, expected, 3)) {
                    return false;
                }
            }
            return true;
        });
        // Even when every write succeeded, the structure is checked again; if anything failed, all
        // eight cells go back to their snapshot states.
        if (success && isCompleteStructure(world, canonicalPos)) {
            return true;
        }
        restoreStructure(world, before.get());
        return false;
    }

    /** Repairs a lone legacy anchor at the canonical position into the complete structure. */
    public static boolean repairLegacyStructure(class_1937 world, class_2338 canonicalPos) {
        if (world == null || canonicalPos == null || !world.method_22340(canonicalPos)) {
            return false;
        }
        class_2680 anchorState = world.method_8320(canonicalPos);
        if (!(anchorState.method_26204() instanceof ForgeStationBlock)
                || anchorState.method_11654(PART) != Part.ANCHOR) {
            return false;
        }
        // An anchor that is already complete is left untouched and counts as success.
        if (isCompleteStructure(world, canonicalPos, anchorState)) {
            return true;
        }
        // Rebuilds the other cells from the anchor's own facing and lit values; this fails if any
        // other cell holds a foreign block or a block entity.
        return placeCompleteStructure(world, canonicalPos, anchorState.method_11654(FACING),
                anchorState.method_11654(LIT), true);
    }

    public static boolean removeStructure(class_1937 world, class_2338 canonicalPos) {
        Optional<StructureSnapshot> before = snapshotRemovalVolume(world, canonicalPos);
        if (before.isEmpty()) {
            return false;
        }
        // Snapshot success proves the anchor cell is loaded; this re-read makes sure it is still
        // an anchor before anything is cleared.
        class_2680 anchorState = world.method_8320(canonicalPos);
        if (!(anchorState.method_26204() instanceof ForgeStationBlock)
                || anchorState.method_11654(PART) != Part.ANCHOR) {
            return false;
        }
        boolean success = mutateStructure(() -> {
            for (Part part : STRUCTURE_PARTS) {
                class_2338 partPos = positionFor(canonicalPos, part);
                class_2680 current = world.method_8320(partPos);
                // Cells that do not hold the matching part, such as foreign blocks or empty cells,
                // are skipped, so only this structure's parts become air.
                if (!isOwnedPart(current, part, partPos, canonicalPos)) {
                    continue;
                }
                // Flags 34 are used for every clear in this class; a refused write stops the loop
                // and the snapshot is written back.
                if (!world.method_8652(partPos, class_2246.field_10124.method_9564(), 34)) {
                    return false;
                }
            }
            return true;
        });
        if (!success) {
            restoreStructure(world, before.get());
        }
        return success;
    }

    public static boolean restoreStructure(class_1937 world, StructureSnapshot snapshot) {
        if (world == null || snapshot == null) {
            return false;
        }
        // Every cell is checked before the first write, so restore either starts with all cells
        // reachable or changes nothing.
        for (CellSnapshot cell : snapshot.cells()) {
            if (!world.method_24794(cell.position()) || !world.method_22340(cell.position())) {
                return false;
            }
        }
        return mutateStructure(() -> {
            boolean restored = true;
            // Walks the cells in reverse, so the anchor, stored first, is restored last.
            for (int index = snapshot.cells().size() - 1; index >= 0; index--) {
                CellSnapshot cell = snapshot.cells().get(index);
                if (!world.method_8320(cell.position()).equals(cell.state())) {
                    // Keeps going after a refused write and returns false at the end if any write
                    // failed.
                    restored &= world.method_8652(cell.position(), cell.state(), 3);
                }
            }
            return restored;
        });
    }

    /** Synchronise l'etat allume de toutes les parties depuis l'ancre. */
    public static void setLit(class_1937 world, class_2338 canonicalPos, boolean lit) {
        if (world == null || canonicalPos == null || !world.method_22340(canonicalPos)) {
            return;
        }
        class_2680 anchorState = world.method_8320(canonicalPos);
        if (!(anchorState.method_26204() instanceof ForgeStationBlock)
                || anchorState.method_11654(PART) != Part.ANCHOR) {
            return;
        }
        // Parts must match the anchor's facing to be updated; parts that are unloaded, out of
        // range or belong elsewhere are skipped, and the anchor itself is included.
        class_2350 facing = anchorState.method_11654(FACING);
        mutateStructure(() -> {
            for (Part part : STRUCTURE_PARTS) {
                class_2338 partPos = positionFor(canonicalPos, part);
                if (!isInBuildLimit(world, partPos) || !world.method_22340(partPos)) {
                    continue;
                }
                class_2680 partState = world.method_8320(partPos);
                if (!matches(partState, part, facing) || partState.method_11654(LIT) == lit) {
                    continue;
                }
                world.method_8652(partPos, partState.method_11657(LIT, lit), 3);
            }
            return true;
        });
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // The structure faces the opposite of the context's direction; returning null below
        // cancels the placement.
        class_2350 facing = context.method_8042().method_10153();
        class_3726 shapeContext = context.method_8036() == null
                ? class_3726.method_16194()
                : class_3726.method_16195(context.method_8036());
        if (!canPlaceCompleteStructure(context.method_8045(), context.method_8037(), facing, shapeContext)) {
            return null;
        }
        return method_9564()
                .method_11657(FACING, facing)
                .method_11657(LIT, false)
                .method_11657(PART, Part.ANCHOR);
    }

    @Override
    public void method_9567(class_1937 world, class_2338 pos, class_2680 state, class_1309 placer,
            class_1799 itemStack) {
        super.method_9567(world, pos, state, placer, itemStack);
        // Only the server builds the rest of the forge, and only from an anchor state.
        if (world.field_9236 || state.method_11654(PART) != Part.ANCHOR) {
            return;
        }
        if (!placeCompleteStructure(world, pos, state.method_11654(FACING), state.method_11654(LIT), true)) {
            // If the other seven cells cannot be placed, the anchor itself is cleared; running
            // this inside the counter keeps the replace hook from clearing siblings that were just
            // restored.
            mutateStructure(() -> world.method_8652(pos, class_2246.field_10124.method_9564(), 34));
        }
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction,
            class_2680 neighborState, class_1936 world, class_2338 pos,
            class_2338 neighborPos) {
        // During the class's own writes the per-part checks are skipped, since cells can be
        // briefly out of step with the anchor.
        if (structureMutationInProgress()) {
            return super.method_9559(state, direction, neighborState, world, pos,
                    neighborPos);
        }
        Part part = state.method_11654(PART);
        if (part != Part.ANCHOR) {
            class_2338 canonicalPos = anchorFor(pos, part);
            // If the anchor's cell is unloaded or out of range the part is kept as it is, rather
            // than being removed on missing data.
            if (isInBuildLimit(world, canonicalPos) && world.method_22340(canonicalPos)) {
                class_2680 anchorState = world.method_8320(canonicalPos);
                if (!matches(anchorState, Part.ANCHOR, state.method_11654(FACING))) {
                    // Une partie ne peut pas rester seule si son ancre disparait.
                    return class_2246.field_10124.method_9564();
                }
                // Copies the anchor's lit value so a part left behind by a partial update catches
                // up on its next neighbour update.
                if (state.method_11654(LIT) != anchorState.method_11654(LIT)) {
                    return state.method_11657(LIT, anchorState.method_11654(LIT));
                }
            }
        }
        return super.method_9559(state, direction, neighborState, world, pos,
                neighborPos);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player,
            class_1268 hand, class_3965 hit) {
        // Only the field_5808 hand acts, so one click is not handled twice.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        Optional<Station> resolved = resolveStation(world, pos);
        if (resolved.isEmpty()) {
            if (!world.field_9236) {
                player.method_7353(RpText.error("Cette partie de forge n'est plus reliée à son ancre."),
                        true);
            }
            // Unresolved cells still consume the click on both sides; the message is only sent
            // from the server.
            return class_1269.method_29236(world.field_9236);
        }

        class_2338 canonicalPos = resolved.get().canonicalPos();
        // A forge that resolves but is incomplete is rebuilt first; the result is not checked, and
        // the anchor state is read again below either way.
        if (!world.field_9236 && !resolved.get().complete()) {
            // Complete une structure incomplete avant son utilisation.
            repairLegacyStructure(world, canonicalPos);
        }
        class_2680 canonicalState = world.method_8320(canonicalPos);
        class_1799 held = player.method_5998(hand);
        // Lighting applies only when unlit and holding a field_8884 item: all parts are set lit, a
        // sound plays at the anchor, and the item takes one point of damage.
        if (!canonicalState.method_11654(LIT) && held.method_31574(class_1802.field_8884)) {
            if (!world.field_9236) {
                setLit(world, canonicalPos, true);
                world.method_8396(null, canonicalPos, class_3417.field_15145,
                        class_3419.field_15245, 1.0F, 0.9F + world.field_9229.method_43057() * 0.2F);
                held.method_7956(1, player, user -> user.method_20236(hand));
            }
            return class_1269.method_29236(world.field_9236);
        }

        // Putting out the fire needs a lit forge and either a creative player with an empty hand
        // or a field_8705 item.
        boolean creativeHandExtinguish = canonicalState.method_11654(LIT)
                && player.method_31549().field_7477 && held.method_7960();
        boolean waterExtinguish = canonicalState.method_11654(LIT) && held.method_31574(class_1802.field_8705);
        if (creativeHandExtinguish || waterExtinguish) {
            if (!world.field_9236 && player instanceof class_3222 serverPlayer) {
                String worldId = world.method_27983().method_29177().toString();
                // A work session stored under this world id and anchor position blocks the
                // extinguish; sessions are keyed by the anchor, not the clicked cell.
                if (ForgeWorkManager.hasSessionAt(serverPlayer.method_5682(), worldId, canonicalPos)) {
                    player.method_7353(RpText.error(
                            "Vous ne pouvez pas éteindre la forge tant qu'un ouvrage y repose."), true);
                    return class_1269.field_5812;
                }
                setLit(world, canonicalPos, false);
                world.method_8396(null, canonicalPos, class_3417.field_15102,
                        class_3419.field_15245, 0.9F, 1.0F);
                // Outside creative mode the held field_8705 item is replaced by a new field_8550
                // stack.
                if (waterExtinguish && !player.method_31549().field_7477) {
                    player.method_6122(hand, new class_1799(class_1802.field_8550));
                }
                player.method_7353(RpText.success("Vous éteignez la forge."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }

        if (!canonicalState.method_11654(LIT)) {
            if (!world.field_9236) {
                player.method_7353(RpText.error("Vous devez allumer la forge pour l'utiliser."), true);
            }
            return class_1269.method_29236(world.field_9236);
        }

        if (!world.field_9236 && player instanceof class_3222 serverPlayer) {
            // The forge screen is opened with the clicked cell's position, which may be any of the
            // eight cells, and an empty string.
            ForgePackets.openForge(serverPlayer, pos, "");
        }
        return class_1269.method_29236(world.field_9236);
    }

    @Override
    public void method_9576(class_1937 world, class_2338 pos, class_2680 state, class_1657 player) {
        // Skipped during the class's own removals, so one break drops one item and runs one
        // cascade.
        if (!world.field_9236 && !structureMutationInProgress()) {
            class_2338 canonicalPos = anchorFor(pos, state.method_11654(PART));
            // The single forge item drops at the anchor position whichever part was broken, unless
            // method_7337 holds for the player.
            if (!player.method_7337()) {
                class_2248.method_9577(world, canonicalPos, new class_1799(this));
            }
            // The broken cell is left to the superclass; only the other seven owned cells are
            // cleared here.
            removeOwnedPartsExcept(world, canonicalPos, pos);
        }
        super.method_9576(world, pos, state, player);
    }

    @Override
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState,
            boolean moved) {
        // Fires only when the block itself changes, not on a lit or facing change; inside a
        // mutation the clears made by removeOwnedPartsExcept do not start further cascades.
        if (!world.field_9236 && state.method_26204() != newState.method_26204()
                && !structureMutationInProgress()) {
            // Quand une partie est remplacee, les autres parties de la structure disparaissent aussi.
            removeOwnedPartsExcept(world, anchorFor(pos, state.method_11654(PART)), pos);
        }
        super.method_9536(state, world, pos, newState, moved);
    }

    /**
     * Clears owned cells other than retainedPos; unloaded or out-of-range cells are skipped, so an
     * unloaded neighbour chunk can keep stray parts that later resolve to nothing.
     */
    private static void removeOwnedPartsExcept(class_1937 world, class_2338 canonicalPos, class_2338 retainedPos) {
        mutateStructure(() -> {
            for (Part part : STRUCTURE_PARTS) {
                class_2338 partPos = positionFor(canonicalPos, part);
                if (partPos.equals(retainedPos) || !isInBuildLimit(world, partPos)
                        || !world.method_22340(partPos)) {
                    continue;
                }
                class_2680 current = world.method_8320(partPos);
                if (isOwnedPart(current, part, partPos, canonicalPos)) {
                    world.method_8652(partPos, class_2246.field_10124.method_9564(), 34);
                }
            }
            return true;
        });
    }

    /**
     * Every cell returns the same outline shape, so each of the eight cells covers its own block
     * space.
     */
    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos,
            class_3726 context) {
        return class_259.method_1077();
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos,
            class_3726 context) {
        return class_259.method_1077();
    }

    /**
     * Unlike the outline and collision shapes, the culling shape is class_259.method_1073.
     */
    @Override
    public class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) {
        return class_259.method_1073();
    }

    /** Les entites ne cheminent jamais a travers la forge. */
    @Override
    public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) {
        return false;
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        // Only the anchor gets field_11458; the seven other cells use field_11455.
        return state.method_11654(PART) == Part.ANCHOR ? class_2464.field_11458 : class_2464.field_11455;
    }

    @Override
    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
        // Runs only on the client, for a lit anchor, so each forge makes effects once per tick.
        if (!world.field_9236 || state.method_11654(PART) != Part.ANCHOR || !state.method_11654(LIT)) {
            return;
        }

        class_2350 facing = state.method_11654(FACING);
        // The hearth point lies 0.63 from the footprint centre towards the facing, e.g. anchor
        // (0,64,0) with x step 0 and z step -1 gives (1.0, 64.27235, 0.37).
        double hearthX = pos.method_10263() + FORGE_VISUAL_CENTER
                + facing.method_10148() * HEARTH_DISTANCE_FROM_CENTER;
        double hearthY = pos.method_10264() + HEARTH_SOUND_HEIGHT;
        double hearthZ = pos.method_10260() + FORGE_VISUAL_CENTER
                + facing.method_10165() * HEARTH_DISTANCE_FROM_CENTER;
        if (random.method_43057() < 0.12F) {
            world.method_8486(hearthX, hearthY, hearthZ, class_3417.field_17605,
                    class_3419.field_15245, 0.65F, 0.9F + random.method_43057() * 0.2F, false);
        }

        if (random.method_43057() >= CHIMNEY_SMOKE_CHANCE) {
            return;
        }

        class_243 chimney = chimneySmokeOrigin(pos, facing);
        // Each lateral jitter is uniform in [-0.035, 0.035); the particle's sideways speed is that
        // jitter times 0.08.
        double lateralX = (random.method_43058() - 0.5D) * 0.07D;
        double lateralZ = (random.method_43058() - 0.5D) * 0.07D;
        // About 22% of spawned puffs use field_17430, the rest field_11251; rising speed is
        // uniform in [0.035, 0.06).
        boolean lingeringWisp = random.method_43057() < 0.22F;
        world.method_8406(lingeringWisp
                        ? class_2398.field_17430
                        : class_2398.field_11251,
                chimney.field_1352 + lateralX, chimney.field_1351, chimney.field_1350 + lateralZ,
                lateralX * 0.08D,
                0.035D + random.method_43058() * 0.025D,
                lateralZ * 0.08D);
    }

    /** Le centre rigide a une rotation de 0/90/180/270° : on pivote donc l'offset déclaré dans le modèle. */
    private static class_243 chimneySmokeOrigin(class_2338 pos, class_2350 facing) {
        // The authored chimney offset is taken relative to the footprint centre; with both
        // constants at 1.0 it is (0, 0), so every facing yields the centre column.
        double authoredX = CHIMNEY_AUTHORED_X - FORGE_VISUAL_CENTER;
        double authoredZ = CHIMNEY_AUTHORED_Z - FORGE_VISUAL_CENTER;
        // field_11035 negates both axes (half turn); field_11034 maps (x, z) to (-z, x) and
        // field_11039 to (z, -x), e.g. authored (0.3, 0.1) becomes (-0.1, 0.3) under field_11034;
        // other facings keep the offset.
        double rotatedX = switch (facing) {
            case field_11034 -> -authoredZ;
            case field_11035 -> -authoredX;
            case field_11039 -> authoredZ;
            default -> authoredX;
        };
        double rotatedZ = switch (facing) {
            case field_11034 -> authoredX;
            case field_11035 -> -authoredZ;
            case field_11039 -> -authoredX;
            default -> authoredZ;
        };
        // The puff starts 1.277509120 + 0.045 = 1.32250912 above the anchor's base, at the rotated
        // point around the footprint centre.
        return new class_243(
                pos.method_10263() + FORGE_VISUAL_CENTER + rotatedX,
                pos.method_10264() + CHIMNEY_TOP_HEIGHT + CHIMNEY_SMOKE_LIFT,
                pos.method_10260() + FORGE_VISUAL_CENTER + rotatedZ);
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Only FACING is rotated; PART stays the same.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // Mirroring is done by turning the state through the rotation the mirror gives for the
        // current facing.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // All three properties must be registered here for the property setters used in the
        // constructor and expectedState to be valid.
        builder.method_11667(FACING, LIT, PART);
    }

    private static class_2680 expectedState(class_2350 facing, boolean lit, Part part) {
        // Built from ModBlocks.FORGE_RENRENIX because the static helpers have no block instance at
        // hand.
        return ModBlocks.FORGE_RENRENIX.method_9564()
                .method_11657(FACING, facing)
                .method_11657(LIT, lit)
                .method_11657(PART, part);
    }

    /**
     * Lit is not compared here; callers that need it check it separately.
     */
    private static boolean matches(class_2680 state, Part part, class_2350 facing) {
        return state.method_26204() instanceof ForgeStationBlock
                && state.method_11654(PART) == part
                && state.method_11654(FACING) == facing;
    }

    private static boolean isOwnedPart(class_2680 state, Part part, class_2338 partPos,
            class_2338 canonicalPos) {
        // Requires the cell to hold exactly the given part, so a forge cell with another part,
        // such as one from a neighbouring structure, is not counted as owned.
        return state.method_26204() instanceof ForgeStationBlock
                && state.method_11654(PART) == part
                && anchorFor(partPos, part).equals(canonicalPos);
    }

    private static class_2350 horizontalFacing(class_2350 facing) {
        // Null or vertical facings fall back to field_11043 so that stored states always have a
        // horizontal facing.
        return facing == null || !facing.method_10166().method_10179() ? class_2350.field_11043 : facing;
    }

    private static boolean isInBuildLimit(class_4538 world, class_2338 position) {
        // Valid heights are bottom inclusive to bottom plus height exclusive, e.g. bottom 0 and
        // height 256 accept y 0 to 255 and reject 256.
        return position.method_10264() >= world.method_31607()
                && position.method_10264() < world.method_31607() + world.method_31605();
    }

    private static boolean structureMutationInProgress() {
        return STRUCTURE_MUTATION_DEPTH.get() > 0;
    }

    private static boolean mutateStructure(Mutation mutation) {
        // Nested calls stack; the counter is decremented in finally so an exception inside the
        // mutation cannot leave the hooks switched off.
        STRUCTURE_MUTATION_DEPTH.set(STRUCTURE_MUTATION_DEPTH.get() + 1);
        try {
            return mutation.run();
        } finally {
            int depth = STRUCTURE_MUTATION_DEPTH.get() - 1;
            if (depth == 0) {
                // At depth zero the entry is removed instead of stored as 0, so the thread holds
                // no value once the outermost mutation ends.
                STRUCTURE_MUTATION_DEPTH.remove();
            } else {
                STRUCTURE_MUTATION_DEPTH.set(depth);
            }
        }
    }
}
