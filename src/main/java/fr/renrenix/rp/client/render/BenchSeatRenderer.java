/*
 * Draws nothing for BenchSeatEntity: the render override has an empty body, and the texture lookup
 * returns one fixed identifier for every entity.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.entity.BenchSeatEntity;

import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

public class BenchSeatRenderer extends class_897<BenchSeatEntity> {
    private static final class_2960 EMPTY_TEXTURE = new class_2960("renrenix_rp", "textures/item/piece_or_astrakanien.png");

    public BenchSeatRenderer(class_5617.class_5618 context) {
        super(context);
    }

    @Override public void method_3936(BenchSeatEntity entity, float yaw, float tickDelta, class_4587 matrices, class_4597 layers, int light) {}
    @Override public class_2960 method_3931(BenchSeatEntity entity) { return EMPTY_TEXTURE; }
}
