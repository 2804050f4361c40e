/*
 * Provides a wall-mounted quest board whose single FACING property chooses one of four precomputed
 * shapes. Placement accepts only a clicked face whose axis passes method_10179. Both placement and
 * neighbour updates require the block behind the board, opposite its facing, to pass method_26206,
 * and the board is removed when that check fails. A server-side main-hand use stands in a
 * fictitious NPC for the board and tries, in order, a quest step interaction, a quest completion,
 * and finally opening the board screen for that position.
 */
package fr.renrenix.rp.blocks;

import fr.renrenix.rp.data.NpcManager;
import fr.renrenix.rp.data.QuestManager;
import fr.renrenix.rp.network.RenrenixPackets;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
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
import net.minecraft.class_3222;
import net.minecraft.class_3726;
import net.minecraft.class_3965;
import net.minecraft.class_4538;
import net.minecraft.class_4970;

public final class QuestBoardBlock extends class_2383 {
    /**
     * FACING is the only property of this block. Its value is the side the board faces, so the
     * support lies in the opposite direction, and it also picks the shape.
     */
    public static final class_2753 FACING = class_2741.field_12481;
    /**
     * Each shape joins a main panel with a bottom strip and a top strip, in sixteenths of a block.
     * Along the board the boxes run from -6.5 to 22.5, so the outline extends past the cell on
     * both sides. SOUTH, WEST and EAST reuse the same boxes mirrored or turned; for example,
     * NORTH's bottom-strip depth of 11.5–16 becomes 0–4.5 for SOUTH.
     */
    private static final class_265 NORTH = class_259.method_17786(class_2248.method_9541(-6, 1, 12, 22, 19.667, 15.5), new class_265[]{class_2248.method_9541(-6.5, 0, 11.5, 22.5, 1.25, 16), class_2248.method_9541(-6.25, 19.4, 11.75, 22.25, 20.25, 15.75)});
    private static final class_265 SOUTH = class_259.method_17786(class_2248.method_9541(-6, 1, 0.5, 22, 19.667, 4), new class_265[]{class_2248.method_9541(-6.5, 0, 0, 22.5, 1.25, 4.5), class_2248.method_9541(-6.25, 19.4, 0.25, 22.25, 20.25, 4.25)});
    private static final class_265 WEST = class_259.method_17786(class_2248.method_9541(12, 1, -6, 15.5, 19.667, 22), new class_265[]{class_2248.method_9541(11.5, 0, -6.5, 16, 1.25, 22.5), class_2248.method_9541(11.75, 19.4, -6.25, 15.75, 20.25, 22.25)});
    private static final class_265 EAST = class_259.method_17786(class_2248.method_9541(0.5, 1, -6, 4, 19.667, 22), new class_265[]{class_2248.method_9541(0, 0, -6.5, 4.5, 1.25, 22.5), class_2248.method_9541(0.25, 19.4, -6.25, 4.25, 20.25, 22.25)});

    public QuestBoardBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state faces field_11043, which is also the case that selects the NORTH
        // shape.
        this.method_9590(this.method_9595().method_11664().method_11657(FACING, class_2350.field_11043));
    }

    public class_2680 method_9605(class_1750 context) {
        // Ne se pose que contre une face latérale.
        class_2350 facing = context.method_8038();
        // A clicked face whose axis fails method_10179, meaning a top or bottom face, returns
        // null, and null cancels the placement.
        if (!facing.method_10166().method_10179()) return null;
        class_2680 state = this.method_9564().method_11657(FACING, facing);
        // The candidate state must also pass method_9558 through method_26184 at the target
        // position, so a board cannot be placed where it has no support.
        return state.method_26184(context.method_8045(), context.method_8037()) ? state : null;
    }

    public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        class_2350 facing = state.method_11654(FACING);
        // The support is the neighbour opposite the facing. A board facing north rests on the
        // block to its south, and that block must pass method_26206 for the north side.
        class_2338 supportPos = pos.method_10093(facing.method_10153());
        return world.method_8320(supportPos).method_26206(world, supportPos, facing);
    }

    @Override
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) {
        // Only an update coming from the support side can detach the board. If method_26184 then
        // fails, the board becomes the default state of class_2246.field_10124, and all other
        // updates go to the parent class.
        if (direction == state.method_11654(FACING).method_10153() && !state.method_26184(world, pos)) {
            return class_2246.field_10124.method_9564();
        }
        return super.method_9559(state, direction, neighborState, world, pos, neighborPos);
    }

    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        class_265 shape;
        switch (state.method_11654(FACING)) {
            case field_11043:
            // field_11043 shares the default branch, so an unlisted value still gets the north
            // shape and the method never returns null.
            default:
                shape = NORTH;
                break;
            case field_11035:
                shape = SOUTH;
                break;
            case field_11034:
                shape = EAST;
                break;
            case field_11039:
                shape = WEST;
        }

        return shape;
    }

    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        // Collision reuses the outline, so entities collide with the whole board, including the
        // parts that overhang neighbouring cells.
        return this.method_9530(state, world, pos, context);
    }

    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // On the client the use reports success without doing anything; all quest handling runs on
        // the server.
        if (world.field_9236) return class_1269.field_5812;
        // Only the main hand runs the quest flow, and only for a class_3222 player. Off-hand calls
        // still return field_5812 without acting.
        if (hand == class_1268.field_5808 && player instanceof class_3222 serverPlayer) {
            NpcManager.Npc board = virtualQuestBoard();
            // Order matters here. A quest step aimed at the board wins first, then turning in a
            // quest, and the board screen opens only when neither of those consumed the click.
            if (QuestManager.handleNpcStepInteraction(serverPlayer, board)) return class_1269.field_5812;
            if (RenrenixPackets.tryCompleteQuestByNpc(serverPlayer)) return class_1269.field_5812;
            RenrenixPackets.openQuestBoard(serverPlayer, pos);
        }
        return class_1269.field_5812;
    }

    /** Interlocuteur fictif représentant le tableau auprès du système de quêtes. */
    public static NpcManager.Npc virtualQuestBoard() {
        // A new object is built on each call with only name, role and job set; every other field
        // keeps the defaults of NpcManager.Npc.
        NpcManager.Npc npc = new NpcManager.Npc();
        npc.name = "Tableau des Quêtes";
        npc.role = "quetes";
        npc.job = "donneur_quetes";
        return npc;
    }

    public class_2680 method_9598(class_2680 state, class_2470 rotation) {
        // Rotation and mirroring only remap FACING, and the shape follows because method_9530
        // reads FACING.
        return state.method_11657(FACING, rotation.method_10503(state.method_11654(FACING)));
    }

    public class_2680 method_9569(class_2680 state, class_2415 mirror) {
        return state.method_26186(mirror.method_10345(state.method_11654(FACING)));
    }

    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // Registering FACING here is what allows the constructor and the other methods to set it
        // through method_11657.
        builder.method_11667(FACING);
    }
}
