package fr.renrenix.rp.blocks;

import fr.renrenix.rp.network.JusticeDeskPackets;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1922;
import net.minecraft.class_1937;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2343;
import net.minecraft.class_2464;
import net.minecraft.class_2586;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

/**
 * Justice crystal: a self-service justice desk. Using it opens the desk for the crystal's own
 * position; its block entity only exists so the renderer can draw the floating crystal.
 */
public final class JusticeCrystalBlock extends class_2248 implements class_2343 {
    /** The floating crystal spans roughly 4..12 px across and 3..15 px high. */
    private static final class_265 SHAPE = class_2248.method_9541(4.0D, 3.0D, 4.0D, 12.0D, 15.0D, 12.0D);

    public JusticeCrystalBlock(class_4970.class_2251 settings) {
        super(settings);
    }

    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new JusticeCrystalBlockEntity(pos, state);
    }

    /** The block entity renderer draws the whole crystal, so the block has no model of its own. */
    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11455;
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // The client only reports success; the server opens the desk, once per click.
        if (world.field_9236 || hand != class_1268.field_5808) {
            return class_1269.field_5812;
        }
        if (player instanceof class_3222 serverPlayer) {
            JusticeDeskPackets.openCrystal(serverPlayer, pos);
        }
        return class_1269.field_5812;
    }
}
