// Stand-in for the game (Yarn: entity.Entity), written from the mod's callers.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * An entity held in plain fields: type, id, UUID, world, position, rotation, velocity, flags,
 * command tags, custom name, vehicle and passengers. Movement is not simulated beyond what the
 * callers set and the game's move, stopped by block shapes; a tick ages the entity and ticks its
 * fire and air.
 */
public abstract class class_1297 implements class_5568, class_2165, class_1275 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    private final class_1299<?> field_5961; // type
    private int field_5986; // id
    protected UUID field_6021 = UUID.randomUUID(); // uuid
    protected String field_5981 = field_6021.toString(); // uuidString
    private class_1937 field_6002; // world
    private class_243 field_22467 = class_243.field_1353; // pos
    private class_2338 field_22468 = class_2338.field_10980; // blockPos
    public double field_6014; // prevX
    public double field_6036; // prevY
    public double field_5969; // prevZ
    private float field_6031; // yaw
    private float field_5965; // pitch
    public float field_5982; // prevYaw
    public float field_6004; // prevPitch
    private class_243 field_18276 = class_243.field_1353; // velocity
    private boolean field_5952; // onGround
    public boolean field_6037; // velocityModified
    public boolean field_5960; // noClip
    public int field_6012; // age
    public float field_6017; // fallDistance
    public int field_6008; // timeUntilRegen
    public float field_5973; // horizontalSpeed
    public float field_6039; // prevHorizontalSpeed
    protected final class_5819 field_5974 = class_5819.method_43047(); // random
    protected final class_2945 field_6011; // dataTracker
    private class_1297.class_5529 field_26995; // removalReason
    private final Set<String> field_6029 = new HashSet<>(); // commandTags
    private class_2561 customName;
    private boolean customNameVisible;
    /**
     * These flags, the custom name, air and frozen ticks are plain fields here; the game keeps
     * them in the data tracker so that they reach clients.
     */
    private boolean invisible;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean glowing;
    private int fireTicks = -1;
    private int air = 300;
    private int frozenTicks;
    private class_1297 field_6034; // vehicle
    private final List<class_1297> field_5979 = new ArrayList<>(); // passengerList
    private class_4050 pose = class_4050.field_18076;
    private class_4048 field_18065; // dimensions
    private float field_18066; // standingEyeHeight
    private class_238 field_6005; // boundingBox

    public class_1297(class_1299<?> type, class_1937 world) {
        this.field_5961 = type;
        this.field_6002 = world;
        this.field_5986 = CURRENT_ID.incrementAndGet();
        this.field_18065 = type != null ? type.method_18386() : class_4048.method_18385(0.6F, 1.8F);
        // Sets the eye height to 85% of the height without calling the overridable eye-height
        // method, which the game's constructor calls; an override counts here only after the
        // dimensions are recalculated.
        this.field_18066 = field_18065.field_18068 * 0.85F;
        this.field_6005 = field_18065.method_30757(field_22467);
        this.field_6011 = new class_2945(this);
        method_5693();
        method_5814(0.0D, 0.0D, 0.0D);
    }

    protected abstract void method_5693(); // initDataTracker

    protected abstract void method_5749(class_2487 nbt); // readCustomDataFromNbt

    protected abstract void method_5652(class_2487 nbt); // writeCustomDataToNbt

    public void method_5674(class_2940<?> data) {} // onTrackedDataSet

    public class_2945 method_5841() { return field_6011; } // getDataTracker

    public class_1299<?> method_5864() { return field_5961; } // getType

    // ---- identity and names

    @Override public int method_5628() { return field_5986; } // getId

    public void method_5838(int id) { this.field_5986 = id; } // setId

    @Override public UUID method_5667() { return field_6021; } // getUuid

    public void method_5826(UUID uuid) { this.field_6021 = uuid; this.field_5981 = uuid.toString(); } // setUuid

    public String method_5845() { return field_5981; } // getUuidAsString

    @Override public class_2561 method_5477() { // getName
        return customName != null ? customName : method_23315();
    }

    protected class_2561 method_23315() { return field_5961 != null ? field_5961.method_5897() : class_2561.method_43470(getClass().getSimpleName()); } // getDefaultName

    @Override public class_2561 method_5476() { return method_5477(); } // getDisplayName

    @Override public class_2561 method_5797() { return customName; } // getCustomName

    @Override public boolean method_16914() { return customName != null; } // hasCustomName

    public void method_5665(class_2561 name) { this.customName = name; } // setCustomName

    public String method_5820() { return method_5477().getString(); } // getEntityName

    public boolean method_5807() { return customNameVisible; } // isCustomNameVisible

    public void method_5880(boolean visible) { this.customNameVisible = visible; } // setCustomNameVisible

    public boolean method_5733() { return customNameVisible && customName != null; } // shouldRenderName

    public Set<String> method_5752() { return field_6029; } // getCommandTags

    public boolean method_5780(String tag) { return field_6029.size() < 1024 && field_6029.add(tag); } // addCommandTag

    public boolean method_5738(String tag) { return field_6029.remove(tag); } // removeScoreboardTag

    // ---- world and position

    public class_1937 method_37908() { return field_6002; } // getWorld

    void setWorld(class_1937 world) { this.field_6002 = world; }

    public net.minecraft.server.MinecraftServer method_5682() { return field_6002 == null ? null : field_6002.method_8503(); } // getServer

    public class_243 method_19538() { return field_22467; } // getPos

    public final double method_23317() { return field_22467.field_1352; } // getX

    public final double method_23318() { return field_22467.field_1351; } // getY

    public final double method_23321() { return field_22467.field_1350; } // getZ

    public double method_23323(double heightScale) { return field_22467.field_1351 + method_17682() * heightScale; } // getBodyY

    public double method_23320() { return field_22467.field_1351 + field_18066; } // getEyeY

    public double method_23322(double widthScale) { return method_23317() + method_17681() * (2.0D * field_5974.method_43058() - 1.0D) * widthScale; } // getParticleX

    public double method_23319() { return method_23323(field_5974.method_43058()); } // getRandomBodyY

    public double method_23325(double widthScale) { return method_23321() + method_17681() * (2.0D * field_5974.method_43058() - 1.0D) * widthScale; } // getParticleZ

    public final class_243 method_33571() { return new class_243(method_23317(), method_23320(), method_23321()); } // getEyePos

    /**
     * Ignores tickDelta here; the game interpolates between the previous and the current position
     * before adding the eye height.
     */
    public final class_243 method_5836(float tickDelta) { return method_33571(); } // getCameraPosVec

    public final class_243 method_30950(float tickDelta) { // getLerpedPos
        double x = field_6014 + (method_23317() - field_6014) * tickDelta;
        double y = field_6036 + (method_23318() - field_6036) * tickDelta;
        double z = field_5969 + (method_23321() - field_5969) * tickDelta;
        return new class_243(x, y, z);
    }

    @Override public class_2338 method_24515() { return field_22468; } // getBlockPos

    public int method_31477() { return field_22468.method_10263(); } // getBlockX

    public int method_31478() { return field_22468.method_10264(); } // getBlockY

    public int method_31479() { return field_22468.method_10260(); } // getBlockZ

    public class_2338 method_43260() { return class_2338.method_49637(method_23317(), method_23318() - 0.2D, method_23321()); } // getLandingPos

    public final void method_23327(double x, double y, double z) { // setPos
        this.field_22467 = new class_243(x, y, z);
        this.field_22468 = class_2338.method_49637(x, y, z);
    }

    public void method_5814(double x, double y, double z) { // setPosition
        method_23327(x, y, z);
        method_5857(field_18065.method_30757(field_22467));
    }

    public final void method_33574(class_243 pos) { method_5814(pos.field_1352, pos.field_1351, pos.field_1350); } // setPosition

    public void method_22862() { // resetPosition
        this.field_6014 = method_23317();
        this.field_6036 = method_23318();
        this.field_5969 = method_23321();
        this.field_5982 = field_6031;
        this.field_6004 = field_5965;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) { // refreshPositionAndAngles
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        method_22862();
    }

    public void method_24203(double x, double y, double z) { method_5814(x, y, z); } // refreshPositionAfterTeleport

    public void method_29495(class_243 pos) { method_24203(pos.field_1352, pos.field_1351, pos.field_1350); } // refreshPositionAfterTeleport

    public void method_5859(double x, double y, double z) { // requestTeleport
        method_5808(x, y, z, field_6031, field_5965);
        for (class_1297 passenger : new ArrayList<>(field_5979)) passenger.method_5814(x, y + method_5621(), z);
    }

    public void method_5759(double x, double y, double z, float yaw, float pitch, int interpolationSteps, boolean interpolate) { // updateTrackedPositionAndAngles
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
    }

    public float method_36454() { return field_6031; } // getYaw

    public void method_36456(float yaw) { // setYaw
        if (!Float.isFinite(yaw)) return;
        this.field_6031 = yaw;
    }

    public float method_36455() { return field_5965; } // getPitch

    public void method_36457(float pitch) { // setPitch
        if (!Float.isFinite(pitch)) return;
        this.field_5965 = pitch;
    }

    public float method_5791() { return 0.0F; } // getHeadYaw

    public void method_5847(float headYaw) {} // setHeadYaw

    public void method_5636(float bodyYaw) {} // setBodyYaw

    public class_2350 method_5735() { return class_2350.method_10150(field_6031); } // getHorizontalFacing

    /** The look direction for a pitch and yaw (degrees). */
    protected final class_243 method_5631(float pitch, float yaw) { // getRotationVector
        float f = pitch * ((float) Math.PI / 180F);
        float g = -yaw * ((float) Math.PI / 180F);
        float h = (float) Math.cos(g);
        float i = (float) Math.sin(g);
        float j = (float) Math.cos(f);
        float k = (float) Math.sin(f);
        return new class_243(i * j, -k, h * j);
    }

    /**
     * Uses the current pitch and yaw; the game interpolates them from the previous rotation by
     * tickDelta.
     */
    public class_243 method_5828(float tickDelta) { return method_5631(method_36455(), method_36454()); } // getRotationVec

    public final class_243 method_5720() { return method_5828(1.0F); } // getRotationVector

    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) { // raycast
        class_243 start = method_5836(tickDelta);
        class_243 end = start.method_1019(method_5828(tickDelta).method_1021(maxDistance));
        return field_6002.method_17742(new class_3959(start, end, class_3959.class_3960.field_17559,
                includeFluids ? class_3959.class_242.field_1345 : class_3959.class_242.field_1348, this));
    }

    // ---- distances

    public float method_5739(class_1297 entity) { return (float) Math.sqrt(method_5858(entity)); } // distanceTo

    public double method_5858(class_1297 entity) { return method_5649(entity.method_23317(), entity.method_23318(), entity.method_23321()); } // squaredDistanceTo

    public double method_5707(class_243 vector) { return method_5649(vector.field_1352, vector.field_1351, vector.field_1350); } // squaredDistanceTo

    public double method_5649(double x, double y, double z) { // squaredDistanceTo
        double dx = method_23317() - x, dy = method_23318() - y, dz = method_23321() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // ---- size and box

    public final class_238 method_5829() { return field_6005; } // getBoundingBox

    public final void method_5857(class_238 box) { this.field_6005 = box; } // setBoundingBox

    public class_238 method_5830() { return field_6005; } // getVisibilityBoundingBox

    public float method_17681() { return field_18065.field_18067; } // getWidth

    public float method_17682() { return field_18065.field_18068; } // getHeight

    public class_4048 method_18377(class_4050 pose) { return field_5961 != null ? field_5961.method_18386() : field_18065; } // getDimensions

    public void method_18382() { // calculateDimensions
        this.field_18065 = method_18377(pose);
        this.field_18066 = method_18378(pose, field_18065);
        method_5857(field_18065.method_30757(field_22467));
    }

    protected float method_18378(class_4050 pose, class_4048 dimensions) { return dimensions.field_18068 * 0.85F; } // getEyeHeight

    public final float method_5751() { return field_18066; } // getStandingEyeHeight

    public class_4050 method_18376() { return pose; } // getPose

    public void method_18380(class_4050 pose) { this.pose = pose; method_18382(); } // setPose

    public float method_5871() { return 0.0F; } // getTargetingMargin

    /**
     * Fixed at 0.6 for every entity here; in the game it is a per-entity value that is zero for a
     * plain entity until it is set.
     */
    public float method_49476() { return 0.6F; } // getStepHeight

    // ---- motion

    public class_243 method_18798() { return field_18276; } // getVelocity

    public void method_18799(class_243 velocity) { this.field_18276 = velocity; } // setVelocity

    public void method_18800(double x, double y, double z) { method_18799(new class_243(x, y, z)); } // setVelocity

    public void method_5762(double x, double y, double z) { // addVelocity
        method_18799(field_18276.method_1031(x, y, z));
        this.field_6037 = true;
    }

    public boolean method_24828() { return field_5952; } // isOnGround

    /**
     * Moves the entity by the movement as its collisions allow it (none with noClip); on the ground when a downward
     * movement was stopped, as the game sets it.
     */
    public void method_5784(class_1313 type, class_243 movement) { // move
        // Unlike the game's move, this one has no entity or world-border collisions, no step-up,
        // no movement multiplier, no fall damage, no block effects and no velocity change after a
        // collision; only the position and onGround change.
        class_243 moved = field_5960 ? movement : method_17835(movement);
        if (moved.method_1027() > 1.0E-7D) method_5814(method_23317() + moved.field_1352, method_23318() + moved.field_1351, method_23321() + moved.field_1350);
        if (!field_5960) this.field_5952 = moved.field_1351 != movement.field_1351 && movement.field_1351 < 0.0D;
    }

    /** The movement as the block shapes let the bounding box go (no entity of the stand-in collides, none steps up). */
    class_243 method_17835(class_243 movement) { // adjustMovementForCollisions
        return movement.method_1027() == 0.0D ? movement : method_20736(this, movement, method_5829(), field_6002, List.of());
    }

    /** The movement stopped by the given shapes and the blocks' on its way: Y first, then the larger of X and Z. */
    public static class_243 method_20736(class_1297 entity, class_243 movement, class_238 box, class_1937 world, List<class_265> collisions) { // adjustMovementForCollisions
        List<class_265> shapes = new ArrayList<>(collisions);
        world.method_20812(entity, box.method_18804(movement)).forEach(shapes::add);
        double x = movement.field_1352, y = class_259.method_1085(class_2350.class_2351.field_11052, box, shapes, movement.field_1351), z = movement.field_1350;
        box = box.method_989(0.0D, y, 0.0D);
        boolean zFirst = Math.abs(x) < Math.abs(z);
        if (zFirst) box = box.method_989(0.0D, 0.0D, z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z));
        box = box.method_989(x = class_259.method_1085(class_2350.class_2351.field_11048, box, shapes, x), 0.0D, 0.0D);
        if (!zFirst) z = class_259.method_1085(class_2350.class_2351.field_11051, box, shapes, z);
        return new class_243(x, y, z);
    }

    public void method_24830(boolean onGround) { this.field_5952 = onGround; } // setOnGround

    public boolean method_5740() { return noGravity; } // hasNoGravity

    public void method_5875(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity

    /**
     * Always false here; the game asks a controlling player passenger and, without one, whether
     * the world is the server's.
     */
    public boolean method_5787() { return false; } // isLogicalSideForUpdatingMovement

    // ---- flags

    public boolean method_5767() { return invisible; } // isInvisible

    public void method_5648(boolean invisible) { this.invisible = invisible; } // setInvisible

    /**
     * Skips the game's team check, under which a teammate on a team that shows friendly invisibles
     * sees the entity.
     */
    public boolean method_5756(class_1657 player) { return player.method_7325() ? false : invisible; } // isInvisibleTo

    public boolean method_5701() { return silent; } // isSilent

    public void method_5803(boolean silent) { this.silent = silent; } // setSilent

    public boolean method_5655() { return invulnerable; } // isInvulnerable

    public void method_5684(boolean invulnerable) { this.invulnerable = invulnerable; } // setInvulnerable

    /**
     * Ignores the source here; in the game an invulnerable entity still takes damage from sources
     * tagged to bypass invulnerability and from a creative-mode player.
     */
    public boolean method_5679(class_1282 damageSource) { return method_31481() || invulnerable; } // isInvulnerableTo

    public boolean method_5715() { return sneaking; } // isSneaking

    public void method_5660(boolean sneaking) { this.sneaking = sneaking; } // setSneaking

    public boolean method_21752() { return sneaking; } // isDescending

    public boolean method_5624() { return sprinting; } // isSprinting

    public void method_5728(boolean sprinting) { this.sprinting = sprinting; } // setSprinting

    public boolean method_5681() { return swimming; } // isSwimming

    public void method_5796(boolean swimming) { this.swimming = swimming; } // setSwimming

    public boolean method_5851() { return glowing; } // isGlowing

    public void method_5834(boolean glowing) { this.glowing = glowing; } // setGlowing

    public boolean method_7325() { return false; } // isSpectator

    public boolean method_5805() { return !method_31481(); } // isAlive

    public boolean method_30948() { return false; } // isCollidable

    public boolean method_5810() { return false; } // isPushable

    public boolean method_5863() { return false; } // canHit

    public boolean method_5732() { return true; } // isAttackable

    public boolean method_5822() { return true; } // canUsePortals

    public boolean method_5640(double distance) { // shouldRender
        double d = method_5829().method_995();
        if (Double.isNaN(d)) d = 1.0D;
        d *= 64.0D;
        return distance < d * d;
    }

    public boolean method_5722(class_1297 other) { return method_5781() != null && method_5781() == other.method_5781(); } // isTeammate

    public class_270 method_5781() { // getScoreboardTeam
        net.minecraft.server.MinecraftServer server = method_5682();
        // Asks the server's scoreboard and gives null without a server; the game asks the world's
        // scoreboard, which a client world has too.
        return server == null ? null : server.method_3845().method_1164(method_5820());
    }

    public int method_22861() { // getTeamColorValue
        class_270 team = method_5781();
        return team != null && team.method_1202().method_532() != null ? team.method_1202().method_532() : 16777215;
    }

    // ---- fluids, fire, air

    public boolean method_5799() { return !field_6002.method_8316(field_22468).method_15769() && field_6002.method_8316(field_22468).method_39360(class_3611.WATER); } // isTouchingWater

    public boolean method_5721() { return method_5799() || field_6002.method_8419() && field_6002.method_8311(field_22468); } // isTouchingWaterOrRain

    public boolean method_5869() { // isSubmergedInWater
        class_2338 eye = class_2338.method_49637(method_23317(), method_23320(), method_23321());
        return field_6002.method_8316(eye).method_39360(class_3611.WATER);
    }

    public boolean method_5771() { return field_6002.method_8316(field_22468).method_39360(class_3611.LAVA); } // isInLava

    public boolean method_5675() { return true; } // isPushedByFluids

    /**
     * Tests only the single block at eye height; the game tests each block that a small box around
     * the eyes overlaps and needs its collision shape to meet that box.
     */
    public boolean method_5757() { // isInsideWall
        if (field_5960) return false;
        class_2680 state = field_6002.method_8320(class_2338.method_49637(method_23317(), method_23320(), method_23321()));
        return !state.method_26215() && state.method_26212(field_6002, field_22468);
    }

    public boolean method_5809() { return fireTicks > 0; } // isOnFire

    /**
     * Skips the game's shortening of the duration by fire protection.
     */
    public void method_5639(int seconds) { method_20803(Math.max(fireTicks, seconds * 20)); } // setOnFireFor

    public void method_20803(int fireTicks) { this.fireTicks = fireTicks; } // setFireTicks

    public int method_20802() { return fireTicks; } // getFireTicks

    public void method_5646() { method_20803(0); } // extinguish

    public int method_5669() { return air; } // getAir

    public void method_5855(int air) { this.air = air; } // setAir

    public int method_5748() { return 300; } // getMaxAir

    public int method_32312() { return frozenTicks; } // getFrozenTicks

    public void method_32317(int frozenTicks) { this.frozenTicks = frozenTicks; } // setFrozenTicks

    // ---- tick, damage, removal

    public void method_5773() { method_5670(); } // tick

    /**
     * Only counts fire down and puts it out in water; the game's base tick also deals fire damage,
     * refreshes the water and swimming state, and handles lava, portals, freezing and falling out
     * of the world.
     */
    public void method_5670() { // baseTick
        if (fireTicks > 0) fireTicks--;
        if (method_5799()) method_5646();
    }

    public boolean method_5643(class_1282 source, float amount) { return false; } // damage

    public void method_5768() { method_5650(class_1297.class_5529.field_26998); } // kill

    public void method_31472() { method_5650(class_1297.class_5529.field_26999); } // discard

    public void method_5650(class_1297.class_5529 reason) { method_31745(reason); } // remove

    public final void method_31745(class_1297.class_5529 reason) { // setRemoved
        if (field_26995 != null) return;
        this.field_26995 = reason;
        if (reason.method_31486()) method_5848();
        method_5772();
        if (field_6002 != null) field_6002.onEntityRemoved(this);
    }

    public boolean method_31481() { return field_26995 != null; } // isRemoved

    public class_1297.class_5529 method_35049() { return field_26995; } // getRemovalReason

    /**
     * Does nothing here; the game plays the sound at the entity unless it is silent.
     */
    public void method_5783(class_3414 sound, float volume, float pitch) {} // playSound

    public class_1542 method_5775(class_1799 stack) { return method_5699(stack, 0.0F); } // dropStack

    public class_1542 method_5699(class_1799 stack, float yOffset) { // dropStack
        if (stack.method_7960() || field_6002.field_9236) return null;
        class_1542 item = new class_1542(field_6002, method_23317(), method_23318() + yOffset, method_23321(), stack);
        item.method_6988();
        field_6002.method_8649(item);
        return item;
    }

    public class_8109 method_48923() { return field_6002.method_48963(); } // getDamageSources

    // ---- equipment (none by default)

    public Iterable<class_1799> method_5877() { return List.of(); } // getHandItems

    public Iterable<class_1799> method_5661() { return List.of(); } // getArmorItems

    public void method_5673(class_1304 slot, class_1799 stack) {} // equipStack

    // ---- vehicles and passengers

    public class_1297 method_5854() { return field_6034; } // getVehicle

    public boolean method_5765() { return field_6034 != null; } // hasVehicle

    public boolean method_5782() { return !field_5979.isEmpty(); } // hasPassengers

    public List<class_1297> method_5685() { return List.copyOf(field_5979); } // getPassengerList

    public class_1297 method_31483() { return field_5979.isEmpty() ? null : field_5979.get(0); } // getFirstPassenger

    public class_1297 method_5668() { // getRootVehicle
        class_1297 e = this;
        while (e.method_5765()) e = e.method_5854();
        return e;
    }

    public boolean method_5794(class_1297 entity) { return method_5668() == entity.method_5668(); } // isConnectedThroughVehicle

    public boolean method_5804(class_1297 entity) { return method_5873(entity, false); } // startRiding

    public boolean method_5873(class_1297 entity, boolean force) { // startRiding
        if (entity == field_6034 || entity == this) return false;
        for (class_1297 e = entity; e.field_6034 != null; e = e.field_6034) if (e.field_6034 == this) return false;
        // Force skips every vehicle check here; in the game a vehicle that cannot accept
        // passengers refuses even when forced, and without force a sneaking rider or one still
        // cooling down from riding is refused.
        if (!force && (!entity.method_5818(this) || !entity.method_48921())) return false;
        if (method_5765()) method_5848();
        this.field_6034 = entity;
        entity.field_5979.add(this);
        method_5814(entity.method_23317(), entity.method_23318() + entity.method_5621(), entity.method_23321());
        return true;
    }

    protected boolean method_5818(class_1297 passenger) { return field_5979.isEmpty(); } // canAddPassenger

    protected boolean method_48921() { return true; } // couldAcceptPassenger

    public void method_5848() { // stopRiding
        if (field_6034 != null) {
            class_1297 vehicle = field_6034;
            this.field_6034 = null;
            vehicle.field_5979.remove(this);
        }
    }

    public void method_5772() { for (class_1297 passenger : new ArrayList<>(field_5979)) passenger.method_5848(); } // removeAllPassengers

    public double method_5621() { return field_18065.field_18068 * 0.75D; } // getMountedHeightOffset

    @Override public Stream<class_1297> method_24204() { return Stream.concat(Stream.of(this), field_5979.stream().flatMap(class_1297::method_24204)); } // streamSelfAndPassengers

    @Override public boolean method_31746() { return (field_26995 == null || field_26995.method_31487()) && !method_5765(); } // shouldSave

    // ---- commands

    public class_2168 method_5671() { // getCommandSource
        return new class_2168(this, method_19538(), new class_241(method_36455(), method_36454()),
                field_6002 instanceof class_3218 serverWorld ? serverWorld : null, method_5691(), method_5477().getString(),
                method_5476(), method_5682(), this);
    }

    protected int method_5691() { return 0; } // getPermissionLevel

    public boolean method_5687(int permissionLevel) { return method_5691() >= permissionLevel; } // hasPermissionLevel

    @Override public void method_43496(class_2561 message) {} // sendMessage

    @Override public boolean method_9200() { return false; } // shouldReceiveFeedback

    @Override public boolean method_9202() { return false; } // shouldTrackOutput

    @Override public boolean method_9201() { return true; } // shouldBroadcastConsoleToOps

    // ---- NBT

    public class_2487 method_5647(class_2487 nbt) { // writeNbt
        // Writes fewer keys than the game, which also stores the passengers, the frozen ticks, the
        // portal cooldown and the visual-fire flag.
        nbt.method_10566("Pos", doubles(method_23317(), method_23318(), method_23321()));
        nbt.method_10566("Motion", doubles(field_18276.field_1352, field_18276.field_1351, field_18276.field_1350));
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(field_6031));
        rotation.add(class_2494.method_23244(field_5965));
        nbt.method_10566("Rotation", rotation);
        nbt.method_10548("FallDistance", field_6017);
        nbt.method_10575("Fire", (short) fireTicks);
        nbt.method_10575("Air", (short) air);
        nbt.method_10556("OnGround", field_5952);
        nbt.method_10556("Invulnerable", invulnerable);
        nbt.method_25927("UUID", field_6021);
        if (customName != null) nbt.method_10582("CustomName", class_2561.class_2562.method_10867(customName));
        if (customNameVisible) nbt.method_10556("CustomNameVisible", true);
        if (silent) nbt.method_10556("Silent", true);
        if (noGravity) nbt.method_10556("NoGravity", true);
        if (glowing) nbt.method_10556("Glowing", true);
        if (!field_6029.isEmpty()) {
            class_2499 tags = new class_2499();
            for (String tag : field_6029) tags.add(class_2519.method_23256(tag));
            nbt.method_10566("Tags", tags);
        }
        method_5652(nbt);
        return nbt;
    }

    public void method_5651(class_2487 nbt) { // readNbt
        class_2499 pos = nbt.method_10554("Pos", 6);
        class_2499 motion = nbt.method_10554("Motion", 6);
        class_2499 rotation = nbt.method_10554("Rotation", 5);
        // Takes motion and position as stored; the game zeroes any motion component above 10 in
        // size, clamps the position to the world's limits and throws on a non-finite position or
        // rotation.
        if (motion.size() == 3) method_18800(motion.method_10611(0), motion.method_10611(1), motion.method_10611(2));
        if (pos.size() == 3) method_23327(pos.method_10611(0), pos.method_10611(1), pos.method_10611(2));
        if (rotation.size() == 2) { method_36456(rotation.method_10604(0)); method_36457(rotation.method_10604(1)); }
        method_22862();
        this.field_6017 = nbt.method_10583("FallDistance");
        this.fireTicks = nbt.method_10568("Fire");
        if (nbt.method_10545("Air")) this.air = nbt.method_10568("Air");
        this.field_5952 = nbt.method_10577("OnGround");
        this.invulnerable = nbt.method_10577("Invulnerable");
        if (nbt.method_25928("UUID")) method_5826(nbt.method_25926("UUID"));
        if (nbt.method_10573("CustomName", 8)) this.customName = class_2561.class_2562.method_10877(nbt.method_10558("CustomName"));
        this.customNameVisible = nbt.method_10577("CustomNameVisible");
        this.silent = nbt.method_10577("Silent");
        this.noGravity = nbt.method_10577("NoGravity");
        this.glowing = nbt.method_10577("Glowing");
        if (nbt.method_10573("Tags", 9)) {
            field_6029.clear();
            class_2499 tags = nbt.method_10554("Tags", 8);
            for (int i = 0; i < Math.min(tags.size(), 1024); i++) field_6029.add(tags.method_10608(i));
        }
        method_5749(nbt);
        method_5814(method_23317(), method_23318(), method_23321());
    }

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double v : values) list.add(class_2489.method_23241(v));
        return list;
    }

    // ---- network

    public class_2596<class_2602> method_18002() { return new class_2604(this); } // createSpawnPacket

    /**
     * Ignores the packet here; the game applies its id, UUID, position and rotation to the entity.
     */
    public void method_31471(class_2604 packet) {} // onSpawnPacket

    @Override
    public String toString() {
        String world = field_6002 == null ? "~NULL~" : field_6002.toString();
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(), method_5477().getString(), field_5986, world, method_23317(), method_23318(), method_23321());
    }

    // entity.Entity$RemovalReason
    public enum class_5529 {
        field_26998(true, false), // KILLED
        field_26999(true, false), // DISCARDED
        field_27000(false, true), // UNLOADED_TO_CHUNK
        field_27001(false, false), // UNLOADED_WITH_PLAYER
        field_27002(false, false); // CHANGED_DIMENSION

        private final boolean destroy;
        private final boolean save;

        class_5529(boolean destroy, boolean save) { this.destroy = destroy; this.save = save; }

        public boolean method_31486() { return destroy; } // shouldDestroy

        public boolean method_31487() { return save; } // shouldSave
    }
}
