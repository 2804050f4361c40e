/*
 * Implements a horizontally facing mailbox block whose outline and collision share one shape,
 * chosen by the axis of FACING. A main-hand click on the server opens the mailbox through
 * MailPackets. On the client, and for the other hand, the click only reports field_5812.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.network.MailPackets;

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

public final class MailboxBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;

    /**
     * Pixel units: a base plate 0.2 past each side and 2.25 high, a body from 2.0 to 19.25 that
     * rises above the cell, and a 6.5-pixel-square cap up to 19.9. In this variant the body is
     * 15.3 wide in x and 14.9 deep in z.
     */
    private static final class_265 NORTH_SOUTH_SHAPE = class_259.method_17786(
            class_2248.method_9541(-0.2D, 0.0D, -0.2D, 16.2D, 2.25D, 16.2D),
            class_2248.method_9541(0.35D, 2.0D, 0.55D, 15.65D, 19.25D, 15.45D),
            class_2248.method_9541(4.75D, 19.25D, 4.75D, 11.25D, 19.9D, 11.25D)
    );

    /**
     * Same as NORTH_SOUTH_SHAPE with the body's x and z extents swapped: 14.9 in x and 15.3 in z.
     */
    private static final class_265 EAST_WEST_SHAPE = class_259.method_17786(
            class_2248.method_9541(-0.2D, 0.0D, -0.2D, 16.2D, 2.25D, 16.2D),
            class_2248.method_9541(0.55D, 2.0D, 0.35D, 15.45D, 19.25D, 15.65D),
            class_2248.method_9541(4.75D, 19.25D, 4.75D, 11.25D, 19.9D, 11.25D)
    );

    public MailboxBlock(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        return method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapeFor(state);
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return shapeFor(state);
    }

    /**
     * A FACING on axis field_11048 picks EAST_WEST_SHAPE, and any other axis falls to
     * NORTH_SOUTH_SHAPE, so opposite facings share a shape.
     */
    private static class_265 shapeFor(class_2680 state) {
        return state.method_11654(FACING).method_10166() == class_2350.class_2351.field_11048
                ? EAST_WEST_SHAPE
                : NORTH_SOUTH_SHAPE;
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        // A non-main hand also returns field_5812 but opens nothing, so the two hands of one click
        // open the mailbox at most once.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5812;
        }
        if (player instanceof class_3222 serverPlayer) {
            MailPackets.openMailbox(serverPlayer, pos, "");
        }
        return class_1269.field_5812;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation changes only FACING; the shape follows because shapeFor reads FACING on every
        // call.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING must be declared here for the constructor, placement and shapeFor to read or set
        // it.
        builder.method_11667(new class_2769[]{FACING});
    }
}
