/*
 * Builds and draws one elemental spirit's quads from a per-type part list, split into an opaque
 * material pass and a translucent pass. animate stores the clamped age, energy, pose and heart
 * pulse that both passes and the per-vertex warps read, so it should run before rendering each
 * frame; until then the field defaults apply. renderPass filters parts by layer and detail, picks
 * an alpha and tint per layer, and applies joint transforms from the pose. It then hands each
 * corner to vertex, which adds blink, pulse and wobble offsets before writing to the consumer.
 */
package fr.renrenix.rp.client.render.shaman;

import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_7833;

/** GPU model of one shaman-spirit element family. */
public final class ShamanSpiritModel {
    /**
     * Element key; it selects the part family, the colours, the pose style and the water-specific
     * flow alpha.
     */
    private final String type;
    private final List<ShamanSpiritMesh.Part> anatomy;
    /**
     * Starts at 0.2 to match the default pose below, which stands until the first animate call.
     */
    private float energy = 0.2F;
    private float age;
    /**
     * Scale applied to CORE vertices around y = -3; 1 leaves the core unchanged.
     */
    private float heartPulse = 1.0F;
    /**
     * Clamped to 0..1. At 0 every detail part is hidden; in between, non-material details fade and
     * material ones go through the LOD check.
     */
    private float detailOpacity = 1.0F;
    private ShamanSpiritDesign.Pose pose = ShamanSpiritDesign.pose(0.0F, 0.2F, 0.0F, "IDLE", 0.0F, "soin");

    public ShamanSpiritModel(String type) {
        this.type = type;
        this.anatomy = ShamanSpiritMesh.family(type);
    }

    public void setDetailOpacity(float opacity) {
        this.detailOpacity = unit(opacity);
    }

    /**
     * A NaN or infinite age becomes 0, and energy is clamped to 0..1 before the pose and pulse are
     * derived, so later alpha math never sees out-of-range energy.
     */
    public void animate(float age, float energy, float movement, String action, float progress) {
        this.age = Float.isFinite(age) ? age : 0.0F;
        this.energy = unit(energy);
        this.pose = ShamanSpiritDesign.pose(this.age, this.energy, movement, action, progress, type);
        this.heartPulse = ShamanSpiritAura.heartPulse(type, this.age, this.energy);
    }

    /** Material (opaque) pass. */
    public void renderMaterials(class_4587 matrices, class_4588 vertices, int light, float bodyAlpha) {
        // Core alpha and glow are fixed at 1, and the material branch reads neither.
        renderPass(matrices, vertices, light, bodyAlpha, 1.0F, 1.0F, true);
    }

    /** Compatibility overload: ignores core alpha and glow and renders only the material pass. */
    public void renderMaterials(class_4587 matrices, class_4588 vertices, int light, float bodyAlpha,
                                float coreAlpha, float glow) {
        renderMaterials(matrices, vertices, light, bodyAlpha);
    }

    /** Translucent pass: every non-material layer. */
    public void renderEnergy(class_4587 matrices, class_4588 vertices, int light, float bodyAlpha,
                             float coreAlpha, float glow) {
        renderPass(matrices, vertices, light, bodyAlpha, coreAlpha, glow, false);
    }

    /** Compatibility entry point: renders both passes into the same buffer. */
    public void render(class_4587 matrices, class_4588 vertices, int light, float bodyAlpha,
                       float coreAlpha, float glow) {
        // Material is written first, so the translucent layers follow the opaque geometry in the
        // buffer.
        renderMaterials(matrices, vertices, light, bodyAlpha);
        renderEnergy(matrices, vertices, light, bodyAlpha, coreAlpha, glow);
    }

