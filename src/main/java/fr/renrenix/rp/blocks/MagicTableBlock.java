/*
 * Implements a horizontally facing table block whose shapes spill past its own cell: collision
 * uses a three-layer stand, while the outline also covers the pieces standing on top. On the
 * client it now and then emits a particle above its centre. On the server, any click opens the
 * magic table screen for the player through RenrenixPackets.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.network.RenrenixPackets;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2398;
import net.minecraft.class_2415;
import net.minecraft.class_2470;
import net.minecraft.class_259;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5819;

public class MagicTableBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Pixel units: the base and top slabs reach 4 pixels past every side (-4 to 20). The column
     * between them spans -1.35 to 17.35 and rises from 3 to 11.7, and the top slab starts at 11,
     * overlapping the column by 0.7.
     */
    private static final class_265 STRUCTURE_SHAPE = class_259.method_17786(
            class_2248.method_9541(-4.0D, 0.0D, -4.0D, 20.0D, 3.0D, 20.0D),
            class_2248.method_9541(-1.35D, 3.0D, -1.35D, 17.35D, 11.7D, 17.35D),
            class_2248.method_9541(-4.0D, 11.0D, -4.0D, 20.0D, 13.7D, 20.0D)
    );
    /**
     * Adds a 13 by 7 piece from 13.5 to 17.5 high, which sinks 0.2 into the 13.7 top of
     * STRUCTURE_SHAPE, plus four 0.8-pixel posts near the corners from 14.3 to 16.1.
     */
    private static final class_265 OUTLINE_SHAPE = class_259.method_17786(
            STRUCTURE_SHAPE,
            class_2248.method_9541(1.5D, 13.5D, 4.5D, 14.5D, 17.5D, 11.5D),
            class_2248.method_9541(1.3D, 14.3D, 1.3D, 2.1D, 16.1D, 2.1D),
            class_2248.method_9541(13.9D, 14.3D, 1.3D, 14.7D, 16.1D, 2.1D),
            class_2248.method_9541(1.3D, 14.3D, 13.9D, 2.1D, 16.1D, 14.7D),
            class_2248.method_9541(13.9D, 14.3D, 13.9D, 14.7D, 16.1D, 14.7D)
    );

    public MagicTableBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Only the outline includes the top pieces; method_9549 below returns STRUCTURE_SHAPE
        // alone, so those pieces have no collision.
        return OUTLINE_SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return STRUCTURE_SHAPE;
    }

    @Override
    public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
        // method_43048(16) is 0 for one value in sixteen, so on average one call in 16 emits a
        // particle.
        if (random.method_43048(16) != 0) {
            return;
        }
        // The particle spawns at the block's horizontal centre, 1.1 above its base, and rises at
        // 0.008. Its sideways speed is (r - 0.5) * 0.01, which lies between -0.005 and 0.005 for r
        // in [0, 1).
        world.method_8406(class_2398.field_11249, pos.method_10263() + 0.5D, pos.method_10264() + 1.1D, pos.method_10260() + 0.5D, (random.method_43058() - 0.5D) * 0.01D, 0.008D, (random.method_43058() - 0.5D) * 0.01D);
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // There is no hand check here: every hand returns field_5812. The server branch opens the
        // table only for class_3222 players but reports field_5812 regardless.
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        if (player instanceof class_3222 serverPlayer) {
            RenrenixPackets.openMagicTable(serverPlayer, pos);
        }
        return class_1269.field_5812;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{FACING});
    }
}
