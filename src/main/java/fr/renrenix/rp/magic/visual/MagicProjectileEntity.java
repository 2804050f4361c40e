/*
 * Runs a server-driven spell visual that is either a moving projectile or an effect that stays in
 * place or follows a body. Spell id, shape, profile, owner, radius, lifetime, start time and end
 * offset are kept in tracked data so clients render the same state. On the server, configure is
 * called first, then optionally setMaximumRange and follow. Each server tick then discards the
 * entity once its lifetime ends or its caster is no longer valid, keeps anchored shapes on their
 * target or caster, and moves projectiles step by step until range, a barrier or a hit ends them.
 * Clients only extrapolate projectile motion between server updates and report the entity to
 * MagicVisuals, and nothing is written to disk.
 */
package fr.renrenix.rp.magic.visual;

import fr.renrenix.rp.data.DeathManager;
import fr.renrenix.rp.entity.RenrenixNpcEntity;
import fr.renrenix.rp.magic.MagicCastContext;
import fr.renrenix.rp.magic.MagicRuntime;
import fr.renrenix.rp.magic.MagicSpell;
import fr.renrenix.rp.magic.MagicSpells;
import fr.renrenix.rp.magic.SpellDefinition;
import fr.renrenix.rp.network.DistantRiftPayload;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3966;

public final class MagicProjectileEntity extends class_1297 {