    private void renderPass(class_4587 matrices, class_4588 vertices, int light,
                            float bodyAlpha, float coreAlpha, float glow, boolean materialPass) {
        // Rescales bodyAlpha so 0.62 or more gives full body opacity; for example 0.31 gives 0.5,
        // and a negative or NaN value gives 0.
        float body = unit(bodyAlpha / 0.62F);

        for (ShamanSpiritMesh.Part part : anatomy) {
            boolean material = part.layer() == ShamanSpiritMesh.Layer.MATERIAL;
            // Each pass keeps only its own layers, so every part is drawn by exactly one of the
            // two passes.
            if (material != materialPass) continue;
            // Detail parts vanish at zero opacity. Material details are also dropped by the LOD
            // check, since their alpha is never scaled by detailOpacity.
            if (part.detail() && (detailOpacity <= 0.0F
                    || (material && !ShamanSpiritDetailLod.materialVisible(detailOpacity, part.name())))) {
                continue;
            }
            float alpha;
            int tint;
            // For example, AURA with coreAlpha 1, glow 1 and energy 1 gives 0.055 + 0.035 = 0.09;
            // eyes and the default case are capped by the body opacity.
            switch (part.layer()) {
                case MATERIAL -> { alpha = body; tint = 0xFFFFFF; }
                case FLOW -> { alpha = body * (type.equals("eau") ? 0.53F : 0.78F); tint = ShamanSpiritDesign.bodyColor(type); }
                case CORE -> { alpha = coreAlpha * glow; tint = ShamanSpiritDesign.coreColor(type); }
                case AURA -> { alpha = coreAlpha * glow * (0.055F + 0.035F * energy); tint = ShamanSpiritDesign.coreColor(type); }
                case EYES -> { alpha = Math.min(coreAlpha, body) * glow; tint = ShamanSpiritDesign.eyeColor(type); }
                default -> { alpha = Math.min(coreAlpha, body) * glow * (0.75F + 0.2F * energy); tint = ShamanSpiritDesign.coreColor(type); }
            }
            // A non-negative part tint overrides the layer colour.
            if (part.tint() >= 0) tint = part.tint();
            if (part.detail() && !material) alpha *= detailOpacity;
            // Flicker factors; for example lightning_arc swings between 0.62 and 1.0. The name
            // hash gives each part its own phase, and a detail_lightning_arc_ name does not start
            // with lightning_arc, so only one arc factor applies.
            if (part.name().startsWith("detail_magma_") || part.name().startsWith("detail_cinder_")) {
                alpha *= 0.82F + 0.18F * Math.abs((float) Math.sin(age * 0.13 + part.name().hashCode()));
            }
            if (part.name().startsWith("detail_lightning_arc_")) {
                alpha *= 0.68F + 0.32F * Math.abs((float) Math.sin(age * 0.57 + part.name().hashCode()));
            }
            if (part.name().startsWith("lightning_arc")) {
                alpha *= 0.62F + 0.38F * Math.abs((float) Math.sin(age * 0.81 + part.name().hashCode()));
            }
            if (part.name().startsWith("ether_microtear_rim")) {
                alpha *= 0.63F + 0.37F * Math.abs((float) Math.sin(age * 0.37 + part.name().hashCode()));
            }
            // Parts faded below this threshold emit no quads at all.
            if (alpha < 0.003F) continue;

            // Pushed here and popped after the faces, so each part's joint transforms stay local
            // to that part.
            matrices.method_22903();
            // Body pitch is applied before the joint pivot, so the head and arms tilt with the
            // body.
            matrices.method_22907(class_7833.field_40714.rotation(pose.bodyPitch()));
            switch (part.joint()) {
                case HEAD -> {
                    // Offsets are in sixteenths, matching vertex coordinates that vertex divides
                    // by 16.
                    matrices.method_46416(0.0F, -10.0F / 16.0F, 0.0F);
                    matrices.method_22907(class_7833.field_40716.rotation(pose.headYaw()));
                    matrices.method_22907(class_7833.field_40714.rotation(pose.headPitch()));
                    matrices.method_22907(class_7833.field_40718.rotation(pose.headRoll()));
                }
                case LEFT_ARM, RIGHT_ARM -> {
                    boolean left = part.joint() == ShamanSpiritMesh.Joint.LEFT_ARM;
                    // Arms pivot 5.5/16 to either side, with the left arm negative; pitch is
                    // shared and roll is per side.
                    matrices.method_46416((left ? -5.5F : 5.5F) / 16.0F, -6.2F / 16.0F, 0.0F);
                    matrices.method_22907(class_7833.field_40714.rotation(pose.armPitch()));
                    matrices.method_22907(class_7833.field_40718.rotation(left ? pose.leftArmRoll() : pose.rightArmRoll()));
                }
                default -> {}
            }
            if (material && part.name().startsWith("floating_lower")) {
                matrices.method_22904(Math.sin(age * 0.026 + part.name().hashCode()) * 0.004, 0.0, 0.0);
            }
            // Ether parts outside the core and head bob on all three axes, while orbiting cinders
            // move only in x and y. Because of the else, an ether-prefixed name never also gets
            // the cinder motion.
            if (part.name().startsWith("ether_") && part.layer() != ShamanSpiritMesh.Layer.CORE
                    && part.joint() != ShamanSpiritMesh.Joint.HEAD) {
                double phase = age * 0.058 + part.name().hashCode();
                matrices.method_22904(Math.sin(phase) * 0.006, Math.cos(phase * 0.73) * 0.009, Math.sin(phase * 0.87) * 0.006);
            } else if (material && part.name().startsWith("orbiting_cinder")) {
                double phase = age * 0.13 + part.name().hashCode();
                matrices.method_22904(Math.sin(phase) * 0.009, Math.cos(phase) * 0.014, 0.0);
            }
            // Each face supplies four corners in a, b, c, d order, written out as one quad.
            for (ShamanSpiritMesh.Face face : part.faces()) {
                vertex(matrices, vertices, face.a(), part, light, alpha, tint);
                vertex(matrices, vertices, face.b(), part, light, alpha, tint);
                vertex(matrices, vertices, face.c(), part, light, alpha, tint);
                vertex(matrices, vertices, face.d(), part, light, alpha, tint);
            }
            matrices.method_22909();
        }
    }

