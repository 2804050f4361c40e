/*
 * Draws a spirit entity as an animated model plus a cloud of camera-facing particle quads whose
 * layout depends on the current action. The model is chosen by visual type, scaled by a presence
 * curve and drawn through a shared render batch. The particles are placed by renderMotes relative
 * to the spirit's interpolated position, so relic, owner and projectile points are turned into
 * offsets first. method_3933 widens culling so that particles and a released projectile stay
 * visible when the body alone would be culled. Spirits are shown only when the visibility policy
 * accepts the owner and local player pair.
 */
package fr.renrenix.rp.client.render;

import fr.renrenix.rp.client.magic.visual.MagicShaderCompatibility;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritAura;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritClientVisuals;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritDesign;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritDetailLod;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritModel;
import fr.renrenix.rp.client.render.shaman.ShamanSpiritRenderBatch;
import fr.renrenix.rp.client.shaman.ShamanCommunionClient;
import fr.renrenix.rp.entity.ShamanSpiritEntity;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;
import fr.renrenix.rp.jobs.shaman.ShamanVisibilityPolicy;
import fr.renrenix.rp.network.ShamanCommunionPayload;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_746;
import net.minecraft.class_765;
import net.minecraft.class_7833;
import net.minecraft.class_897;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Rendu de l'esprit : modele anime par type, accompagne de particules
 * billboard qui suivent l'action en cours.
 */
public final class ShamanSpiritRenderer extends class_897<ShamanSpiritEntity> {
    /**
     * Particle atlas, also returned as the entity texture; billboard treats it as a 256-pixel grid
     * of 64-pixel cells.
     */
    private static final class_2960 MOTES = new class_2960("renrenix_rp", "textures/magic/particles/spell_particles.png");
    /**
     * One model per visual type, built once in the constructor; ANCESTRAL spirits reuse the "soin"
     * entry through visualType.
     */
    private final Map<String, ShamanSpiritModel> models = new HashMap<>();

    public ShamanSpiritRenderer(class_5617.class_5618 context) {
        super(context);
        field_4673 = 0.0f;
        for (String type : new String[] {"feu","foudre","terre","eau","soin","ether"}) {
            models.put(type, new ShamanSpiritModel(type));
        }
    }

