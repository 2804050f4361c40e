/*
 * Invisible block that gives an alchemy station's columns a full-cube collision box while having
 * no outline, no rendering and no light blocking. Each guard stores the station's facing, a part
 * value and a lateral flag, and ownerPosition turns these into the position of the station block
 * it belongs to. Placement validity, neighbour updates and removeIfOwned all go through that
 * derived position. A guard stays only while the block there is an AlchemyStationBlock with the
 * same facing and the expected part; otherwise the next neighbour update turns it into air.
 * Rotation and mirroring keep the stored facing and part in step with the owner.
 */
package fr.renrenix.rp.blocks;

import net.minecraft.class_10;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2415;
import net.minecraft.class_2464;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2742;
import net.minecraft.class_2746;
import net.minecraft.class_2753;
import net.minecraft.class_2754;
import net.minecraft.class_3726;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

/**
 * Invisible physical support part for the alchemy station.
 *
 * <p>These guards only provide collision for the columns of the station and
 * disappear as soon as their owning station block no longer matches.
 */
public final class AlchemyStationGuardBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;
    public static final class_2754<class_2742> PART = class_2741.field_12483;
    /** True: support beside the station, owned by its canonical part. False: support directly in front of its owner. */
    public static final class_2746 LATERAL = class_2746.method_11825("lateral");

    /**
     * Default state faces north, uses the canonical part value and is a front (non-lateral) guard.
     */
    public AlchemyStationGuardBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664()
                .method_11657(FACING, class_2350.field_11043)
                .method_11657(PART, class_2742.field_12557)
                .method_11657(LATERAL, false));
    }

    /**
     * A front guard's owner is one step against FACING. A lateral guard's canonical column is one
     * step clockwise of FACING, and its owner is either that column or one step further against
     * FACING. Example facing north with a lateral guard at (0,0,0): the canonical-part owner is
     * (1,0,0) and the other part's owner is (1,0,1).
     */
    public static class_2338 ownerPosition(class_2338 guardPos, class_2350 facing,
                                           class_2742 part, boolean lateral) {
        if (!lateral) return guardPos.method_10093(facing.method_10153());
        class_2338 canonicalColumn = guardPos.method_10093(facing.method_10170());
        return part == class_2742.field_12557 ? canonicalColumn : canonicalColumn.method_10093(facing.method_10153());
    }

    /**
     * Compares only the block type and the three properties, not any position, so callers that
     * need a specific owner must also compare ownerPosition.
     */
    public static boolean matches(class_2680 state, class_2350 facing, class_2742 part, boolean lateral) {
        return state.method_26204() instanceof AlchemyStationGuardBlock
                && state.method_11654(FACING) == facing
                && state.method_11654(PART) == part
                && state.method_11654(LATERAL) == lateral;
    }

    /**
     * A lateral guard always requires the owner to be the station's canonical part, while a front
     * guard requires the owner's PART to equal its own PART.
     */
    @Override
    public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        boolean lateral = state.method_11654(LATERAL);
        class_2338 ownerPos = ownerPosition(pos, state.method_11654(FACING), state.method_11654(PART), lateral);
        class_2680 owner = world.method_8320(ownerPos);
        return owner.method_26204() instanceof AlchemyStationBlock
                && owner.method_11654(AlchemyStationBlock.FACING) == state.method_11654(FACING)
                && owner.method_11654(AlchemyStationBlock.PART) == (lateral
                        ? class_2742.field_12557 : state.method_11654(PART));
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction,
                                  class_2680 neighborState, class_1936 world,
                                  class_2338 pos, class_2338 neighborPos) {
        // The survival check is repeated on every neighbour update, so a guard whose owner has
        // gone, turned or changed part is replaced by air.
        if (!state.method_26184(world, pos)) return class_2246.field_10124.method_9564();
        return super.method_9559(state, direction, neighborState, world, pos, neighborPos);
    }

    public static void removeIfOwned(class_1937 world, class_2338 guardPos, class_2338 ownerPos,
                                     class_2350 facing, class_2742 part, boolean lateral) {
        // Positions outside the build height or in an unloaded chunk are skipped, so nothing is
        // read or written there.
        if (!world.method_24794(guardPos) || !world.method_22340(guardPos)) return;
        class_2680 guard = world.method_8320(guardPos);
        // Both tests are needed: a guard with matching properties can still belong to a different
        // station, which the owner-position comparison rules out.
        if (matches(guard, facing, part, lateral)
                && ownerPosition(guardPos, facing, part, lateral).equals(ownerPos)) {
            world.method_8652(guardPos, class_2246.field_10124.method_9564(), 34);
        }
    }

    /**
     * Renders nothing and has an empty outline, so it cannot be seen or targeted. Only the
     * full-cube collision shape below gives it a physical presence.
     */
    @Override public class_2464 method_9604(class_2680 state) { return class_2464.field_11455; }
    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); }
    @Override public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1077(); }
    @Override public class_265 method_9571(class_2680 state, class_1922 world, class_2338 pos) { return class_259.method_1073(); }
    /**
     * Zero opacity and full ambient light so the invisible block does not darken its surroundings,
     * and pathfinding through it is refused.
     */
    @Override public int method_9505(class_2680 state, class_1922 world, class_2338 pos) { return 0; }
    @Override public float method_9575(class_2680 state, class_1922 world, class_2338 pos) { return 1.0F; }
    @Override public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) { return false; }

    /**
     * Rotation only turns FACING; PART and LATERAL are kept as they are.
     */
    @Override public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }
    @Override public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // A front guard follows its owner half, which trades PART under a mirror; a lateral guard's side is not swapped.
        class_2680 mirrored = state.method_26186(mirror.method_10345(state.method_11654(FACING)));
        return mirrored.method_11654(LATERAL) ? mirrored : AlchemyStationBlock.tradePartsUnderMirror(mirrored, mirror);
    }
    /**
     * All three properties must be registered here for the default state set in the constructor to
     * be valid.
     */
    @Override protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(FACING, PART, LATERAL);
    }
}
