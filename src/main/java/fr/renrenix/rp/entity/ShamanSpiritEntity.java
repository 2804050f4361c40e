/*
 * Runs a companion spirit that follows its owning player, chooses and casts abilities, and shows
 * them to clients through tracked entity data. On the server, each movement tick checks the owner
 * through ShamanSpiritManager, moves the spirit into formation or toward a threat, and advances
 * the current ability. prepare pays for an ability and starts a wind-up action, release fires it
 * once the wind-up timer reaches zero, and projectile abilities then travel step by step in
 * tickBolt until they hit. The fields pending, pendingTarget, bolt and etherCast form the shared
 * ability state, and clearAbility, beginReturn and beginConvergence reset them together. configure
 * must run after spawning: until it does, the owner UUID is empty, so the owner check leads to
 * discardInvalid.
 */
package fr.renrenix.rp.entity;

import fr.renrenix.rp.items.ModItems;
import fr.renrenix.rp.jobs.shaman.ShamanEtherCombat;
import fr.renrenix.rp.jobs.shaman.ShamanMastery;
import fr.renrenix.rp.jobs.shaman.ShamanMasteryPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanProgressionPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritAbility;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritAction;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritCombat;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritForm;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritManager;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritPolicy;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritTactics;
import fr.renrenix.rp.jobs.shaman.ShamanSpiritType;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1306;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1314;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_1675;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_3966;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

/**
 * Extends class_1314 but replaces goal setup with an empty method_5959, so every movement and
 * combat decision comes from method_6007 below.
 */