    /**
     * Hidden, removed and shadow-pass spirits return before anything is drawn, including the super
     * call.
     */
    @Override
    public void method_3936(ShamanSpiritEntity entity, float yaw, float tick, class_4587 matrices, class_4597 vertices, int light) {
        if (!visibleToLocalPlayer(entity) || entity.method_31481() || MagicShaderCompatibility.shadowPass()) {
            return;
        }
        String action = entity.getSpiritAction().name();
        float progress = entity.getActionProgress(tick);
        float age = entity.field_6012 + tick;
        ShamanSpiritDesign.Presence presence = ShamanSpiritDesign.presence(action, progress);
        String type = visualType(entity);
        // When the batch refuses admission, the model, motes and super call are all skipped for
        // this frame.
        if (!ShamanSpiritRenderBatch.admit()) return;
        ShamanSpiritModel model = models.get(type);
        // The same distance value is compared with 48 * 48 = 2304 further down to decide whether
        // motes are drawn.
        model.setDetailOpacity(ShamanSpiritDetailLod.opacity(entity.method_5707(field_4676.field_4686.method_19326())));
        float base = ShamanSpiritDesign.formScale(type, entity.getSpiritForm().visualScale());
        float formScale = base * presence.scale();
        // The vector is scaled by 7 and capped at 1, so a length of 0.1 gives 0.7 and anything
        // from 1/7 upward gives full motion.
        float motion = (float) Math.min(1, entity.method_18798().method_1033() * 7);
        // Offsetting age by slot times 8 keeps spirits in different slots from animating in
        // lockstep.
        model.animate(age + entity.getSpiritSlot() * 8, presence.energy(), motion, action, progress);
        float opacity = presence.opacity() * ShamanSpiritDesign.idleOpacity(age);
        ShamanCommunionPayload state = entity.getOwnerUuid()
                .map(ShamanCommunionClient::state)
                .orElse(null);
        // With no communion state for the owner, link stage 3 is used.
        float linkGlow = ShamanSpiritDesign.linkGlow(state == null ? 3 : state.linkStage());
        float hover = ShamanSpiritDesign.hoverOffset(action, progress);
        matrices.method_22903();
        // The bob amplitude scales with hover: at hover .04 it is .025, at hover 0 there is no bob
        // at all.
        matrices.method_22904(0, hover + Math.sin(age * .075 + entity.getSpiritSlot()) * .025 * (hover / .04), 0);
        matrices.method_22907(class_7833.field_40716.rotationDegrees(180 - yaw));
        matrices.method_22907(class_7833.field_40718.rotationDegrees((float) Math.sin(age * .055) * 2));
        // The negative x and y factors flip the model while applying the combined form and
        // presence scale.
        matrices.method_22905(-formScale, -formScale, formScale);
        // Both passes are skipped only when the body opacity and the core opacity are each at or
        // below .003.
        if (opacity > .003f || presence.coreOpacity() > .003f) {
            // The first component unpacked from light is raised to at least 12 before repacking,
            // so materials never render darker than that in it.
            int materialLight = class_765.method_23687(Math.max(12, class_765.method_24186(light)), class_765.method_24187(light));
            model.renderMaterials(matrices, ShamanSpiritRenderBatch.materialVertices(), materialLight, opacity);
            model.renderEnergy(matrices, ShamanSpiritRenderBatch.vertices(), 15728880, opacity, presence.coreOpacity(), linkGlow);
        }
        // The pop comes before renderMotes, which builds its positions from the untransformed
        // stack.
        matrices.method_22909();
        // Une fois loin, ce qui tombe sous le rendu d'un seul pixel n'apporte que
        // du coût. On retire donc la traînée et les poussières, tout en gardant
        // l'esprit lui-même encore lisible sur les longues portées.
        if (entity.method_5707(field_4676.field_4686.method_19326()) < 48 * 48) {
            renderMotes(entity, tick, age, action, progress, presence, matrices, vertices);
        }
        super.method_3936(entity, yaw, tick, matrices, vertices, light);
    }

    /**
     * Returns true when any of three tests passes: near-body box, default culling, or the
     * projectile path.
     */
    @Override
    public boolean method_3933(ShamanSpiritEntity spirit, class_4604 frustum, double cameraX, double cameraY, double cameraZ) {
        if (!visibleToLocalPlayer(spirit)) return false;
        // Les particules ont une enveloppe bien plus large que le billboard
        // support. Le culling standard de l'entite peut donc cacher le corps
        // alors que les traînées, orbitales et le projectile qui entrent dans la
        // vue ne doivent surtout pas disparaître.
        if (spirit.method_5649(cameraX, cameraY, cameraZ) < 4096
                && frustum.method_23093(spirit.method_5829().method_1009(0.55, 1.5, 0.55))) return true;
        if (super.method_3933(spirit, frustum, cameraX, cameraY, cameraZ)) return true;
        // The projectile test applies only when one is released and the camera is closer than 48 *
        // 48.
        if (!spirit.isAbilityProjectileReleased()
                || spirit.method_5649(cameraX, cameraY, cameraZ) >= 48 * 48) return false;
        class_243 projectile = spirit.getAbilityProjectilePosition();
        // The box spans from the projectile to the trail origin and is inflated by 0.5 on every
        // side.
        return frustum.method_23093(new class_238(projectile, ShamanSpiritClientVisuals.trailOrigin(spirit)).method_1014(0.5));
    }

