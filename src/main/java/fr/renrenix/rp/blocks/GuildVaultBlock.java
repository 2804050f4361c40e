/*
 * Implements a horizontally facing guild vault block: placement, rotation and mirroring only touch
 * FACING, and one fixed box serves as both outline and collision. On the server, a main-hand click
 * is routed to EconomyManager. A plain click first gives a running robbery the chance to be
 * acknowledged, a sneaking click tries to start one, and any other plain click opens the guild
 * bank menu through RenrenixPackets.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.data.EconomyManager;
import fr.renrenix.rp.network.RenrenixPackets;
import fr.renrenix.rp.utils.RpText;

import net.minecraft.class_10;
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
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2753;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4970;

public final class GuildVaultBlock extends class_2383 {
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Pixel units: 0.5 to 15.5 on both horizontal axes and 0 to 15.1 high, the same box for every
     * FACING.
     */
    private static final class_265 SHAPE = class_2248.method_9541(0.5D, 0.0D, 0.5D, 15.5D, 15.1D, 15.5D);

    public GuildVaultBlock(class_4970.class_2251 settings) {
        super(settings);
        // Gives the default state a FACING of field_11043, so a complete state exists before
        // placement sets one.
        method_9590(this.method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        // FACING becomes the reverse of the context's method_8042 direction.
        return this.method_9564().method_11657(FACING, context.method_8042().method_10153());
    }

    @Override
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return SHAPE;
    }

    @Override
    public boolean method_9516(class_2680 state, class_1922 world, class_2338 pos, class_10 type) {
        return false;
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // Only the field_5808 hand gets past this point, so a click reaches the economy logic at
        // most once per hand pair.
        if (hand != class_1268.field_5808) {
            return class_1269.field_5811;
        }
        // The client returns field_5812 without acting; all state changes happen in the server
        // branch below.
        if (world.field_9236) {
            return class_1269.field_5812;
        }
        if (world instanceof class_3218 serverWorld && player instanceof class_3222 serverPlayer) {
            // Sneaking short-circuits this check, so the acknowledgement is only tried on plain
            // clicks; a true result consumes the click before the menu could open.
            if (!player.method_5715() && EconomyManager.acknowledgeGuildBankRobbery(serverPlayer, serverWorld, pos)) {
                return class_1269.field_5812;
            }
            if (player.method_5715()) {
                // When showChat is true, the message is sent as an error line and a sound plays at
                // volume 0.65 and pitch 0.8; the click is consumed whether or not chat is shown.
                EconomyManager.RobberyStartResult result = EconomyManager.beginGuildBankRobbery(serverPlayer, serverWorld, pos);
                if (result.showChat()) {
                    serverPlayer.method_7353(RpText.error(result.message()), false);
                    serverPlayer.method_17356(class_3417.field_14731, class_3419.field_15248, 0.65f, 0.8f);
                }
                return class_1269.field_5812;
            }
            RenrenixPackets.openGuildBankMenu(serverPlayer, serverWorld, pos, "Coffre-fort de la Guilde");
            return class_1269.field_5812;
        }
        // Reached only when the world or the player is not of the server type.
        return class_1269.field_5811;
    }

    @Override
    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    @Override
    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        // The mirror is turned into the rotation that maps the current facing, then applied
        // through method_26186, so FACING stays the only property changed.
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // FACING must be declared here because the constructor, placement, rotate and mirror all
        // set it on states built from this builder.
        builder.method_11667(new class_2769[]{FACING});
    }
}