    /**
     * Each of these keys is registered against this class and is synced to clients; the fields
     * below are plain Java state that clients never receive.
     */
    private static final class_2940<String> SPELL = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13326);
    private static final class_2940<String> PROFILE = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13326);
    private static final class_2940<String> SHAPE = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13326);
    private static final class_2940<Optional<UUID>> OWNER = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13313);
    private static final class_2940<Optional<UUID>> ATTACHED_TO = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13313);
    private static final class_2940<Float> RADIUS = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13320);
    private static final class_2940<Integer> LIFETIME = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13327);
    private static final class_2940<Long> STARTED = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_39965);
    private static final class_2940<Float> END_X = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13320);
    private static final class_2940<Float> END_Y = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13320);
    private static final class_2940<Float> END_Z = class_2945.method_12791(MagicProjectileEntity.class, class_2943.field_13320);

    /**
     * Stays server-side, so it is null on clients, and it is null on a distant snapshot too; the
     * server tick discards the entity while it is null.
     */
    private UUID castId;
    /**
     * Caps the total distance a projectile may cover; it defaults to 24 blocks until
     * setMaximumRange replaces it.
     */
    private double maximumRange = 24.0;
    private double travelled;
    private boolean collided;
    /**
     * Client-only: the tick age at the last spawn packet or server position update, which the
     * client tick compares with the current age to decide on extrapolation.
     */
    private int lastAuthoritativeAge;

    public MagicProjectileEntity(class_1299<? extends MagicProjectileEntity> type, class_1937 world) {
        super(type, world);
        method_5875(true);
        method_5803(true);
    }

    @Override protected void method_5693() {
        field_6011.method_12784(SPELL, "");
        field_6011.method_12784(PROFILE, "light");
        field_6011.method_12784(SHAPE, "burst");
        field_6011.method_12784(OWNER, Optional.empty());
        field_6011.method_12784(ATTACHED_TO, Optional.empty());
        field_6011.method_12784(RADIUS, 1.0F);
        field_6011.method_12784(LIFETIME, 2);
        // A start time of 0 makes the client tick skip all work, so nothing is drawn until
        // configure or a snapshot writes a real start time.
        field_6011.method_12784(STARTED, 0L);
        field_6011.method_12784(END_X, 0.0F);
        field_6011.method_12784(END_Y, 0.0F);
        field_6011.method_12784(END_Z, 0.0F);
    }

    /**
     * The position must be set before the end is stored, because the end is kept as an offset from
     * origin rather than as an absolute point; the start is stamped with the current world time so
     * progress and expiry count from here.
     */
    void configure(class_3222 owner, String spell, UUID castId, String shape, String profile, class_243 origin, class_243 end, double radius, int ticks) {
        method_33574(origin);
        field_6011.method_12778(OWNER, Optional.of(owner.method_5667()));
        field_6011.method_12778(SPELL, spell);
        field_6011.method_12778(SHAPE, MagicVisualPolicy.shape(shape));
        field_6011.method_12778(PROFILE, profile);
        field_6011.method_12778(RADIUS, (float) MagicVisualPolicy.radius(radius, shape));
        field_6011.method_12778(LIFETIME, MagicVisualPolicy.lifetime(ticks));
        field_6011.method_12778(STARTED, method_37908().method_8510());
        class_243 delta = end.method_1020(origin);
        // Le décalage de fin est borné à 96 blocs.
        if (delta.method_1027() > 9216.0) {
            // 9216 is 96 squared, so comparing squared lengths avoids a square root; for example
            // an offset of (120, 0, 0) has a squared length of 14400 and becomes (96, 0, 0).
            delta = delta.method_1029().method_1021(96.0);
        }
        field_6011.method_12778(END_X, (float) delta.field_1352);
        field_6011.method_12778(END_Y, (float) delta.field_1351);
        field_6011.method_12778(END_Z, (float) delta.field_1350);
        this.castId = castId;
    }

    void setMaximumRange(double range) {
        maximumRange = MagicVisualPolicy.range(range);
    }

    /**
     * Only records the target and snaps to its current position; the server tick then keeps it
     * there while attachmentStillActive holds.
     */
    void follow(class_1309 target) {
        field_6011.method_12778(ATTACHED_TO, Optional.of(target.method_5667()));
        method_33574(target.method_19538());
    }

    public UUID attachedTo() { return field_6011.method_12789(ATTACHED_TO).orElse(null); }
    public UUID ownerUuid() { return field_6011.method_12789(OWNER).orElse(null); }
    public UUID castId() { return castId; }
    public String spellId() { return field_6011.method_12789(SPELL); }
    public String profile() { return field_6011.method_12789(PROFILE); }
    public String shape() { return field_6011.method_12789(SHAPE); }
    public float radius() { return field_6011.method_12789(RADIUS); }
    public int lifetime() { return field_6011.method_12789(LIFETIME); }
    public long started() { return field_6011.method_12789(STARTED); }

    /** Installe une copie purement visuelle d'un rift lointain. */
    public void applyDistantSnapshot(DistantRiftPayload.Rift rift) {
        // Refuses to run on a server world and on an entity that the world returns for its own id;
        // owner and cast id are cleared, so it has nothing to act on.
        if (!method_37908().field_9236) {
            throw new IllegalStateException("Distant snapshots are client-only");
        }
        if (method_37908().method_8469(method_5628()) == this) {
            throw new IllegalStateException("Distant snapshots must stay detached");
        }
        Objects.requireNonNull(rift, "rift");
        method_5826(rift.id());
        method_33574(rift.origin());
        method_18799(class_243.field_1353);
        castId = null;
        field_6011.method_12778(OWNER, Optional.empty());
        field_6011.method_12778(ATTACHED_TO, Optional.empty());
        field_6011.method_12778(SPELL, rift.spell());
        field_6011.method_12778(SHAPE, rift.shape());
        field_6011.method_12778(PROFILE, "aether");
        field_6011.method_12778(RADIUS, rift.radius());
        field_6011.method_12778(LIFETIME, rift.lifetime());
        // Back-dates the start so progress picks up mid-effect, for example at world time 1000
        // with age 15 the start becomes 985; unlike configure, the end offset is taken as given
        // without the 96-block cap.
        field_6011.method_12778(STARTED, method_37908().method_8510() - rift.age());
        field_6011.method_12778(END_X, (float) rift.end().field_1352);
        field_6011.method_12778(END_Y, (float) rift.end().field_1351);
        field_6011.method_12778(END_Z, (float) rift.end().field_1350);
    }

    public class_243 endOffset() {
        return new class_243(field_6011.method_12789(END_X), field_6011.method_12789(END_Y), field_6011.method_12789(END_Z));
    }

    public boolean isProjectile() {
        return "projectile".equals(shape());
    }

    /**
     * Progress depends only on world time, start time and lifetime, so a client and the server
     * that share the same tracked values get the same value.
     */
    public double progress(float partial) {
        return MagicVisualPolicy.progress(method_37908().method_8510(), started(), lifetime(), partial);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (method_37908().field_9236) {
            // Nothing is done before a start time arrives or once progress reaches 1.
            if (started() <= 0L || progress(0.0F) >= 1.0) return;

            boolean freshPosition = MagicVisualPolicy.extrapolate(field_6012, lastAuthoritativeAge);
            // A resting projectile, a stationary shape, or a projectile with a fresh server
            // position is handed to MagicVisuals; a projectile is moved locally by its velocity
            // only when extrapolate allows it.
            if (!isProjectile() || method_18798().method_1027() < 1.0E-8 || freshPosition) {
                MagicVisuals.observeClient(this);
            }
            if (isProjectile() && freshPosition) method_33574(method_19538().method_1019(method_18798()));
            return;
        }
        // Expiry is checked before anything else, for example with start 1000 and lifetime 40 the
        // entity is discarded at world time 1040.
        if (!(method_37908() instanceof class_3218 world) || world.method_8510() - started() >= lifetime()) {
            method_31472();
            return;
        }
        class_1297 source = ownerUuid() == null ? null : world.method_14190(ownerUuid());
        // The visual dies with its cast when the caster is gone, dead, a spectator, downed or in
        // another world, or when no cast id is known.
        if (!(source instanceof class_3222 caster) || !caster.method_5805()
                || caster.method_7325() || DeathManager.isDowned(caster)
                || caster.method_51469() != world || castId == null) {
            method_31472();
            return;
        }
        // Shapes other than projectile never move by velocity: a followed body pulls them along,
        // cast and release shapes stay on the caster, and any other shape stays where it was
        // placed.
        if (!isProjectile()) {
            if (attachedTo() != null) {
                class_1297 recipient = world.method_14190(attachedTo());
                if (!(recipient instanceof class_1309 target) || !target.method_5805()
                        || target.method_31481() || target.method_37908() != world
                        || target instanceof class_3222 player && (player.method_7325() || DeathManager.isDowned(player))
                        || !attachmentStillActive(target)) {
                    method_31472();
                    return;
                }
                method_33574(target.method_19538());
            } else if ("cast".equals(shape()) || "release".equals(shape())) {
                method_33574(caster.method_19538());
            }
            return;
        }
        // The flag is set before any discard on impact, so a later tick cannot apply a second
        // impact.
        if (collided) {
            method_31472();
            return;
        }

        double speed = method_18798().method_1033();
        // When the allowed step is shorter than the speed, velocity is shrunk to match, so the
        // last step ends on the range limit; for example a step of 1.0 at speed 2.0 halves the
        // velocity.
        double step = MagicVisualPolicy.travelStep(speed, travelled, maximumRange);
        if (speed > 1.0E-8 && step <= 0.0) {
            method_31472();
            return;
        }
        if (step < speed) {
            method_18799(method_18798().method_1021(step / speed));
        }
        class_243 next = method_19538().method_1019(method_18798());
        // The projectile is dropped rather than moved into a position that MagicVisuals rejects or
        // into a block position the world check fails.
        if (!MagicVisuals.valid(next) || !world.method_22340(class_2338.method_49638(next))) {
            method_31472();
            return;
        }

        // The collision search ignores the caster, dead or spectator bodies, and candidates that
        // RenrenixNpcEntity refuses as combat targets.
        class_239 hit = class_1675.method_49997(this, entity -> entity instanceof class_1309 candidate
                && (candidate != caster && candidate.method_5805() && !candidate.method_7325() && RenrenixNpcEntity.isCombatTargetAllowed(candidate)));
        class_243 collisionEnd = hit.method_17783() == class_239.class_240.field_1333 ? next : hit.method_17784();
        // The barrier test runs on the segment up to the hit point, so a barrier in front of a
        // body or block absorbs the projectile first and no spell impact is applied.
        class_243 barrier = MagicRuntime.projectileBarrierImpact(caster, world, method_19538(), collisionEnd);
        if (barrier != null) {
            collided = true;
            method_33574(barrier);
            MagicSpell spell = MagicSpells.get(spellId());
            if (spell != null) {
                MagicVisuals.emit(new MagicCastContext(caster, world, spell), "burst",
                        barrier, barrier, Math.max(0.65, radius() * 3.0F), 12);
            }
            MagicVisuals.playSound(world, barrier, spellId(), ownerUuid(), castId(), "impact");
            method_31472();
            return;
        }

        if (hit.method_17783() != class_239.class_240.field_1333) {
            collided = true;
            method_33574(hit.method_17784());
            SpellDefinition definition = MagicSpells.definition(spellId());
            // The finally block discards the projectile even when the impact code throws; with no
            // spell definition the projectile is still discarded, but without impact, effect or
            // sound.
            try {
                if (definition != null) {
                    MagicRuntime.projectileImpact(caster, world, definition, hit.method_17784(),
                            hit instanceof class_3966 entityHit && entityHit.method_17782() instanceof class_1309 living
                                    ? living : null, castId);
                    MagicVisuals.emit(new MagicCastContext(caster, world, MagicSpells.get(spellId())),
                            "burst", hit.method_17784(), hit.method_17784(), Math.max(radius() * 3.0F, 0.65), 14);
                    MagicVisuals.playSound(world, hit.method_17784(), spellId(), ownerUuid(), castId(), "impact");
                }
            } finally {
                method_31472();
            }
            return;
        }

        // The scaled velocity is counted, so travelled reaches exactly the range limit on the
        // final step and the entity is discarded before it moves past it.
        travelled += method_18798().method_1033();
        if (travelled >= maximumRange) {
            method_31472();
            return;
        }
        method_33574(next);
    }

    @Override
    public class_238 method_5830() {
        // The box spans from the position to the end point and is widened by at least 3.1, for
        // example a radius of 2 widens it by 5.0, so wide beams are not culled while part of them
        // is still on screen.
        return new class_238(method_19538(), method_19538().method_1019(endOffset()))
                .method_1014(Math.max(3.1, radius() * 2.5));
    }

    @Override
    public boolean method_5640(double squaredDistance) {
        return MagicVisualPolicy.withinRenderDistance(squaredDistance, shape());
    }

    /** Les sorts permanents ne restent ancrés que si l'état d'origine persiste chez la cible. */
    private boolean attachmentStillActive(class_1309 target) {
        // An anchored ward, light or phase shape ends as soon as the status effect it depends on
        // is gone from the target; other shapes stay anchored.
        return switch (shape()) {
            case "ward" -> target.method_6059(class_1294.field_5907) || target.method_6059(class_1294.field_5905);
            case "light" -> target.method_6059(class_1294.field_5925);
            case "phase" -> target.method_6059(class_1294.field_5905);
            default -> true;
        };
    }

    @Override public boolean method_5863() { return false; }
    @Override public boolean method_5732() { return false; }
    @Override public boolean method_5822() { return false; }
    @Override public boolean method_5675() { return false; }
    @Override public void method_31471(class_2604 packet) {
        super.method_31471(packet);
        // The velocity carried in the spawn packet is applied at once, and the age is recorded so
        // the first extrapolation counts from the spawn.
        method_18800(packet.method_11170(), packet.method_11172(), packet.method_11173());
        lastAuthoritativeAge = field_6012;
    }
    @Override public void method_5759(double x, double y, double z, float yaw, float pitch, int steps, boolean interpolate) {
        super.method_5759(x, y, z, yaw, pitch, steps, interpolate);
        lastAuthoritativeAge = field_6012;
    }
    @Override public void method_5650(class_1297.class_5529 reason) {
        // Guarding on removed state keeps the cast cancellation to one call even if removal is
        // requested twice.
        if (method_31481()) return;
        super.method_5650(reason);
        // Runs on every server-side removal of a projectile with a cast id, including after
        // impact, range end or expiry.
        if (!method_37908().field_9236 && isProjectile() && castId != null) MagicRuntime.cancelProjectile(castId);
    }
    @Override public class_2596<class_2602> method_18002() { return new class_2604(this); }
    /**
     * A copy loaded from saved data is discarded at once, and nothing is written when saving, so
     * these visuals never persist.
     */
    @Override protected void method_5749(class_2487 nbt) { method_31472(); }
    @Override protected void method_5652(class_2487 nbt) {}
}