    /**
     * All positions here are relative to the spirit's interpolated position, because the matrix
     * stack is already at the entity origin.
     */
    private void renderMotes(ShamanSpiritEntity spirit, float tick, float age, String action, float progress, ShamanSpiritDesign.Presence presence, class_4587 matrices, class_4597 vertices) {
        class_243 spirit_position = spirit.method_30950(tick);
        class_1657 owner = spirit.getOwnerUuid()
                .map(id -> spirit.method_37908().method_18470(id))
                .orElse(null);
        // Without a loaded owner, the relic point falls back to 0.3 above the spirit.
        class_243 relic = owner == null
                ? new class_243(0, .3, 0)
                : ShamanSpiritEntity.relicPosition(owner, tick).method_1020(spirit_position);
        boolean appearing = "APPEARING".equals(action);
        boolean returning = "RETURNING".equals(action);
        String type = visualType(spirit);
        class_243 center = new class_243(0, ShamanSpiritDesign.hoverOffset(action, progress)
                - (-0.20625001F) * presence.scale(), 0);
        boolean idle = "IDLE".equals(action);
        // The squared speed is compared with .0169, so the spirit counts as moving above 0.13.
        boolean moving = spirit.method_18798().method_1027() > .0169;
        boolean attacking = "ATTACKING".equals(action) || "HEALING".equals(action);
        boolean firing = spirit.isAbilityProjectileReleased();
        class_243 projectile = firing
                ? ShamanSpiritClientVisuals.projectilePosition(spirit, tick).method_1020(spirit_position)
                : class_243.field_1353;
        class_243 launch = firing
                ? ShamanSpiritClientVisuals.trailOrigin(spirit).method_1020(spirit_position)
                : class_243.field_1353;
        class_4588 buffer = ShamanSpiritRenderBatch.vertices();
        int sprite = switch (spirit.getSpiritType()) {
            case FIRE -> 2;
            case LIGHTNING -> 10;
            case EARTH -> 12;
            case WATER -> 9;
            case ETHER -> 11;
            default -> 0;
        };
        int color = ShamanSpiritDesign.coreColor(type);
        // Idle spirits that move get two extra motes, which become part of the trailing tail
        // below.
        for (int i = 0; i < presence.motes() + (idle && moving ? 2 : 0); i++) {
            if (idle) {
                ShamanSpiritAura.Mote mote = ShamanSpiritAura.idle(type, age, spirit.getSpiritSlot(), i);
                class_243 motePosition = center.method_1031(mote.x(), mote.y(), mote.z());
                // En mouvement, les dernieres particules trainent derriere l'esprit.
                if (moving && i >= 5) {
                    motePosition = motePosition.method_1020(spirit.method_18798().method_1021((i - 3) * .7));
                }
                if (mote.alpha() <= .015f) continue;
                billboard(buffer, matrices, motePosition, mote.width(), mote.height(), mote.sprite(), color, mote.alpha());
                continue;
            }
            int particleSprite = sprite;
            // Adding multiples of the golden ratio fraction spreads each mote's life phase evenly
            // over 0 to 1.
            double life = frac(age * .023 + i * .6180339887);
            // The step 2.39996 is the golden angle in radians, so successive motes never line up
            // around the core.
            double theta = age * .055 + i * 2.39996;
            // Radius stays between .11 and .31 depending on the mote index.
            double radius = .21 + .10 * Math.sin(i * 1.7);
            double y = (life - .5) * .72;
            class_243 p = new class_243(Math.cos(theta) * radius, .4 + y, Math.sin(theta) * radius);
            // Alpha rises and falls with life, peaking at life .5, and grows with presence energy.
            double alpha = Math.pow(Math.sin(Math.PI * life), 1.3) * (.35 + presence.energy() * .6);
            double size = .09 + .07 * presence.energy();
            if (appearing || returning) {
                double u = frac(age * .041 + i * .076);
                class_243 a = appearing ? relic : center;
                class_243 b = appearing ? center : relic;
                // Motes travel relic to centre when appearing and back when returning, lifted up
                // to .22 and widened by .19 at mid-path.
                p = a.method_35590(b, u).method_1031(Math.cos(theta) * .19 * Math.sin(Math.PI * u),
                        Math.sin(Math.PI * u) * .22,
                        Math.sin(theta) * .19 * Math.sin(Math.PI * u));
                alpha = Math.sin(Math.PI * u) * .9;
                size = .15 + .06 * Math.sin(Math.PI * u);
                // Mote 0 stays pinned on the relic with a fixed size and an alpha that peaks at
                // mid-progress.
                if (i == 0) { // la premiere particule marque la relique
                    p = relic;
                    size = .28;
                    alpha = .7 * Math.sin(Math.PI * progress);
                }
            } else if (attacking && firing) {
                // For i below 7, u takes seven evenly spaced values 0, 1/6 up to 1 along the
                // launch-to-projectile line; later motes cluster on the projectile.
                double u = (i % 7) / 6.0;
                double wave = Math.sin(age * .3 + i * 1.7) * .065;
                p = i < 7 ? launch.method_35590(projectile, u) : projectile;
                p = switch (spirit.getSpiritType()) {
                    case FIRE -> p.method_1031(Math.cos(theta) * .05, Math.abs(wave) * 1.2, Math.sin(theta) * .05);
                    case LIGHTNING -> p.method_1031(Math.sin(age * .8 + i) * .10, Math.cos(age * .7 + i) * .09, wave);
                    case EARTH -> p.method_1031(Math.cos(theta) * .10, wave, Math.sin(theta) * .10);
                    case WATER -> p.method_1031(Math.cos(theta) * .09, Math.sin(theta) * .09, wave * .5);
                    case ETHER -> p.method_1031(Math.sin(Math.floor(age / 3) + i) * .075,
                            Math.cos(age * .13 + i) * .06, wave * .6);
                    default -> p.method_1031(Math.cos(theta) * .07, wave * .5, Math.sin(theta) * .07);
                };
                alpha = i < 7 ? .25 + .5 * u : .6;
                // Mote 7 is the enlarged head of the projectile; every other mote keeps size .12.
                size = i == 7 ? .28 : .12;
            } else if (attacking) {
                // The pull radius tightens with progress: progress 0 and life 0 give .5, progress
                // 1 and life 1 give .12 * .45 = .054.
                double pull = (.12 + .38 * (1 - progress)) * (1 - life * .55);
                p = new class_243(Math.cos(theta) * pull, .35 + Math.sin(theta * .7) * pull, Math.sin(theta) * pull);
                alpha = Math.sin(Math.PI * life) * (.45 + .5 * progress);
                size = .11 + .06 * progress;
            } else if ("CONVERGING".equals(action) && owner != null) {
                class_243 ownerPoint = owner.method_30950(tick).method_1020(spirit_position);
                // Three orbiters spaced 2.094 radians, a third of a turn, apart circle the owner
                // at radius 1.18.
                if (i < 3) { // trois particules tournent autour du maitre
                    double orbit = age * .012 + i * 2.094 + spirit.getSpiritSlot() * .7;
                    p = ownerPoint.method_1031(Math.cos(orbit) * 1.18, .055,
                            Math.sin(orbit) * 1.18);
                    particleSprite = 7;
                    size = .20;
                    alpha *= .6;
                } else {
                    // Remaining motes flow from 0.3 above the spirit toward the relic, arching up
                    // to .14 at mid-life.
                    p = new class_243(0, .3, 0).method_35590(relic, life)
                            .method_1031(0, Math.sin(life * Math.PI) * .14, 0);
                    alpha *= .85;
                    size = .15;
                }
            } else if ("PROTECTING".equals(action)) {
                // A ring of radius .58 around the relic, with the same vertical spread as the
                // default layout.
                p = relic.method_1031(Math.cos(theta) * .58, .15 + y, Math.sin(theta) * .58);
                alpha *= .9;
            }
            // Les orbitales sont elargies autour du coeur.
            if (!appearing && !returning && !(attacking && firing)
                    && !"PROTECTING".equals(action) && !"CONVERGING".equals(action)) {
                // Horizontal offsets grow by 1.45 and height is remapped around the centre, so a
                // mote at y .35 lands exactly on it.
                p = new class_243(p.field_1352 * 1.45, center.field_1351 + (p.field_1351 - .35) * 1.65, p.field_1350 * 1.45);
                size *= 1.2;
            }
            // Hors veille, les particules sont plus grandes et plus lumineuses.
            if (!idle) {
                // Alpha is boosted by 1.15 but capped at .96, so .9 becomes .96 rather than 1.035.
                size *= 1.35;
                alpha = Math.min(.96, alpha * 1.15);
            }
            if (alpha <= .015) continue;
            // Quads on sprite 2 are drawn 1.7 times taller than wide; all others are square.
            billboard(buffer, matrices, p, size, size * (particleSprite == 2 ? 1.7 : 1), particleSprite, color, (float) alpha);
        }
        if (presence.coreOpacity() <= .01) return;
        // Halo du coeur, avec une lente pulsation.
        float volumetricPulse = (float) (.88 + .12 * Math.sin(age * .07));
        billboard(buffer, matrices, center, .32, .48, 0, color, presence.coreOpacity() * glowForCore(spirit) * .18f * volumetricPulse);
    }

