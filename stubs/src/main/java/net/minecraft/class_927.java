// Stand-in for the game (Yarn: client.render.entity.MobEntityRenderer), written from the mod's callers.
package net.minecraft;

public abstract class class_927<T extends class_1308, M extends class_583<T>> extends class_922<T, M> {
    public class_927(class_5617.class_5618 context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /** The mob, then its leash to the entity holding it. */
    @Override
    public void method_3936(T entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) { // render
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
        class_1297 holder = entity.method_5933();
        if (holder != null) method_4073(entity, tickDelta, matrices, vertexConsumers, holder);
    }

    /** The leash from the mob to its holder: 25 pieces each way, lit fully (there is no light engine here). */
    private <E extends class_1297> void method_4073(T entity, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, E holdingEntity) { // renderLeash
        class_243 from = entity.method_19538();
        class_243 to = holdingEntity.method_19538();
        float dx = (float) (to.field_1352 - from.field_1352);
        float dy = (float) (to.field_1351 - from.field_1351);
        float dz = (float) (to.field_1350 - from.field_1350);
        class_4588 vertices = vertexConsumers.getBuffer(class_1921.method_23587());
        org.joml.Matrix4f matrix = matrices.method_23760().method_23761();
        float scale = (float) (1.0D / Math.sqrt(Math.max(1.0E-6F, dx * dx + dz * dz))) * 0.025F / 2.0F;
        float offsetZ = dz * scale;
        float offsetX = dx * scale;
        for (int i = 0; i <= 24; i++) method_23187(vertices, matrix, dx, dy, dz, 15, 15, 15, 15, 0.025F, 0.025F, offsetZ, offsetX, i, false);
        for (int i = 24; i >= 0; i--) method_23187(vertices, matrix, dx, dy, dz, 15, 15, 15, 15, 0.025F, 0.0F, offsetZ, offsetX, i, true);
    }

    /** One piece of the leash: two vertices at its point along the sagging line, brown, every other piece darker. */
    private static void method_23187(class_4588 vertices, org.joml.Matrix4f matrix, float dx, float dy, float dz, int leashedBlockLight, int holdingBlockLight, int leashedSkyLight, int holdingSkyLight, float width, float height, float offsetZ, float offsetX, int pieceIndex, boolean isLeashKnot) { // renderLeashPiece
        float progress = pieceIndex / 24.0F;
        int blockLight = (int) (leashedBlockLight + (holdingBlockLight - leashedBlockLight) * progress);
        int skyLight = (int) (leashedSkyLight + (holdingSkyLight - leashedSkyLight) * progress);
        int light = class_765.method_23687(blockLight, skyLight);
        float shade = pieceIndex % 2 == (isLeashKnot ? 1 : 0) ? 0.7F : 1.0F;
        float red = 0.5F * shade;
        float green = 0.4F * shade;
        float blue = 0.3F * shade;
        float x = dx * progress;
        float y = dy > 0.0F ? dy * progress * progress : dy - dy * (1.0F - progress) * (1.0F - progress);
        float z = dz * progress;
        vertices.method_22918(matrix, x - offsetZ, y + height, z + offsetX).method_22915(red, green, blue, 1.0F).method_22916(light).method_1344();
        vertices.method_22918(matrix, x + offsetZ, y + width - height, z - offsetX).method_22915(red, green, blue, 1.0F).method_22916(light).method_1344();
    }
}
