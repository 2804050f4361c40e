/*
 * Draws a role-based NPC in one of four looks, chosen again on every frame: a quest-board block, a
 * guild-vault block, a floating crystal with orbiting shards, or the humanoid model, whose classic
 * or slim variant is picked through RenrenixNpcSkinCache. Name labels must pass a chain of checks:
 * the entity's own flags, distance to the camera entity, and a facing test. The last check is a
 * ray cast from the camera to the NPC. Its result is cached per entity UUID and reused while the
 * camera and the target have barely moved. Corpse-pose NPCs are tipped over and their label is
 * lowered. They are labelled only when the camera's view ray meets an enlarged box around them.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.blocks.GuildVaultBlock;
import fr.renrenix.rp.blocks.ModBlocks;
import fr.renrenix.rp.blocks.QuestBoardBlock;
import fr.renrenix.rp.entity.RenrenixNpcEntity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_1937;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_7833;
import net.minecraft.class_922;
import net.minecraft.class_970;
import net.minecraft.class_989;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class RenrenixNpcRenderer extends class_922<RenrenixNpcEntity, RenrenixNpcModel> {
    /**
     * This limit is compared against camera.method_5858(entity) as a squared value. Its root, 8,
     * matches the reach of the corpse view ray in hasCorpseLabel.
     */
    private static final double LABEL_MAX_DISTANCE_SQUARED = 64.0D;
    /**
     * This is the minimum normalized dot between the look vector and the camera-to-target vector.
     * Since acos(0.965) is about 15.2 degrees, the NPC must sit within roughly 15 degrees of the
     * view centre.
     */
    private static final double LABEL_LOOK_DOT = 0.965D;
    private static final class_2960 GUILD_CRYSTAL_TEXTURE = new class_2960("renrenix_rp", "textures/block/table_magique_crystal.png");
    /**
     * Each core colour is an RGB triple in 0..1, scaled to 0..255 in crystalVertex. For example,
     * the 0.16 blue of JUSTICE_CORE gives round(40.8) = 41.
     */
    private static final float[] JUSTICE_CORE = {1.00F, 0.10F, 0.16F};
    private static final float[] MINI_GUILD_CORE = {1.00F, 0.46F, 0.08F};
    private static final float[] PROPERTY_CORE = {1.00F, 0.86F, 0.18F};
    private static final float[] PERSONNEL_CORE = {0.26F, 0.92F, 0.56F};
    private static final float[] DEFAULT_CORE = {0.30F, 0.68F, 1.00F};
    /**
     * Metal colours tint the orbiting shards and are picked by the same role rules as the core
     * colours.
     */
    private static final float[] JUSTICE_METAL = {1.00F, 0.58F, 0.28F};
    private static final float[] MINI_GUILD_METAL = {1.00F, 0.74F, 0.30F};
    private static final float[] PROPERTY_METAL = {1.00F, 0.96F, 0.58F};
    private static final float[] PERSONNEL_METAL = {0.72F, 0.92F, 0.68F};
    private static final float[] DEFAULT_METAL = {0.68F, 0.82F, 1.00F};

    /**
     * This holds the model handed to the superclass, so field_4737 can be switched back after a
     * slim NPC has swapped it out.
     */
    private final RenrenixNpcModel classicModel;
    private final RenrenixNpcModel slimModel;
    /**
     * Caches the last occlusion ray-cast result per NPC UUID. It belongs to this renderer instance
     * and is shared by every NPC it draws.
     */
    private final Map<UUID, OcclusionSample> labelOcclusion = new HashMap<>();
    /**
     * This is a weak reference, so the cache does not hold on to a discarded world. It is compared
     * by identity to detect a world change.
     */
    private WeakReference<class_1937> labelOcclusionWorld = new WeakReference<>(null);

    /**
     * Holds a snapshot of one ray cast: the world tick, both end points and whether the path was
     * clear. The two helpers give the squared distance moved by the camera or the target since
     * then, which canReuseOcclusion uses to decide on reuse.
     */
    private record OcclusionSample(
        long tick,
        double cameraX,
        double cameraY,
        double cameraZ,
        double targetX,
        double targetY,
        double targetZ,
        boolean clear
    ) {
        private double cameraDistanceSquared(double x, double y, double z) {
            double dx = cameraX - x;
            double dy = cameraY - y;
            double dz = cameraZ - z;
            return dx * dx + dy * dy + dz * dz;
        }

        private double targetDistanceSquared(double x, double y, double z) {
            double dx = targetX - x;
            double dy = targetY - y;
            double dz = targetZ - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

    /**
     * Builds the default model from one layer with slim set to false, and a second slim model from
     * another layer that is kept for swapping. It then adds two feature renderers; the second one
     * gets two more models built from separate layers.
     */
    public RenrenixNpcRenderer(class_5617.class_5618 context) {
        super(context, new RenrenixNpcModel(context.method_32167(class_5602.field_27577), false), 0.5F);
        this.classicModel = this.field_4737;
        this.slimModel = new RenrenixNpcModel(context.method_32167(class_5602.field_27581), true);
        this.method_4046(new class_989(this, context.method_43338()));
        this.method_4046(new class_970(this,
            new class_572(context.method_32167(class_5602.field_27579)),
            new class_572(context.method_32167(class_5602.field_27580)),
            context.method_48481()
        ));
    }

    @Override
    public class_2960 method_3931(RenrenixNpcEntity entity) {
        return RenrenixNpcSkinCache.textureFor(entity);
    }

    @Override
    public void method_4054(RenrenixNpcEntity entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // field_4673 is written before every branch on each frame. This keeps a quest-board NPC's
        // 0 from carrying over to the next NPC drawn.
        this.field_4673 = entity.usesQuestBoardForm() ? 0.0F : 0.5F;
        // The checks run in a fixed order: quest board, then vault, then crystal. An entity
        // reporting more than one form gets the first match.
        if (entity.usesQuestBoardForm()) {
            renderRoleBlock(entity, yaw, matrices, vertexConsumers, light, ModBlocks.TABLEAU_QUETES.method_9564()
                .method_11657(QuestBoardBlock.FACING, class_2350.field_11043), 1.15F, 0.12D);
            renderRoleLabel(entity, matrices, vertexConsumers, light);
        } else if (entity.usesGuildVaultForm()) {
            renderRoleBlock(entity, yaw, matrices, vertexConsumers, light, ModBlocks.COFFRE_FORT_GUILDE.method_9564()
                .method_11657(GuildVaultBlock.FACING, class_2350.field_11043), 1.05F, 0.0D);
            renderRoleLabel(entity, matrices, vertexConsumers, light);
        } else if (entity.usesGuildCrystalForm()) {
            // The crystal label uses the same fixed light value as the crystal itself instead of
            // the incoming light, so both look equally bright.
            renderGuildCrystal(entity, tickDelta, matrices, vertexConsumers);
            if (this.method_4055(entity)) {
                this.method_3926(entity, entity.method_5476(), matrices, vertexConsumers, 15728880);
            }
        } else {
            // The model is reassigned on every frame because one renderer draws NPCs with
            // different arm variants.
            this.field_4737 = RenrenixNpcSkinCache.usesSlimModel(entity) ? this.slimModel : this.classicModel;
            // try-with-resources closes the animation scope even if the superclass render throws.
            try (NpcFiniteAnimation.Scope ignored = NpcFiniteAnimation.enterModel(this.field_4737)) {
                super.method_4054(entity, yaw, tickDelta, matrices, vertexConsumers, light);
            }
        }
    }

    /**
     * Places a block state at the NPC. It lifts by yOffset, turns by 180 - yaw, scales, then
     * shifts by -0.5 in scaled units so the unit block stays centred on the entity. At scale 1.15
     * the block spans -0.575 to 0.575 on both horizontal axes.
     */
    private void renderRoleBlock(
        RenrenixNpcEntity entity,
        float yaw,
        class_4587 matrices,
        class_4597 providers,
        int light,
        class_2680 state,
        float scale,
        double yOffset
    ) {
        matrices.method_22903();
        matrices.method_22904(0.0D, yOffset, 0.0D);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - yaw));
        matrices.method_22905(scale, scale, scale);
        matrices.method_22904(-0.5D, 0.0D, -0.5D);
        class_310.method_1551().method_1541().method_3353(state, matrices, providers, light, class_4608.field_21444);
        // This closes the pose opened at the start of the method, so the transforms do not affect
        // later drawing.
        matrices.method_22909();
    }

    private void renderRoleLabel(RenrenixNpcEntity entity, class_4587 matrices, class_4597 providers, int light) {
        if (this.method_4055(entity)) {
            this.method_3926(entity, entity.method_5476(), matrices, providers, light);
        }
    }

    private static void renderGuildCrystal(RenrenixNpcEntity entity, float tickDelta, class_4587 matrices, class_4597 providers) {
        // Role and job are matched as exact strings. Any other value falls through to the default
        // colours.
        boolean personnel = "personnelguilde".equals(entity.getNpcRole());
        boolean justice = "justice".equals(entity.getNpcRole());
        boolean property = "propriete".equals(entity.getNpcRole());
        // The mini-guild look applies only to a "propriete" role whose job is
        // "gestionnaire_miniguilde".
        boolean miniGuild = property && "gestionnaire_miniguilde".equals(entity.getNpcJob());
        // Priority runs justice, mini-guild, property, personnel, then default. For example, a
        // property NPC with the mini-guild job gets orange rather than yellow.
        float[] core = justice ? JUSTICE_CORE : miniGuild ? MINI_GUILD_CORE : property ? PROPERTY_CORE : personnel ? PERSONNEL_CORE : DEFAULT_CORE;
        float[] metal = justice ? JUSTICE_METAL : miniGuild ? MINI_GUILD_METAL : property ? PROPERTY_METAL : personnel ? PERSONNEL_METAL : DEFAULT_METAL;
        int fullLight = 15728880;
        class_4588 vertices = providers.getBuffer(class_1921.method_42600(GUILD_CRYSTAL_TEXTURE));

        matrices.method_22903();
        // The crystal bobs around a height of 0.82 with an amplitude of 0.075. Its period is
        // 2π/0.085, about 73.9 ticks, and tickDelta smooths it between ticks.
        matrices.method_22904(0.0D, 0.82D + Math.sin((entity.field_6012 + tickDelta) * 0.085D) * 0.075D, 0.0D);
        // Spins 2.15 degrees per tick around the vertical axis.
        matrices.method_22907(class_7833.field_40716.rotationDegrees((entity.field_6012 + tickDelta) * 2.15F));
        drawOctahedron(matrices.method_23760(), vertices, fullLight, 0.0F, 0.0F, 0.0F, 0.36F, 0.68F, core);
        class_243 cameraPos = class_310.method_1551().field_1773.method_19418().method_19326();
        // The shard count comes from InGameRenderLodPolicy, fed with entity.method_5707 of the
        // camera position.
        int shardCount = InGameRenderLodPolicy.orbitShardCount(entity.method_5707(cameraPos));
        for (int index = 0; index < shardCount; index++) {
            matrices.method_22903();
            // Shards are spaced 120 degrees apart and revolve 1.25 degrees per tick. They sit 0.48
            // out, each one 0.035 higher than the one before it.
            matrices.method_22907(class_7833.field_40716.rotationDegrees((float) (index * 120) + (entity.field_6012 + tickDelta) * 1.25F));
            matrices.method_22904(0.48D, 0.03D + (double) index * 0.035D, 0.0D);
            drawOctahedron(matrices.method_23760(), vertices, fullLight, 0.0F, 0.0F, 0.0F, 0.105F, 0.22F, metal);
            matrices.method_22909();
        }
        matrices.method_22909();
    }

    /**
     * Builds a double pyramid from four sides. Each side adds an upper and a lower triangle,
     * making eight faces around the given centre.
     */
    private static void drawOctahedron(
        class_4587.class_4665 entry,
        class_4588 vertices,
        int light,
        float centerX,
        float centerY,
        float centerZ,
        float radius,
        float halfHeight,
        float[] color
    ) {
        float top = centerY + halfHeight;
        float bottom = centerY - halfHeight;
        octahedronSide(entry, vertices, light, color, centerX, centerY, centerZ, top, bottom, centerX + radius, centerZ, centerX, centerZ + radius);
        octahedronSide(entry, vertices, light, color, centerX, centerY, centerZ, top, bottom, centerX, centerZ + radius, centerX - radius, centerZ);
        octahedronSide(entry, vertices, light, color, centerX, centerY, centerZ, top, bottom, centerX - radius, centerZ, centerX, centerZ - radius);
        octahedronSide(entry, vertices, light, color, centerX, centerY, centerZ, top, bottom, centerX, centerZ - radius, centerX + radius, centerZ);
    }

    /**
     * The lower triangle lists next before current, which reverses its winding against the upper
     * one. This keeps the cross-product normals of both halves on the same side of the solid.
     */
    private static void octahedronSide(
        class_4587.class_4665 entry,
        class_4588 vertices,
        int light,
        float[] color,
        float centerX,
        float centerY,
        float centerZ,
        float top,
        float bottom,
        float currentX,
        float currentZ,
        float nextX,
        float nextZ
    ) {
        // Upper faces use the full colour and lower faces are darkened to 72 percent. For example,
        // the green of PROPERTY_CORE goes from 0.86 to 0.6192, which writes as 158.
        triangle(entry, vertices, light, color[0], color[1], color[2],
            centerX, top, centerZ, currentX, centerY, currentZ, nextX, centerY, nextZ);
        triangle(entry, vertices, light, color[0] * 0.72F, color[1] * 0.72F, color[2] * 0.72F,
            centerX, bottom, centerZ, nextX, centerY, nextZ, currentX, centerY, currentZ);
    }

    private static void triangle(
        class_4587.class_4665 entry,
        class_4588 vertices,
        int light,
        float red,
        float green,
        float blue,
        float ax,
        float ay,
        float az,
        float bx,
        float by,
        float bz,
        float cx,
        float cy,
        float cz
    ) {
        // The face normal is the cross product of the edges (b-a) and (c-a), so it depends on the
        // corner order.
        float ux = bx - ax;
        float uy = by - ay;
        float uz = bz - az;
        float vx = cx - ax;
        float vy = cy - ay;
        float vz = cz - az;
        float nx = uy * vz - uz * vy;
        float ny = uz * vx - ux * vz;
        float nz = ux * vy - uy * vx;
        float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Degenerate triangles, whose normal length is near zero, skip normalising so nothing is
        // divided by zero. Their normal stays unnormalized.
        if (length > 0.0001F) {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        // The buffer takes quads, so the last corner is emitted twice to draw a triangle.
        crystalVertex(entry, vertices, ax, ay, az, 0.5F, 0.0F, light, nx, ny, nz, red, green, blue);
        crystalVertex(entry, vertices, bx, by, bz, 0.0F, 1.0F, light, nx, ny, nz, red, green, blue);
        crystalVertex(entry, vertices, cx, cy, cz, 1.0F, 1.0F, light, nx, ny, nz, red, green, blue);
        crystalVertex(entry, vertices, cx, cy, cz, 1.0F, 1.0F, light, nx, ny, nz, red, green, blue);
    }

    /**
     * Writes one vertex transformed by the entry's position and normal matrices, so it lands in
     * the current pose. The alpha is fixed at 230, and the colours are rounded from 0..1 to
     * 0..255.
     */
    private static void crystalVertex(
        class_4587.class_4665 entry,
        class_4588 vertices,
        float x,
        float y,
        float z,
        float u,
        float v,
        int light,
        float nx,
        float ny,
        float nz,
        float red,
        float green,
        float blue
    ) {
        Matrix4f position = entry.method_23761();
        Matrix3f normal = entry.method_23762();
        vertices.method_22918(position, x, y, z)
            .method_1336(Math.round(red * 255.0F), Math.round(green * 255.0F), Math.round(blue * 255.0F), 230)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_22916(light)
            .method_23763(normal, nx, ny, nz)
            .method_1344();
    }

    /**
     * For a "cadavre" pose, this lifts the body by 0.08, turns it to face 180 - bodyYaw, tips it
     * 90 degrees on a second axis, and returns. The superclass setup transforms are therefore
     * skipped.
     */
    @Override
    protected void method_4058(RenrenixNpcEntity entity, class_4587 matrices, float animationProgress, float bodyYaw, float tickDelta) {
        if ("cadavre".equals(entity.getNpcPose())) {
            matrices.method_22904(0.0D, 0.08D, 0.0D);
            matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - bodyYaw));
            matrices.method_22907(class_7833.field_40714.rotationDegrees(90.0F));
            return;
        }
        super.method_4058(entity, matrices, animationProgress, bodyYaw, tickDelta);
    }

    @Override
    protected void method_3926(RenrenixNpcEntity entity, class_2561 text, class_4587 matrices, class_4597 vertexConsumers, int light) {
        // The corpse label is lowered by 0.35 inside its own pose, so the offset does not carry
        // over into later drawing.
        if ("cadavre".equals(entity.getNpcPose())) {
            matrices.method_22903();
            matrices.method_22904(0.0D, -0.35D, 0.0D);
            super.method_3926(entity, text, matrices, vertexConsumers, light);
            matrices.method_22909();
            return;
        }
        super.method_3926(entity, text, matrices, vertexConsumers, light);
    }

    @Override
    protected boolean method_4055(RenrenixNpcEntity entity) {
        if (!entity.method_5807()) {
            return false;
        }
        if (!super.method_4055(entity)) {
            return false;
        }
        class_310 client = class_310.method_1551();
        class_1297 camera = client.field_1719;
        // With no camera entity there is nothing to measure against, so no label is shown.
        if (camera == null || camera.method_5858(entity) > LABEL_MAX_DISTANCE_SQUARED) {
            return false;
        }
        class_243 cameraPos = camera.method_5836(1.0F);
        String npcPose = entity.getNpcPose();
        if ("cadavre".equals(npcPose)) {
            return hasCorpseLabel(entity, camera, cameraPos);
        }
        class_238 entityBox = entity.method_5829();
        // The target is the bounding-box centre raised by 0.35. For example, a box with y from 64
        // to 65.8 gives 64.9 + 0.35 = 65.25.
        double targetX = class_3532.method_16436(0.5D, entityBox.field_1323, entityBox.field_1320);
        double targetY = class_3532.method_16436(0.5D, entityBox.field_1322, entityBox.field_1325) + 0.35D;
        double targetZ = class_3532.method_16436(0.5D, entityBox.field_1321, entityBox.field_1324);
        double toNpcX = targetX - cameraPos.field_1352;
        double toNpcY = targetY - cameraPos.field_1351;
        double toNpcZ = targetZ - cameraPos.field_1350;
        double toNpcLengthSquared = toNpcX * toNpcX + toNpcY * toNpcY + toNpcZ * toNpcZ;
        // A camera sitting on the target point gets no label. This also avoids normalizing a zero
        // vector in the facing test.
        if (toNpcLengthSquared <= 0.0001D) {
            return false;
        }
        class_243 look = camera.method_5828(1.0F);
        // normalizedDot scales both vectors, so a look vector that is not unit length still
        // compares correctly against LABEL_LOOK_DOT.
        if (InGameRenderLodPolicy.normalizedDot(
            look.field_1352, look.field_1351, look.field_1350,
            toNpcX, toNpcY, toNpcZ
        ) < LABEL_LOOK_DOT) {
            return false;
        }
        return hasClearLabelPath(entity, camera, cameraPos, targetX, targetY, targetZ);
    }

    /**
     * Casts the view ray up to 8 blocks against the NPC box, enlarged by 0.75 horizontally and
     * 0.35 vertically. The first point where it meets the box becomes the occlusion target.
     */
    private boolean hasCorpseLabel(RenrenixNpcEntity entity, class_1297 camera, class_243 cameraPos) {
        class_243 rawLook = camera.method_5828(1.0F);
        double lookLength = Math.sqrt(rawLook.field_1352 * rawLook.field_1352
            + rawLook.field_1351 * rawLook.field_1351
            + rawLook.field_1350 * rawLook.field_1350);
        // A near-zero look vector makes the end point equal the camera position. That zero-length
        // segment is then tested against the box.
        double lookX = lookLength < 0.0001D ? 0.0D : rawLook.field_1352 / lookLength;
        double lookY = lookLength < 0.0001D ? 0.0D : rawLook.field_1351 / lookLength;
        double lookZ = lookLength < 0.0001D ? 0.0D : rawLook.field_1350 / lookLength;
        class_243 end = new class_243(
            cameraPos.field_1352 + lookX * 8.0D,
            cameraPos.field_1351 + lookY * 8.0D,
            cameraPos.field_1350 + lookZ * 8.0D
        );
        class_238 corpseBox = entity.method_5829().method_1009(0.75D, 0.35D, 0.75D);
        Optional<class_243> corpseHit = corpseBox.method_992(cameraPos, end);
        if (corpseHit.isEmpty()) {
            return false;
        }
        class_243 target = corpseHit.get();
        return hasClearLabelPath(entity, camera, cameraPos, target.field_1352, target.field_1351, target.field_1350);
    }

    private boolean hasClearLabelPath(
        RenrenixNpcEntity entity,
        class_1297 camera,
        class_243 cameraPos,
        double targetX,
        double targetY,
        double targetZ
    ) {
        // When the NPC's world differs from the cached one, every sample is dropped, because
        // positions from another world are meaningless.
        class_1937 world = entity.method_37908();
        if (this.labelOcclusionWorld.get() != world) {
            this.labelOcclusion.clear();
            this.labelOcclusionWorld = new WeakReference<>(world);
        }
        long tick = world.method_8510();
        UUID entityId = entity.method_5667();
        OcclusionSample cached = this.labelOcclusion.get(entityId);
        // Reuse depends on the sample's age in ticks and on how far the camera and the target have
        // moved, in squared units.
        if (cached != null && InGameRenderLodPolicy.canReuseOcclusion(
            cached.tick(),
            tick,
            cached.cameraDistanceSquared(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350),
            cached.targetDistanceSquared(targetX, targetY, targetZ)
        )) {
            return cached.clear();
        }
        class_243 targetPos = new class_243(targetX, targetY, targetZ);
        // Casts from the camera to the target, passing the camera entity into the context. The
        // path counts as clear only when the cast reports the miss type.
        class_239 hit = world.method_17742(new class_3959(
            cameraPos,
            targetPos,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            camera
        ));
        boolean clear = hit.method_17783() == class_239.class_240.field_1333;
        // Keep the cache bounded: drop everything once it is full and a new entity arrives.
        if (this.labelOcclusion.size() >= 256 && !this.labelOcclusion.containsKey(entityId)) {
            this.labelOcclusion.clear();
        }
        // put replaces any earlier sample for this UUID, so each NPC keeps at most one entry.
        this.labelOcclusion.put(entityId, new OcclusionSample(
            tick,
            cameraPos.field_1352,
            cameraPos.field_1351,
            cameraPos.field_1350,
            targetX,
            targetY,
            targetZ,
            clear
        ));
        return clear;
    }
}