    /**
     * Repeats the owner lookup used for linkGlow in method_3936, with the same stage 3 fallback.
     */
    private static float glowForCore(ShamanSpiritEntity spirit) {
        ShamanCommunionPayload state = spirit.getOwnerUuid()
                .map(ShamanCommunionClient::state)
                .orElse(null);
        return ShamanSpiritDesign.linkGlow(state == null ? 3 : state.linkStage());
    }

    /**
     * Builds the quad axes by rotating unit half-extents with the camera rotation, so the quad
     * always faces the camera.
     */
    private void billboard(class_4588 out, class_4587 matrices, class_243 p, double width, double height, int sprite, int rgb, float alpha) {
        Quaternionf camera = field_4676.method_24197();
        Vector3f ru = new Vector3f((float) (width * .5), 0, 0).rotate(camera);
        Vector3f rv = new Vector3f(0, (float) (height * .5), 0).rotate(camera);
        Vector3f n = new Vector3f(0, 0, 1).rotate(camera);
        // Sprites fill four columns; sprite 10 gives column 2, row 2, so u0 = (128 + .5) / 256.
        // The half-pixel inset keeps neighbour cells from bleeding in.
        float u0 = (sprite % 4 * 64 + .5f) / 256f, u1 = (sprite % 4 * 64 + 63.5f) / 256f;
        float v0 = (sprite / 4 * 64 + .5f) / 256f, v1 = (sprite / 4 * 64 + 63.5f) / 256f;
        // Corners go bottom-left, bottom-right, top-right, top-left, pairing the bottom edge with
        // v1.
        vertex(out, matrices, p.method_1031(-ru.x - rv.x, -ru.y - rv.y, -ru.z - rv.z), u0, v1, rgb, alpha, n);
        vertex(out, matrices, p.method_1031(ru.x - rv.x, ru.y - rv.y, ru.z - rv.z), u1, v1, rgb, alpha, n);
        vertex(out, matrices, p.method_1031(ru.x + rv.x, ru.y + rv.y, ru.z + rv.z), u1, v0, rgb, alpha, n);
        vertex(out, matrices, p.method_1031(-ru.x + rv.x, -ru.y + rv.y, -ru.z + rv.z), u0, v0, rgb, alpha, n);
    }