    /**
     * Writes one corner. Local offsets are added in model units before dividing by 16, then
     * position, colour, UV, overlay, light and normal are emitted in that order.
     */
    private void vertex(class_4587 matrices, class_4588 out, ShamanSpiritMesh.Vertex v,
                        ShamanSpiritMesh.Part part, int light, float alpha, int tint) {
        boolean material = part.layer() == ShamanSpiritMesh.Layer.MATERIAL;
        float x = v.x();
        float y = v.y();
        float z = v.z();
        float nx = v.nx();
        float ny = v.ny();
        float nz = v.nz();
        if (part.layer() == ShamanSpiritMesh.Layer.EYES || part.name().startsWith("gaze_pupil_")
                || part.name().startsWith("gaze_glint_")) {
            // Blink timer on a 173-unit cycle, shifted per type by its hash. The remainder can be
            // negative, so cycle can be negative while age is small.
            float cycle = (age + type.hashCode() % 31) % 173.0F;
            // The lid closes while cycle is in 158..165: 1 at the edges and down to 0.08 at 161.5;
            // for example cycle 160 gives 1.5 / 3.5 ≈ 0.43.
            float lid = cycle >= 158.0F && cycle <= 165.0F ? Math.max(0.08F, Math.abs(cycle - 161.5F) / 3.5F) : 1.0F;
            // The lid factor squashes eye height toward y = -0.68.
            y = -0.68F + (y + 0.68F) * lid;
            // Pupils and glints also drift sideways by up to 0.035, while EYES-layer parts stay in
            // place.
            if (part.layer() != ShamanSpiritMesh.Layer.EYES) {
                x += (float) Math.sin(age * 0.021) * 0.035F;
            }
        }

        // The heart pulse scales the core around y = -3.
        if (part.layer() == ShamanSpiritMesh.Layer.CORE) {
            // For example, y = -1 with a pulse of 1.1 becomes -3 + 2 × 1.1 = -0.8.
            x *= heartPulse;
            y = -3.0F + (y - -3.0F) * heartPulse;
            z *= heartPulse;
        }
        // Non-material detail parts get only their own prefix warps; the else chain below,
        // including the FLOW sway, never reaches them.
        if (part.detail() && !material) {
            if (part.name().startsWith("detail_water_drop_")) y += (float) Math.sin(age * 0.08 + part.name().hashCode()) * 0.15F;
            else if (part.name().startsWith("detail_water_current_")) x += (float) Math.sin(age * 0.09 + y * 0.7) * 0.025F;
            else if (part.name().startsWith("detail_lightning_arc_")) {
                // floor(age / 2) makes the arc jump in steps instead of moving smoothly.
                x += (float) Math.sin(Math.floor(age / 2.0F) + y * 2.1 + part.name().hashCode()) * 0.03F;
                z += (float) Math.cos(Math.floor(age / 2.0F) + y * 1.7) * 0.03F;
            }
        } else if (part.name().startsWith("water_vortex")) {
            // Position and normal are rotated by the same angle about the vertical axis, so
            // shading follows the spinning vortex.
            double angle = age * 0.019;
            float rx = (float) (x * Math.cos(angle) - z * Math.sin(angle));
            z = (float) (x * Math.sin(angle) + z * Math.cos(angle));
            x = rx;
            float rnx = (float) (nx * Math.cos(angle) - nz * Math.sin(angle));
            nz = (float) (nx * Math.sin(angle) + nz * Math.cos(angle));
            nx = rnx;
        } else if (part.name().startsWith("ether_microtear")) {
            double phase = age * 0.047 + y * 0.48;
            x += (float) Math.sin(phase) * 0.055F;
            z += (float) Math.sin(phase * 0.71) * 0.05F;
        } else if (part.name().startsWith("lightning_arc")) {
            // Flooring y × 2.5 groups vertices into height bands that jump together, giving a
            // jagged arc.
            double phase = Math.floor(age / 2.0F) + Math.floor(y * 2.5) + part.name().hashCode();
            x += (float) Math.sin(phase * 1.71) * 0.1F;
            z += (float) Math.cos(phase * 2.37) * 0.1F;
        } else if (part.layer() == ShamanSpiritMesh.Layer.FLOW) {
            // Generic FLOW sway, wider in x (0.1) than in z (0.045), phased by height so the flow
            // ripples.
            x += (float) Math.sin(age * 0.1 + y * 0.6) * 0.1F;
            z += (float) Math.sin(age * 0.073 + y * 0.43) * 0.045F;
        }
        // Body vertices above y = 2 bend sideways in proportion to height; for example y = 4
        // shifts by 0.17 × tailSway.
        if (part.joint() == ShamanSpiritMesh.Joint.BODY && y > 2.0F) x += pose.tailSway() * (y - 2.0F) * 0.085F;
        // Baked shade darkens only material vertices; the other layers keep the full tint.
        float shade = material ? v.shade() : 1.0F;
        class_4587.class_4665 m = matrices.method_23760();
        // The tint is unpacked as 0xRRGGBB, and the final alpha is clamped to 0..1 after the
        // vertex's own alpha is multiplied in.
        out.method_22918(m.method_23761(), x / 16.0F, y / 16.0F, z / 16.0F)
                .method_22915(((tint >>> 16) & 255) / 255.0F * shade,
                        ((tint >>> 8) & 255) / 255.0F * shade,
                        (tint & 255) / 255.0F * shade,
                        unit(alpha * v.alpha()))
                .method_22913(v.u(), v.v())
                .method_22922(class_4608.field_21444)
                .method_22916(light)
                .method_23763(m.method_23762(), nx, ny, nz)
                .method_1344();
    }

    /**
     * Clamps to 0..1 and maps NaN or infinities to 0.
     */
    private static float unit(float value) {
        return Float.isFinite(value) ? Math.max(0.0F, Math.min(1.0F, value)) : 0.0F;
    }
}