public final class ShamanSpiritEntity extends class_1314 {
    /**
     * Each key below is registered against this class and held in the entity's tracked data.
     * method_5693 gives each key its starting value, and the getters further down read them back.
     */
    private static final class_2940<Optional<UUID>> OWNER_UUID = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13313
    );
    private static final class_2940<Integer> SPIRIT_TYPE = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Integer> SPIRIT_FORM = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Integer> MASTERY = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Integer> SLOT = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Integer> ACTION = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    /**
     * World tick at which the current action began. Together with ACTION_DURATION it lets
     * getActionTicksRemaining and getActionProgress work out timing from the world clock instead
     * of a per-entity counter.
     */
    private static final class_2940<Long> ACTION_START = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_39965
    );
    private static final class_2940<Integer> ACTION_DURATION = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    /**
     * Network id of the entity the current action points at, or -1 for none. It is written by
     * action and by the retargeting in method_6007.
     */
    private static final class_2940<Integer> ACTION_TARGET = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13327
    );
    private static final class_2940<Boolean> CONVERGING = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13323
    );
    private static final class_2940<Boolean> PROJECTILE_RELEASED = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13323
    );
    /**
     * The projectile position is stored as an offset from the spirit, not as an absolute position;
     * see syncProjectile.
     */
    private static final class_2940<Float> PROJECTILE_X = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13320
    );
    private static final class_2940<Float> PROJECTILE_Y = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13320
    );
    private static final class_2940<Float> PROJECTILE_Z = class_2945.method_12791(
        ShamanSpiritEntity.class,
        class_2943.field_13320
    );

    /**
     * Ability chosen by prepare that is still waiting to be released or is in flight. It is null
     * when the spirit is free, and only then does act pick a new one.
     */
    private ShamanSpiritAbility pending;
    /**
     * Multi-tick ether cast created by release. While it is non-null, its tick result decides
     * whether the ability continues.
     */
    private ShamanEtherCombat.Cast etherCast;
    /**
     * UUID of the ability's target. pendingTarget(server) resolves it again each tick, so an
     * entity that can no longer be found reads as null.
     */
    private UUID pendingTarget;
    /**
     * Last threat an alert sound was played for, kept so the same threat does not trigger the
     * alert again.
     */
    private UUID lastThreat;
    /**
     * Absolute world position of an in-flight projectile. It starts at the spirit's method_33571
     * position and is moved by tickBolt.
     */
    private class_243 bolt;
    /**
     * Number of steps the current projectile has taken; tickBolt abandons the projectile once this
     * passes 50.
     */
    private int boltTicks;
    /**
     * Tick of the next ambient sound. configure replaces this starting value with a random one.
     */
    private int nextAmbientAt = 900;
    /**
     * Tick from which another alert may play. It starts at zero, so the first threat can raise an
     * alert straight away.
     */
    private int nextAlertAt;

    /**
     * method_5875 is set to true here and is set again on every movement tick in method_6007.
     */
    public ShamanSpiritEntity(class_1299<? extends ShamanSpiritEntity> type, class_1937 world) {
        super(type, world);
        this.method_5971();
        this.method_5803(true);
        this.method_5875(true);
        this.method_5952(false);
        this.field_6194 = 0;
    }

    /**
     * Base attribute values. configure and updateProgression overwrite field_23716 and field_23721
     * from the spirit's progression, so the 24.0 and 2.0 given for those two hold only before
     * configuration.
     */
    public static class_5132.class_5133 createAttributes() {
        return class_1308.method_26828()
            .method_26868(class_5134.field_23716, 24.0D)
            .method_26868(class_5134.field_23719, 0.28D)
            .method_26868(class_5134.field_23717, 24.0D)
            .method_26868(class_5134.field_23718, 0.6D)
            .method_26868(class_5134.field_23721, 2.0D);
    }

    /**
     * Binds a newly spawned spirit to its owner and progression values. The slot is clamped to
     * 0..2, so 5 becomes 2 and -1 becomes 0. Maximum health is raised to at least 1 and power to
     * at least 0, then current health is filled to the new maximum. Last, it starts a 20-tick
     * APPEARING action aimed at the owner and draws the first ambient time, between 800 and 1799
     * ticks.
     */
    public void configure(
        class_3222 owner,
        ShamanSpiritType type,
        ShamanSpiritForm form,
        int mastery,
        int slot,
        float maximumHealth,
        float power,
        long legacyExpiresAt
    ) {
        // If the owner, type or form is missing, or the type is not selectable, no tracked state
        // is written and the entity goes to method_31472.
        if (owner == null || type == null || !type.isSelectable() || form == null) {
            this.method_31472();
            return;
        }

        this.field_6011.method_12778(OWNER_UUID, Optional.of(owner.method_5667()));
        this.field_6011.method_12778(SPIRIT_TYPE, type.ordinal());
        this.field_6011.method_12778(SPIRIT_FORM, form.ordinal());
        this.field_6011.method_12778(MASTERY, ShamanSpiritPolicy.clampMastery(mastery));
        this.field_6011.method_12778(SLOT, Math.max(0, Math.min(2, slot)));
        class_1324 health = this.method_5996(class_5134.field_23716);
        if (health != null) {
            health.method_6192(Math.max(1.0F, maximumHealth));
        }
        class_1324 damage = this.method_5996(class_5134.field_23721);
        if (damage != null) {
            damage.method_6192(Math.max(0.0F, power));
        }
        this.method_6033(this.method_6063());
        this.action(ShamanSpiritAction.APPEARING, 20, owner.method_5628());
        this.nextAmbientAt = 800 + this.field_5974.method_43048(1000);
    }

    /**
     * Defaults that apply until configure runs: an empty owner, HEALING type, mastery 1, action
     * ordinal 0 with zero length, and target id -1.
     */
    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(OWNER_UUID, Optional.empty());
        this.field_6011.method_12784(SPIRIT_TYPE, ShamanSpiritType.HEALING.ordinal());
        this.field_6011.method_12784(SPIRIT_FORM, 0);
        this.field_6011.method_12784(MASTERY, 1);
        this.field_6011.method_12784(SLOT, 0);
        this.field_6011.method_12784(ACTION, 0);
        this.field_6011.method_12784(ACTION_START, 0L);
        this.field_6011.method_12784(ACTION_DURATION, 0);
        this.field_6011.method_12784(ACTION_TARGET, -1);
        this.field_6011.method_12784(CONVERGING, false);
        this.field_6011.method_12784(PROJECTILE_RELEASED, false);
        this.field_6011.method_12784(PROJECTILE_X, 0.0F);
        this.field_6011.method_12784(PROJECTILE_Y, 0.0F);
        this.field_6011.method_12784(PROJECTILE_Z, 0.0F);
    }

    protected void method_5959() {
        // No vanilla AI goals; behaviour is driven from the movement tick.
    }

    /**
     * Server-side behaviour of the spirit, run in a fixed order: owner check, periodic stat
     * refresh, return handling, formation movement and facing, the APPEARING and CONVERGING hold,
     * owner-state gates, retargeting, ability progress, new ability choice, then sounds and
     * particles. Each early return skips everything after it, so on a tick where the spirit is
     * returning, appearing or gated it never picks or advances an ability.
     */
    @Override
    public void method_6007() {
        super.method_6007();
        this.method_5875(true);
        // Everything below runs only on a server world.
        if (!(this.method_37908() instanceof class_3218 server)) {
            return;
        }

        // The owner is looked up among the server's players by the tracked UUID. If nobody
        // matches, the owner is null and the spirit is discarded below.
        class_3222 owner = this.getOwnerUuid()
            .map(uuid -> server.method_8503().method_3760().method_14602(uuid))
            .orElse(null);
        // If any check fails (owner gone, invalid, in another world, no longer owning this spirit,
        // not allowed this type, or the spirit is ANCESTRAL), the spirit is discarded before any
        // other work.
        if (owner == null
            || !ShamanSpiritManager.validOwner(owner)
            || owner.method_37908() != server
            || !ShamanSpiritManager.owns(owner, this)
            || !ShamanSpiritManager.authorizedType(owner, this.getSpiritType())
            || this.isAncestral()) {
            ShamanSpiritManager.discardInvalid(this);
            return;
        }

        // Stats are refreshed every 20 ticks, not every tick.
        if (this.field_6012 % 20 == 0) {
            ShamanSpiritManager.refreshSpiritStats(owner, this);
        }
        this.field_6011.method_12778(CONVERGING, ShamanSpiritManager.converging(owner));
        // A returning spirit only flies back to the relic; formation and abilities are skipped.
        if (this.isReturning()) {
            this.tickReturn(server, owner);
            return;
        }

        // The threat is sampled only on every fifth tick and is null on the others. follow and act
        // look it up themselves when it is null, but facing and the alert below see a threat only
        // on the sampled ticks.
        class_1309 threat = this.field_6012 % 5 == 0 ? ShamanSpiritCombat.threat(owner) : null;
        // Capped at 5, so the formation updates at least every five ticks even when the setting is
        // larger.
        int followInterval = Math.min(5, ShamanSpiritManager.settings(owner).followIntervalTicks);
        if (this.field_6012 % followInterval == 0) {
            this.follow(server, owner, threat == null ? ShamanSpiritCombat.threat(owner) : threat);
        }
        // Facing priority: the pending ability's target first, then the sampled threat, then the
        // current velocity.
        class_1309 facingTarget = this.pendingTarget(server);
        class_243 facing = facingTarget != null
            ? facingTarget.method_19538().method_1020(this.method_19538())
            : threat != null ? threat.method_19538().method_1020(this.method_19538()) : this.method_18798();
        // Turns only when the horizontal length squared exceeds 0.0025, which avoids jitter when
        // the spirit is almost still. The yaw is atan2(z, x) in degrees minus 90, so a facing of
        // (1, 0, 0) gives -90, and the spirit turns toward it by at most 18 degrees per tick.
        if (facing.method_37268() > 0.0025D) {
            float yaw = (float) Math.toDegrees(Math.atan2(facing.field_1350, facing.field_1352)) - 90.0F;
            this.method_36456(class_3532.method_15388(this.method_36454(), yaw, 18.0F));
            this.method_5636(this.method_36454());
            this.method_5847(this.method_36454());
        }

        // APPEARING and CONVERGING keep abilities on hold until their timer runs out. The spirit
        // then drops to IDLE and carries on with this tick.
        if (this.getSpiritAction() == ShamanSpiritAction.APPEARING
            || this.getSpiritAction() == ShamanSpiritAction.CONVERGING) {
            if (this.getActionTicksRemaining() > 0) {
                return;
            }
            this.action(ShamanSpiritAction.IDLE, 0, -1);
        }
        // While the owner is dormant, preparing convergence, recovering or channeling, any
        // prepared ability is cancelled, not paused.
        if (ShamanSpiritManager.dormant(owner)
            || ShamanSpiritManager.preparingConvergence(owner)
            || ShamanSpiritManager.recovering(owner)
            || ShamanMastery.channeling(owner)) {
            this.clearAbility();
            return;
        }

        // This attacker is used both to redirect support abilities and to drop offensive ones
        // aimed elsewhere.
        class_1309 ownerAttacker = ShamanSpiritManager.recentAttacker(owner, 4);
        boolean critical = ShamanSpiritTactics.critical(owner.method_6032(), owner.method_6063());
        // When the owner is under attack or critical, a support ability aimed at someone else is
        // redirected to the owner if the owner needs it, or cancelled if not. ACTION_TARGET is
        // updated as well, so the tracked target matches.
        if (this.pending != null
            && this.pendingTarget != null
            && !this.pendingTarget.equals(owner.method_5667())
            && (ownerAttacker != null || critical)) {
            // HEALING_SPARK has the HEALING type but is offensive, so it never takes this branch.
            if (this.pending.type() == ShamanSpiritType.HEALING && !offensive(this.pending)) {
                if (ShamanSpiritTactics.needsHealing(owner.method_6032(), owner.method_6063())) {
                    this.pendingTarget = owner.method_5667();
                    this.field_6011.method_12778(ACTION_TARGET, owner.method_5628());
                } else {
                    this.clearAbility();
                }
            } else if (this.pending == ShamanSpiritAbility.WATER_CLEANSE) {
                if (ShamanSpiritCombat.hasAilment(owner)) {
                    this.pendingTarget = owner.method_5667();
                    this.field_6011.method_12778(ACTION_TARGET, owner.method_5628());
                } else {
                    this.clearAbility();
                }
            }
        }
        // An offensive ability aimed at anything other than the owner's current valid attacker is
        // dropped. The next act call on the action interval can then choose the attacker.
        if (this.pendingTarget != null && ownerAttacker != null
            && !this.pendingTarget.equals(ownerAttacker.method_5667())
            && offensive(this.pending)
            && ShamanSpiritCombat.validThreat(owner, ownerAttacker)) {
            this.clearAbility();
        }
        // HEALING_SPARK gives way as soon as healingTarget finds someone, matching the refusal in
        // prepare.
        if (this.pending == ShamanSpiritAbility.HEALING_SPARK
            && ShamanSpiritCombat.healingTarget(owner) != null) {
            this.clearAbility();
        }

        // Only one stage of an ability advances per tick: an ether cast, otherwise a projectile in
        // flight, otherwise release once the wind-up timer from prepare reaches zero.
        if (this.etherCast != null) {
            if (!this.etherCast.tick(server, owner, this)) {
                this.clearAbility();
            }
        } else if (this.bolt != null) {
            this.tickBolt(server, owner);
        } else if (this.pending != null && this.getActionTicksRemaining() == 0) {
            this.release(server, owner);
        }

        // A new ability is chosen only when nothing is pending, and only on ticks that are
        // multiples of the configured action interval.
        if (this.pending == null) {
            int actionInterval = ShamanSpiritManager.settings(owner).actionIntervalTicks;
            if (this.field_6012 % actionInterval == 0) {
                this.act(owner, threat == null ? ShamanSpiritCombat.threat(owner) : threat);
            }
        }
        // An alert plays only for a threat different from the last one, and at most once every 200
        // ticks.
        if (threat != null && !threat.method_5667().equals(this.lastThreat) && this.field_6012 >= this.nextAlertAt) {
            this.lastThreat = threat.method_5667();
            this.nextAlertAt = this.field_6012 + 200;
            ShamanSpiritManager.playSound(server, this.method_19538(), this.getSpiritType(), "alert", 0.35F);
        }
        // Idle particles appear every 50 ticks, slightly above the spirit.
        if (this.field_6012 % 50 == 0) {
            ShamanSpiritCombat.burst(server, this.method_19538().method_1031(0.0D, 0.30D, 0.0D), this.getSpiritType(), 1);
        }
        // The next ambient sound is scheduled 800 to 1799 ticks ahead.
        if (this.field_6012 >= this.nextAmbientAt) {
            this.nextAmbientAt = this.field_6012 + 800 + this.field_5974.method_43048(1000);
            ShamanSpiritManager.playSound(server, this.method_19538(), this.getSpiritType(), "ambient", 0.18F);
        }
    }

    /**
     * Steers the spirit by adjusting its velocity, and sets its position directly only when it has
     * strayed too far. With no threat, or while converging, the goal is the owner's position plus
     * the formation offset for this type and slot. With a threat, the goal lies on the line from
     * the owner to the threat, at this type's engagement distance.
     */
    private void follow(class_3218 server, class_3222 owner, class_1309 threat) {
        int slot = this.getSpiritSlot();
        class_243 naturalPosition = ShamanSpiritTactics.naturalFormation(
            this.getSpiritType(),
            slot,
            server.method_8510(),
            owner.method_36454(),
            ShamanSpiritManager.settings(owner).followDistance,
            this.isConverging()
        );
        class_243 target = owner.method_19538().method_1019(naturalPosition);
        if (threat != null && !this.isConverging()) {
            // forward is the horizontal unit vector from owner to threat, and lateral is that
            // vector turned a quarter turn in the horizontal plane. LIGHTNING therefore sits 1.40
            // to one side at height 1.60, WATER sits 0.90 to the other side, and other types stay
            // on the line at 1.15.
            class_243 forward = threat.method_19538()
                .method_1020(owner.method_19538())
                .method_18805(1.0D, 0.0D, 1.0D)
                .method_1029();
            class_243 lateral = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
            double forwardDistance = ShamanSpiritTactics.engagementDistance(
                this.getSpiritType(),
                Math.sqrt(threat.method_5858(owner))
            );
            double lateralDistance = this.getSpiritType() == ShamanSpiritType.LIGHTNING
                ? 1.40D
                : this.getSpiritType() == ShamanSpiritType.WATER ? -0.90D : 0.0D;
            target = owner.method_19538()
                .method_1019(forward.method_1021(forwardDistance))
                .method_1019(lateral.method_1021(lateralDistance))
                .method_1031(0.0D, this.getSpiritType() == ShamanSpiritType.LIGHTNING ? 1.60D : 1.15D, 0.0D);
        }
        // Past the owner-distance limit (the setting, capped at 24 blocks), the spirit snaps to
        // 1.2 above the owner with zero velocity. If method_22340 rejects the owner's block
        // position, the spirit is discarded instead.
        double distanceSquared = this.method_5858(owner);
        double ownerDistance = Math.min(24.0D, ShamanSpiritManager.settings(owner).maximumOwnerDistance);
        if (distanceSquared > ownerDistance * ownerDistance) {
            if (!server.method_22340(owner.method_24515())) {
                ShamanSpiritManager.discardInvalid(this);
                return;
            }
            this.method_5859(
                owner.method_23317(),
                owner.method_23318() + 1.2D,
                owner.method_23321()
            );
            this.method_18799(class_243.field_1353);
            return;
        }
        // Velocity keeps 55% of its old value and adds a step toward the goal of 0.025 plus 0.035
        // per block, capped at 0.22. At 2 blocks the step is 0.095; at 6 blocks it would be 0.235,
        // so the cap applies. Within 0.025 squared distance the spirit only coasts, its velocity
        // shrinking by 0.65 each tick.
        class_243 delta = target.method_1020(this.method_19538());
        if (delta.method_1027() > 0.025D) {
            class_243 direction = delta.method_1029();
            double boundedStep = Math.min(0.22D, 0.025D + delta.method_1033() * 0.035D);
            this.method_18799(this.method_18798()
                .method_1021(0.55D)
                .method_1019(direction.method_1021(boundedStep)));
        } else {
            this.method_18799(this.method_18798().method_1021(0.65D));
        }
    }

    /**
     * Tries this type's abilities in array order and stops at the first one prepare accepts, so
     * the order is the priority; for HEALING, HEALING_INTERVENTION is tried before HEALING_SPARK.
     * Types without a list get an empty array and do nothing.
     */
    private void act(class_3222 owner, class_1309 threat) {
        ShamanSpiritAbility[] candidates = switch (this.getSpiritType()) {
            case LIGHTNING -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.LIGHTNING_GUARD,
                ShamanSpiritAbility.LIGHTNING_CHAIN,
                ShamanSpiritAbility.LIGHTNING_ARC
            };
            case EARTH -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.EARTH_RAMPART,
                ShamanSpiritAbility.EARTH_GUARD,
                ShamanSpiritAbility.EARTH_BOLT
            };
            case WATER -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.WATER_CLEANSE,
                ShamanSpiritAbility.WATER_SURGE,
                ShamanSpiritAbility.WATER_WAVE
            };
            case HEALING -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.HEALING_INTERVENTION,
                ShamanSpiritAbility.HEALING_BREATH,
                ShamanSpiritAbility.HEALING_GLOW,
                ShamanSpiritAbility.HEALING_SPARK
            };
            case ETHER -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.ETHER_SENTENCE,
                ShamanSpiritAbility.ETHER_BINDINGS,
                ShamanSpiritAbility.ETHER_REND
            };
            case FIRE -> new ShamanSpiritAbility[]{
                ShamanSpiritAbility.FIRE_CIRCLE,
                ShamanSpiritAbility.FIRE_ORB
            };
            default -> new ShamanSpiritAbility[0];
        };
        for (ShamanSpiritAbility candidate : candidates) {
            if (this.prepare(owner, candidate, threat, false)) {
                return;
            }
        }
    }

    /**
     * Casts an ability chosen by the player through one of five fixed command names; any other
     * name maps to null and returns false. It is refused while an ability is pending, while
     * returning and while appearing. commanded is passed as true, and in the code shown that flag
     * only reaches the ether check in prepare.
     */
    public boolean commandAbility(class_3222 owner, String abilityName) {
        if (this.pending != null || this.isReturning() || this.getSpiritAction() == ShamanSpiritAction.APPEARING) {
            return false;
        }
        ShamanSpiritAbility ability = switch (abilityName) {
            case "benediction-anciens" -> ShamanSpiritAbility.EARTH_RAMPART;
            case "racines" -> ShamanSpiritAbility.EARTH_BOLT;
            case "totem-de-soin" -> ShamanSpiritAbility.HEALING_GLOW;
            case "totem-de-protection" -> ShamanSpiritAbility.EARTH_GUARD;
            case "ether-ultime" -> ShamanSpiritAbility.ETHER_SENTENCE;
            default -> null;
        };
        return ability != null && this.prepare(owner, ability, ShamanSpiritCombat.threat(owner), true);
    }

    /**
     * Checks whether an ability fits the current situation, picks its target, charges its cost and
     * starts the wind-up. Each case may replace the default target (the threat) or refuse.
     * payAbility runs only after every check has passed, so a refused ability costs nothing. On
     * success the spirit enters HEALING, PROTECTING or ATTACKING for 16 ticks if the ability is
     * strong, or 10 otherwise, and method_6007 releases it once that timer reaches zero.
     */
    private boolean prepare(
        class_3222 owner,
        ShamanSpiritAbility ability,
        class_1309 threat,
        boolean commanded
    ) {
        class_1309 target = threat;
        boolean ownerCritical = ShamanSpiritTactics.critical(owner.method_6032(), owner.method_6063());
        switch (ability) {
            case FIRE_CIRCLE, WATER_SURGE -> {
                // Area abilities need at least two threats within 4 blocks of the owner and are
                // centred on the owner.
                if (ShamanSpiritCombat.nearbyThreats(owner, owner.method_19538(), 4.0D).size() < 2) {
                    return false;
                }
                target = owner;
            }
            case LIGHTNING_GUARD -> {
                // Only while the owner is critical, aimed at whatever recentAttacker returns with
                // argument 3.
                target = ShamanSpiritManager.recentAttacker(owner, 3);
                if (!ownerCritical || target == null) {
                    return false;
                }
            }
            case LIGHTNING_CHAIN -> {
                // Needs a threat with at least two threats within 4 blocks of it.
                if (threat == null || ShamanSpiritCombat.nearbyThreats(owner, threat.method_19538(), 4.0D).size() < 2) {
                    return false;
                }
            }
            case EARTH_GUARD -> {
                // Needs an attacker found with argument 5 and is refused while the owner already
                // has class_1294.field_5907.
                if (ShamanSpiritManager.recentAttacker(owner, 5) == null || owner.method_6059(class_1294.field_5907)) {
                    return false;
                }
                target = owner;
            }
            case EARTH_RAMPART -> {
                // Allowed when the owner is critical or at least two threats are within 4 blocks,
                // and never while the owner has class_1294.field_5907.
                boolean siege = ShamanSpiritCombat.nearbyThreats(owner, owner.method_19538(), 4.0D).size() >= 2;
                if ((!ownerCritical && !siege) || owner.method_6059(class_1294.field_5907)) {
                    return false;
                }
                target = owner;
            }
            case WATER_CLEANSE -> target = ShamanSpiritCombat.cleanseTarget(owner);
            case HEALING_GLOW, HEALING_BREATH -> target = ShamanSpiritCombat.healingTarget(owner);
            // Refused while the owner is critical or anyone needs healing; otherwise it keeps the
            // threat as its target.
            case HEALING_SPARK -> {
                if (ownerCritical || ShamanSpiritCombat.healingTarget(owner) != null) {
                    return false;
                }
            }
            // Needs the owner critical, in combat and without class_1294.field_5898.
            case HEALING_INTERVENTION -> {
                if (!ownerCritical || !ShamanSpiritManager.inCombat(owner) || owner.method_6059(class_1294.field_5898)) {
                    return false;
                }
                target = owner;
            }
            default -> {
            }
        }
        // Ether abilities get an extra check that receives the commanded flag. It runs before the
        // null-target check below, so it can receive a null target.
        if (ability.isEther()
            && !ShamanEtherCombat.shouldUse(owner, this, ability, target, commanded)) {
            return false;
        }
        // Every ability needs a target. Offensive ones must also be valid threats visible from the
        // spirit's method_33571 position. Because && binds tighter than ||, support abilities need
        // only a non-null target.
        if (target == null
            || offensive(ability) && (!ShamanSpiritCombat.validThreat(owner, target)
            || !ShamanSpiritCombat.visible(owner, this.method_33571(), target))) {
            return false;
        }
        // The cost is charged last; if payAbility returns false, no state has changed.
        if (!ShamanSpiritManager.payAbility(owner, this, ability)) {
            return false;
        }

        // bolt and etherCast are reset so a new ability never carries over an earlier projectile
        // or cast.
        pending = ability;
        pendingTarget = target.method_5667();
        bolt = null;
        etherCast = null;
        // Non-offensive HEALING abilities and WATER_CLEANSE animate as HEALING. Otherwise an owner
        // target means PROTECTING and any other target means ATTACKING, so HEALING_SPARK animates
        // as ATTACKING.
        ShamanSpiritAction state =
            ability.type() == ShamanSpiritType.HEALING && !offensive(ability)
                || ability == ShamanSpiritAbility.WATER_CLEANSE
            ? ShamanSpiritAction.HEALING
            : target == owner ? ShamanSpiritAction.PROTECTING : ShamanSpiritAction.ATTACKING;
        this.action(state, ability.strong() ? 16 : 10, target.method_5628());
        return true;
    }

    /**
     * Abilities aimed at hostile targets. These must pass validThreat and the visibility test in
     * prepare, are dropped in tickBolt once the target stops being a valid threat, and are the
     * only ones whose projectiles test for entity hits. null counts as not offensive.
     */
    private static boolean offensive(ShamanSpiritAbility ability) {
        return ability != null
            && switch (ability) {
            case FIRE_ORB, WATER_WAVE, LIGHTNING_ARC, EARTH_BOLT,
                LIGHTNING_CHAIN, LIGHTNING_GUARD, HEALING_SPARK,
                ETHER_REND, ETHER_BINDINGS, ETHER_SENTENCE -> true;
            default -> false;
        };
    }

    /**
     * Abilities delivered by a travelling projectile: every non-ether offensive ability, plus
     * HEALING_GLOW and HEALING_BREATH. Everything else resolves at once in release or, for ether
     * abilities, through etherCast.
     */
    private static boolean projectile(ShamanSpiritAbility ability) {
        return ability != null
            && !ability.isEther()
            && (
            offensive(ability)
                || ability == ShamanSpiritAbility.HEALING_GLOW
                || ability == ShamanSpiritAbility.HEALING_BREATH
        );
    }

    /**
     * Looks the UUID up in the server world; a missing entity, or one that is not class_1309,
     * gives null.
     */
    private class_1309 pendingTarget(class_3218 server) {
        class_1297 entity = this.pendingTarget == null ? null : server.method_14190(this.pendingTarget);
        return entity instanceof class_1309 living ? living : null;
    }

    /**
     * Fires the prepared ability once its wind-up has finished. The target must still be alive and
     * within 24 blocks of the owner (576 squared), or the ability is dropped after its cost was
     * already charged in prepare. Ether abilities hand over to a cast object, projectile abilities
     * start a bolt at the spirit's method_33571 position, and the rest apply at once and clear.
     */
    private void release(class_3218 server, class_3222 owner) {
        class_1309 target = this.pendingTarget(server);
        if (target == null || !target.method_5805() || target.method_5858(owner) > 24.0D * 24.0D) {
            this.clearAbility();
            return;
        }
        if (pending.isEther()) {
            // If begin returns null, the ability is cancelled. Otherwise the spirit shows
            // ATTACKING for the cast's own duration, and etherCast.tick drives it from then on.
            this.etherCast = ShamanEtherCombat.begin(owner, this, pending, target);
            if (this.etherCast == null) {
                this.clearAbility();
                return;
            }
            this.action(ShamanSpiritAction.ATTACKING, this.etherCast.duration(), target.method_5628());
            ShamanSpiritManager.playSound(
                server,
                this.method_19538(),
                this.getSpiritType(),
                "cast",
                0.58F
            );
            return;
        }
        ShamanSpiritManager.playSound(server, this.method_19538(), this.getSpiritType(), "cast", 0.45F);

        // Projectile abilities keep pending set, and tickBolt resolves them over the following
        // ticks.
        if (projectile(this.pending)) {
            this.bolt = this.method_33571();
            this.boltTicks = 0;
            this.syncProjectile();
            return;
        }

        // Each instant ability reports whether it changed anything. Only a change triggers
        // meaningful, and the ability is cleared either way.
        boolean changed = switch (this.pending) {
            case FIRE_CIRCLE -> ShamanSpiritCombat.wave(
                owner,
                owner.method_19538(),
                4.0D,
                this.power() * 0.60F,
                ShamanSpiritType.FIRE
            );
            case WATER_SURGE -> ShamanSpiritCombat.wave(
                owner,
                owner.method_19538(),
                4.0D,
                0.75F,
                ShamanSpiritType.WATER
            );
            case EARTH_GUARD -> ShamanSpiritCombat.protect(
                owner,
                ShamanSpiritManager.protectionDuration(owner, 100),
                0
            );
            case EARTH_RAMPART -> ShamanSpiritCombat.protect(
                owner,
                ShamanSpiritManager.protectionDuration(owner, 120),
                1
            );
            // Cleansing applies only when the target is a class_3222 player.
            case WATER_CLEANSE -> target instanceof class_3222 player && ShamanSpiritCombat.cleanse(owner, player);
            // Succeeds if either the protection or the class_1294.field_5898 effect took hold. The
            // 80-tick effect is added only when the owner does not already have it.
            case HEALING_INTERVENTION -> {
                boolean success = ShamanSpiritCombat.protect(
                    owner,
                    ShamanSpiritManager.protectionDuration(owner, 80),
                    0
                );
                if (!owner.method_6059(class_1294.field_5898)) {
                    success |= owner.method_6092(new class_1293(class_1294.field_5898, 80, 0));
                }
                yield success;
            }
            default -> false;
        };
        if (changed) {
            meaningful(server, owner, target.method_19538());
        }
        this.clearAbility();
    }

    /**
     * Moves the projectile one step per tick toward a point 0.55 times method_5751 above the
     * target's position, at 1.20 blocks per tick for LIGHTNING abilities and 0.65 otherwise. When
     * the remaining distance is at most one step, it lands exactly on that point: a lightning bolt
     * 3 blocks from a still target moves 1.2, then 1.2, then snaps the last 0.6 and impacts on the
     * third tick. The bolt is dropped on the 51st step, since the pre-increment then exceeds 50.
     */
    private void tickBolt(class_3218 server, class_3222 owner) {
        class_1309 target = this.pendingTarget(server);
        if (target == null
            || !target.method_5805()
            || ++this.boltTicks > 50
            || target.method_5858(owner) > 24.0D * 24.0D
            || offensive(this.pending) && !ShamanSpiritCombat.validThreat(owner, target)) {
            this.clearAbility();
            return;
        }
        class_243 targetPosition = target.method_19538().method_1031(0.0D, target.method_5751() * 0.55D, 0.0D);
        double speed = this.pending.type() == ShamanSpiritType.LIGHTNING ? 1.20D : 0.65D;
        class_243 direction = targetPosition.method_1020(this.bolt);
        class_243 next = direction.method_1033() <= speed
            ? targetPosition
            : this.bolt.method_1019(direction.method_1029().method_1021(speed));
        // The projectile stops when method_22340 rejects the block position of its next point.
        if (!server.method_22340(class_2338.method_49638(next))) {
            this.clearAbility();
            return;
        }
        // Terrain along this step's segment ends the projectile with a 6-particle burst at the hit
        // point, before any entity test.
        class_3965 terrainHit = server.method_17742(new class_3959(
            this.bolt,
            next,
            class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348,
            this
        ));
        if (terrainHit.method_17783() != class_239.class_240.field_1333) {
            ShamanSpiritCombat.burst(server, terrainHit.method_17784(), this.getSpiritType(), 6);
            this.clearAbility();
            return;
        }
        // Offensive projectiles can strike any living entity other than the owner and the spirit
        // along the segment, searched in a box grown by 0.4. The entity found takes the impact
        // instead of the intended target.
        if (offensive(this.pending)) {
            class_3966 entityHit = class_1675.method_18075(
                this,
                this.bolt,
                next,
                new class_238(this.bolt, next).method_1014(0.4D),
                entity -> entity instanceof class_1309 && entity != owner && entity != this,
                this.bolt.method_1025(next) + 1.0D
            );
            if (entityHit != null && entityHit.method_17782() instanceof class_1309 living) {
                this.impact(server, owner, living);
                return;
            }
        }
        // Trail particles and the synced offset are updated before the arrival test. Within 0.30
        // squared distance, about 0.55 blocks, the target itself is hit.
        ShamanSpiritCombat.burst(server, next, this.getSpiritType(), 2);
        this.bolt = next;
        this.syncProjectile();
        if (next.method_1025(targetPosition) < 0.30D) {
            this.impact(server, owner, target);
        }
    }

    /**
     * Applies a projectile's effect and then always clears the ability. Healing projectiles heal
     * only player targets, with base 3 for HEALING_BREATH and 2 otherwise, scaled by the owner's
     * mastery. Damage is the spirit's power scaled by the ability's type: with power 10, WATER
     * deals 4, EARTH deals 7 and other types deal 10, while HEALING_SPARK uses healingAttack.
     */
    private void impact(class_3218 server, class_3222 owner, class_1309 target) {
        boolean changed;
        if (this.pending.type() == ShamanSpiritType.HEALING && this.pending != ShamanSpiritAbility.HEALING_SPARK) {
            float base = this.pending == ShamanSpiritAbility.HEALING_BREATH ? 3.0F : 2.0F;
            float power = ShamanProgressionPolicy.healingPower(base, ShamanSpiritManager.mastery(owner));
            changed = target instanceof class_3222 player && ShamanSpiritCombat.heal(owner, player, power);
        } else {
            float amount = this.pending == ShamanSpiritAbility.HEALING_SPARK
                ? ShamanMasteryPolicy.healingAttack(this.power())
                : this.pending.type() == ShamanSpiritType.WATER ? this.power() * 0.40F
                : this.pending.type() == ShamanSpiritType.EARTH ? this.power() * 0.70F
                : this.power();
            changed = ShamanSpiritCombat.hit(owner, this, target, amount, this.getSpiritType());
            // On a successful hit, LIGHTNING_GUARD adds class_1294.field_5909 at amplifier 1,
            // lasting 12 ticks on players and 20 on other entities.
            if (changed && this.pending == ShamanSpiritAbility.LIGHTNING_GUARD) {
                target.method_6092(new class_1293(
                    class_1294.field_5909,
                    target instanceof class_3222 ? 12 : 20,
                    1
                ));
            }
            // Chain lightning reaches at most two more threats within 4 blocks of the first
            // target, with a counter starting at 1. At 10 damage the first extra target takes 6
            // and the second 3.5; targets is then 3 and the rest are skipped. Extra hits happen
            // only if the first hit changed something, and they follow the order of nearbyThreats.
            if (changed && this.pending == ShamanSpiritAbility.LIGHTNING_CHAIN) {
                int targets = 1;
                for (class_1309 next : ShamanSpiritCombat.nearbyThreats(
                    owner,
                    target.method_19538(),
                    4.0D
                )) {
                    if (next != target && targets < 3) {
                        ShamanSpiritCombat.hit(
                            owner,
                            this,
                            next,
                            amount * (targets++ == 1 ? 0.60F : 0.35F),
                            this.getSpiritType()
                        );
                    }
                }
            }
        }
        if (changed) {
            meaningful(server, owner, target.method_19538());
        }
        this.clearAbility();
    }

    /**
     * Feedback for an ability that actually changed something: a 16-particle burst 0.8 above the
     * position, and a manager notification named after the lower-cased pending ability. Callers
     * run it before clearAbility, so pending is normally still set, and the fixed fallback name is
     * used only when it is null.
     */
    private void meaningful(class_3218 server, class_3222 owner, class_243 position) {
        ShamanSpiritCombat.burst(
            server,
            position.method_1031(0.0D, 0.80D, 0.0D),
            this.getSpiritType(),
            16
        );
        ShamanSpiritManager.onMeaningfulEffect(
            owner,
            this,
            this.pending == null ? "capacite" : this.pending.name().toLowerCase(Locale.ROOT)
        );
    }

    /**
     * Resets all ability state together and clears the projectile flag. IDLE is written only when
     * the spirit is not already idle, because action also rewrites ACTION_START.
     */
    private void clearAbility() {
        this.pending = null;
        this.pendingTarget = null;
        this.bolt = null;
        this.etherCast = null;
        this.syncProjectile();
        if (this.getSpiritAction() != ShamanSpiritAction.IDLE) {
            this.action(ShamanSpiritAction.IDLE, 0, -1);
        }
    }

    /**
     * Current value of the field_23721 attribute set by configure and updateProgression, or 0 when
     * the attribute is missing.
     */
    private float power() {
        class_1324 damage = this.method_5996(class_5134.field_23721);
        return damage == null ? 0.0F : (float) damage.method_6201();
    }

    public Optional<UUID> getOwnerUuid() {
        return this.field_6011.method_12789(OWNER_UUID);
    }

    public ShamanSpiritType getSpiritType() {
        return ShamanSpiritType.fromTrackedOrdinal(this.field_6011.method_12789(SPIRIT_TYPE));
    }

    public ShamanSpiritForm getSpiritForm() {
        return ShamanSpiritForm.fromTrackedOrdinal(this.field_6011.method_12789(SPIRIT_FORM));
    }

    public int getMastery() {
        return this.field_6011.method_12789(MASTERY);
    }

    /**
     * Server-only: a client-side call returns at once. Mastery is always clamped and stored, but a
     * non-finite health or damage value is skipped and that attribute keeps its value. Current
     * health is lowered to a smaller new maximum but never raised to a larger one.
     */
    public void updateProgression(int mastery, float maximumHealth, float attackDamage) {
        if (this.method_37908().field_9236) {
            return;
        }
        this.field_6011.method_12778(MASTERY, ShamanSpiritPolicy.clampMastery(mastery));
        class_1324 health = this.method_5996(class_5134.field_23716);
        if (health != null && Float.isFinite(maximumHealth)) {
            health.method_6192(Math.max(1.0F, maximumHealth));
        }
        class_1324 attack = this.method_5996(class_5134.field_23721);
        if (attack != null && Float.isFinite(attackDamage)) {
            attack.method_6192(Math.max(0.0F, attackDamage));
        }
        if (this.method_6032() > this.method_6063()) {
            this.method_6033(this.method_6063());
        }
    }

    public int getSpiritSlot() {
        return this.field_6011.method_12789(SLOT);
    }

    public boolean isAncestral() {
        return this.getSpiritType() == ShamanSpiritType.ANCESTRAL;
    }

    public ShamanSpiritAction getSpiritAction() {
        return ShamanSpiritAction.fromOrdinal(this.field_6011.method_12789(ACTION));
    }

    public int getActionTargetId() {
        return this.field_6011.method_12789(ACTION_TARGET);
    }

    public int getActionDurationTicks() {
        return this.field_6011.method_12789(ACTION_DURATION);
    }

    /**
     * Remaining ticks are the duration minus the world ticks since ACTION_START, never below 0. A
     * 16-tick action started at tick 1000 has 6 left at 1010 and 0 from 1016 on. A clock earlier
     * than the start counts as zero elapsed.
     */
    public int getActionTicksRemaining() {
        long age = Math.max(0L, this.method_37908().method_8510() - this.field_6011.method_12789(ACTION_START));
        return Math.max(0, this.getActionDurationTicks() - (int) age);
    }

    /**
     * Fraction of the action elapsed, including the partial tick, clamped to 0..1; actions of
     * length zero report 1. A 20-tick action 5 ticks in with tickDelta 0.5 gives 5.5 / 20 = 0.275.
     */
    public float getActionProgress(float tickDelta) {
        int duration = this.getActionDurationTicks();
        if (duration <= 0) {
            return 1.0F;
        }
        double elapsed = this.method_37908().method_8510()
            - this.field_6011.method_12789(ACTION_START)
            + tickDelta;
        return Math.max(0.0F, Math.min(1.0F, (float) (elapsed / duration)));
    }

    public boolean isConverging() {
        return this.field_6011.method_12789(CONVERGING);
    }

    public boolean isAbilityProjectileReleased() {
        return this.field_6011.method_12789(PROJECTILE_RELEASED);
    }

    /**
     * Adds the tracked offset back onto the spirit's current position. The offsets keep their last
     * values after the released flag is cleared.
     */
    public class_243 getAbilityProjectilePosition() {
        return this.method_19538().method_1031(
            this.field_6011.method_12789(PROJECTILE_X),
            this.field_6011.method_12789(PROJECTILE_Y),
            this.field_6011.method_12789(PROJECTILE_Z)
        );
    }

    /**
     * Stores the bolt as an offset from the spirit, as floats: a spirit at (10, 64, 10) with a
     * bolt at (12, 65, 9) stores (2, 1, -1). With no bolt, only the flag is cleared.
     */
    private void syncProjectile() {
        if (this.bolt == null) {
            this.field_6011.method_12778(PROJECTILE_RELEASED, false);
            return;
        }
        class_243 local = this.bolt.method_1020(this.method_19538());
        this.field_6011.method_12778(PROJECTILE_X, (float) local.field_1352);
        this.field_6011.method_12778(PROJECTILE_Y, (float) local.field_1351);
        this.field_6011.method_12778(PROJECTILE_Z, (float) local.field_1350);
        this.field_6011.method_12778(PROJECTILE_RELEASED, true);
    }

    /**
     * Uses the off hand only when it holds the shaman focus and the main hand does not; every
     * other case uses the main hand.
     */
    public static class_243 relicPosition(class_1657 owner, float tickDelta) {
        class_1268 hand = !owner.method_6047().method_31574(ModItems.SHAMAN_FOCUS)
            && owner.method_6079().method_31574(ModItems.SHAMAN_FOCUS)
            ? class_1268.field_5810
            : class_1268.field_5808;
        return relicPosition(owner, hand, tickDelta);
    }

    /**
     * Point beside the chosen hand: 0.59 of the owner's height above the interpolated position,
     * 0.27 sideways and 0.24 along the look vector. The sideways sign is +1 when the main arm is
     * class_1306.field_6183 and -1 otherwise, and it flips for the off hand, so the two hands land
     * on opposite sides.
     */
    public static class_243 relicPosition(
        class_1657 owner,
        class_1268 hand,
        float tickDelta
    ) {
        class_243 look = owner.method_5828(tickDelta);
        class_243 right = new class_243(-look.field_1350, 0.0D, look.field_1352).method_1029();
        int side = owner.method_6068() == class_1306.field_6183 ? 1 : -1;
        if (hand == class_1268.field_5810) {
            side = -side;
        }
        return owner.method_30950(tickDelta)
            .method_1031(0.0D, owner.method_17682() * 0.59D, 0.0D)
            .method_1019(right.method_1021(0.27D * side))
            .method_1019(look.method_1021(0.24D));
    }

    public boolean isReturning() {
        return this.getSpiritAction() == ShamanSpiritAction.RETURNING;
    }

    /**
     * Writes all four action values at once and stamps the current world tick as the start.
     * Durations are clamped to 0..1200, so 2000 becomes 1200 and a negative value becomes 0.
     */
    private void action(
        ShamanSpiritAction action,
        int duration,
        int targetEntityId
    ) {
        this.field_6011.method_12778(ACTION, action.ordinal());
        this.field_6011.method_12778(ACTION_START, this.method_37908().method_8510());
        this.field_6011.method_12778(
            ACTION_DURATION,
            Math.max(0, Math.min(1_200, duration))
        );
        this.field_6011.method_12778(ACTION_TARGET, targetEntityId);
    }

    /**
     * Starts the flight back to the relic; ignored if already returning or not on a server world.
     * The duration comes from the current distance to the owner and is adjusted for mastery when
     * the owner is found. With no owner, the distance counts as 0 and the target id is -1.
     * tickReturn then flies the spirit until the timer ends.
     */
    public void beginReturn() {
        if (this.isReturning() || !(this.method_37908() instanceof class_3218 world)) {
            return;
        }
        this.pending = null;
        this.bolt = null;
        this.pendingTarget = null;
        this.etherCast = null;
        this.syncProjectile();
        class_3222 owner = this.getOwnerUuid()
            .map(uuid -> world.method_8503().method_3760().method_14602(uuid))
            .orElse(null);
        double distance = owner == null ? 0.0D : Math.sqrt(this.method_5858(owner));
        int duration = ShamanSpiritTactics.returnDuration(distance);
        if (owner != null) {
            duration = ShamanMastery.returnTicks(owner, duration);
        }
        this.field_5960 = true;
        this.action(
            ShamanSpiritAction.RETURNING,
            duration,
            owner == null ? -1 : owner.method_5628()
        );
        ShamanSpiritManager.playSound(
            world,
            this.method_19538(),
            this.getSpiritType(),
            "return",
            0.45F
        );
    }

    /**
     * Cancels any ability and holds the spirit in CONVERGING for the given duration, during which
     * method_6007 blocks new abilities. It is ignored while returning, so a return is never
     * overridden.
     */
    public void beginConvergence(int duration) {
        if (this.isReturning()) {
            return;
        }
        this.pending = null;
        this.bolt = null;
        this.pendingTarget = null;
        this.etherCast = null;
        this.syncProjectile();
        this.action(ShamanSpiritAction.CONVERGING, duration, -1);
    }

    /**
     * Sets velocity straight toward the relic point at 28% of the remaining distance per tick, up
     * to 0.65: from 1 block away the step is 0.28, and from 3 blocks it is capped at 0.65. Arrival
     * is decided by the timer, not by distance; when the timer runs out, a burst and a sound play
     * at the relic point and the spirit is discarded.
     */
    private void tickReturn(class_3218 server, class_3222 owner) {
        class_243 destination = relicPosition(owner, 1.0F);
        class_243 delta = destination.method_1020(this.method_19538());
        class_243 direction = delta.method_1029();
        double step = Math.min(0.65D, delta.method_1033() * 0.28D);
        this.method_18799(direction.method_1021(step));
        if (delta.method_37268() > 0.0025D) {
            float yaw = (float) Math.toDegrees(Math.atan2(delta.field_1350, delta.field_1352)) - 90.0F;
            this.method_36456(class_3532.method_15388(this.method_36454(), yaw, 24.0F));
            this.method_5636(this.method_36454());
            this.method_5847(this.method_36454());
        }
        if (this.field_6012 % 3 == 0) {
            ShamanSpiritCombat.burst(
                server,
                this.method_19538(),
                this.getSpiritType(),
                3
            );
        }
        if (this.getActionTicksRemaining() == 0) {
            ShamanSpiritCombat.burst(server, destination, this.getSpiritType(), 10);
            ShamanSpiritManager.playSound(
                server,
                destination,
                this.getSpiritType(),
                "dismiss",
                0.40F
            );
            ShamanSpiritManager.discardInvalid(this);
        }
    }

    /**
     * Rejects null or non-positive damage, sources that method_5679 reports, and any damage while
     * returning or appearing. Damage whose method_5529 entity has the owner's UUID is ignored too,
     * so the owner cannot hurt their own spirit.
     */
    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (source == null
            || amount <= 0.0F
            || this.method_5679(source)
            || this.isReturning()
            || this.getSpiritAction() == ShamanSpiritAction.APPEARING) {
            return false;
        }
        if (source.method_5529() != null
            && this.getOwnerUuid()
            .filter(source.method_5529().method_5667()::equals)
            .isPresent()) {
            return false;
        }
        return super.method_5643(source, amount);
    }

    /**
     * On the server, the manager is told of the death before the inherited death handling runs.
     */
    @Override
    public void method_6078(class_1282 source) {
        if (!this.method_37908().field_9236) {
            ShamanSpiritManager.onSpiritDeath(this);
        }
        super.method_6078(source);
    }

    @Override
    public void method_5652(class_2487 nbt) {
        // Spirit state is not written to saves.
    }

    @Override
    public void method_5749(class_2487 nbt) {
        // Spirit state is not read from saves.
    }

    protected void method_16077(class_1282 source, boolean causedByPlayer) {
        // Spirits drop no loot.
    }

    public boolean method_5733() {
        return false;
    }

    public boolean method_5974(double distance) {
        return false;
    }
}