    private static void vertex(class_4588 out, class_4587 matrices, class_243 p, float u, float v, int rgb, float alpha, Vector3f n) {
        class_4587.class_4665 e = matrices.method_23760();
        // Colour bytes come from the packed rgb value; alpha above 1 is clamped, so 1.2 gives 306
        // and then 255.
        out.method_22918(e.method_23761(), (float) p.field_1352, (float) p.field_1351, (float) p.field_1350)
                .method_1336(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, class_3532.method_15340((int) (alpha * 255), 0, 255))
                .method_22913(u, v)
                .method_22922(class_4608.field_21444)
                .method_22916(15728880)
                .method_23763(e.method_23762(), n.x, n.y, n.z)
                .method_1344();
    }

    /**
     * Keeps the fractional part toward negative infinity, so frac(-0.3) is 0.7, not -0.3.
     */
    private static double frac(double value) {
        return value - Math.floor(value);
    }

    private static boolean visibleToLocalPlayer(ShamanSpiritEntity spirit) {
        // Before a local player exists, a null uuid is handed to the policy.
        class_746 player = class_310.method_1551().field_1724;
        return ShamanVisibilityPolicy.visible(spirit.getOwnerUuid().orElse(null),
                player == null ? null : player.method_5667());
    }

    /**
     * ANCESTRAL has no model of its own and borrows the "soin" visuals.
     */
    private static String visualType(ShamanSpiritEntity spirit) {
        return spirit.getSpiritType() == ShamanSpiritType.ANCESTRAL
                ? "soin"
                : spirit.getSpiritType().id();
    }

    @Override
    public class_2960 method_3931(ShamanSpiritEntity entity) {
        return MOTES;
    }
}
