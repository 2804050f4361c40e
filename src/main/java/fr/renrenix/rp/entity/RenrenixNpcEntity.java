/*
 * A scripted NPC mob whose identity (id, role, job, skin, model and pose) lives in field_6011 and
 * is mirrored to NBT under RenrenixNpc* keys. The role and pose strings drive its behavior.
 * NpcPhysicsPolicy decides gravity and method_5787, the 'cadavre' pose and several roles swap in
 * fixed sizes, and a 'cadavre' role that DeathManager does not track is removed. When gravity
 * applies, maintainGround remembers the last supported position. Once the NPC falls more than 8
 * below method_31607, it is moved back to a supported spot under authoredAnchor, or parked at the
 * anchor until a retry finds one. Damage is refused unless a subclass overrides
 * allowsDamagePipeline.
 */
package fr.renrenix.rp.entity;

import fr.renrenix.rp.data.DeathManager;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1314;
import net.minecraft.class_1361;
import net.minecraft.class_1376;
import net.minecraft.class_1657;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4048;
import net.minecraft.class_4050;
import net.minecraft.class_5132;
import net.minecraft.class_5134;

public class RenrenixNpcEntity extends class_1314 {
    /**
     * Defaults are set in method_5693, and setNpcData overwrites all six together.
     */
    private static final class_2940<Integer> NPC_ID = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13327);
    private static final class_2940<String> NPC_ROLE = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13326);
    private static final class_2940<String> NPC_JOB = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13326);
    private static final class_2940<String> NPC_SKIN = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13326);
    private static final class_2940<String> NPC_MODEL = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13326);
    private static final class_2940<String> NPC_POSE = class_2945.method_12791(RenrenixNpcEntity.class, class_2943.field_13326);

    /**
     * Set only through configureGravity and loaded from NBT. It feeds NpcPhysicsPolicy together
     * with role and pose.
     */
    private boolean explicitlyFloating;
    /**
     * The return point used by maintainGround. When absent, it is filled with the current
     * position.
     */
    private class_243 authoredAnchor;
    /**
     * A cache of the last position that passed supported, re-checked before reuse.
     */
    private class_243 lastSupportedPosition;
    /**
     * True while no supported spot was found and the NPC is held at authoredAnchor. While it is
     * set, method_5875 receives true.
     */
    private boolean awaitingGround;

    public RenrenixNpcEntity(class_1299<? extends class_1314> type, class_1937 world) {
        super(type, world);
        method_5971();
        method_5977(true);
        method_5684(true);
        method_5803(true);
        method_5875(false);
    }

    public static class_5132.class_5133 createNpcAttributes() {
        return class_1308.method_26828()
                .method_26868(class_5134.field_23716, 20.0D)
                .method_26868(class_5134.field_23719, 0.0D)
                .method_26868(class_5134.field_23718, 1.0D);
    }

    @Override public boolean method_5787() {
        // Delegates to NpcPhysicsPolicy and passes awaitingGround, so the result can change while
        // the NPC is parked.
        return NpcPhysicsPolicy.usesServerPhysics(method_37908().field_9236, explicitlyFloating, getNpcRole(), getNpcPose(), awaitingGround);
    }

    /** Parmi les PNJ, seuls les mannequins d'entraînement peuvent être ciblés en combat. */
    public static boolean isCombatTargetAllowed(class_1297 entity) {
        return !(entity instanceof RenrenixNpcEntity) || entity instanceof TrainingDummyEntity;
    }

    public void setNpcData(int id, String role, String job, String skin, String model, String pose) {
        // Negative ids are clamped to 0 and null strings become empty, so the getters never return
        // null. method_18382 is called last because method_18377 reads role and pose.
        field_6011.method_12778(NPC_ID, Math.max(0, id));
        field_6011.method_12778(NPC_ROLE, clean(role));
        field_6011.method_12778(NPC_JOB, clean(job));
        field_6011.method_12778(NPC_SKIN, clean(skin));
        field_6011.method_12778(NPC_MODEL, clean(model));
        field_6011.method_12778(NPC_POSE, clean(pose));
        method_18382();
    }

    public int getNpcId() { return field_6011.method_12789(NPC_ID); }
    public String getNpcRole() { return field_6011.method_12789(NPC_ROLE); }
    public String getNpcJob() { return field_6011.method_12789(NPC_JOB); }
    public String getNpcSkin() { return field_6011.method_12789(NPC_SKIN); }
    public String getNpcModel() { return field_6011.method_12789(NPC_MODEL); }
    public String getNpcPose() { return field_6011.method_12789(NPC_POSE); }
    /**
     * Case-insensitive, so "Slim" and "SLIM" both select the slim model. Any other value,
     * including the default "classic", does not.
     */
    public boolean usesSlimModel() { return "slim".equalsIgnoreCase(getNpcModel()); }

    public void configureGravity(boolean floating, class_243 anchor) {
        explicitlyFloating = floating;
        // Only a non-null anchor that differs from the current one resets the cache and the
        // waiting flag. Re-applying the same anchor keeps lastSupportedPosition.
        if (anchor != null && !anchor.equals(authoredAnchor)) {
            authoredAnchor = anchor;
            lastSupportedPosition = null;
            awaitingGround = false;
        }
        method_5875(!NpcPhysicsPolicy.usesGravity(floating, getNpcRole(), getNpcPose()) || awaitingGround);
    }

    private boolean supported(class_243 position) {
        // Shifts the current box by the offset from the current position to the candidate. The
        // candidate then needs method_22340 for its block, method_8587 for the box, and at least
        // one element from method_20812 for the box lowered by 0.12.
        class_238 box = method_5829().method_997(position.method_1020(method_19538()));
        return method_37908().method_22340(class_2338.method_49638(position))
                && method_37908().method_8587(this, box)
                && method_37908().method_20812(this, box.method_989(0, -0.12D, 0)).iterator().hasNext();
    }

    /** Cherche une surface d'appui sous l'ancre configurée, à défaut de la dernière position stable. */
    private class_243 supportedAnchor() {
        // The cached position is re-tested each time because the blocks around it may have
        // changed.
        if (lastSupportedPosition != null && supported(lastSupportedPosition)) return lastSupportedPosition;
        class_243 anchor = authoredAnchor == null ? method_19538() : authoredAnchor;
        if (!method_37908().method_22340(class_2338.method_49638(anchor))) return null;
        // Casts from 0.1 above the anchor straight down to method_31607 at the same x and z. A
        // field_1333 result means nothing was hit, and null is returned.
        class_3965 hit = method_37908().method_17742(new class_3959(anchor.method_1031(0, 0.1D, 0),
                new class_243(anchor.field_1352, method_37908().method_31607(), anchor.field_1350),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, this));
        if (hit.method_17783() == class_239.class_240.field_1333) return null;
        // Keeps the anchor's x and z and takes only the hit Y. For example, an anchor at (10.5,
        // 70, 3.5) hitting at y 64 gives (10.5, 64, 3.5), which must still pass supported.
        class_243 candidate = new class_243(anchor.field_1352, hit.method_17784().field_1351, anchor.field_1350);
        return supported(candidate) ? candidate : null;
    }

    private void maintainGround() {
        if (!NpcPhysicsPolicy.usesGravity(explicitlyFloating, getNpcRole(), getNpcPose())) return;
        // If none was configured, the first call with gravity adopts the current position as the
        // anchor.
        if (authoredAnchor == null) authoredAnchor = method_19538();
        if (method_24828() && supported(method_19538())) lastSupportedPosition = method_19538();
        // Does nothing until Y drops below method_31607() - 8, unless already waiting. If
        // method_31607 returns 0, the rescue starts below -8.
        if (method_23318() >= method_37908().method_31607() - 8 && !awaitingGround) return;
        // While waiting, retries only when field_6012 is a multiple of 20, limiting raycasts to
        // one every 20 calls.
        if (awaitingGround && field_6012 % 20 != 0) return;

        class_243 safe = supportedAnchor();
        // With no safe spot, the NPC goes to authoredAnchor and stays waiting. A later successful
        // retry clears the flag and passes false to method_5875.
        awaitingGround = safe == null;
        class_243 destination = safe == null ? authoredAnchor : safe;
        method_5808(destination.field_1352, destination.field_1351, destination.field_1350, method_36454(), method_36455());
        // Velocity and field_6017 are cleared, so the move does not keep the speed or value built
        // up while falling.
        method_18799(class_243.field_1353);
        field_6017 = 0;
        method_5875(awaitingGround);
    }

    public boolean usesGuildCrystalForm() {
        String role = getNpcRole();
        // These four roles share one form, and method_18377 checks them after the quest board and
        // vault roles.
        return "gestionguilde".equals(role) || "personnelguilde".equals(role) || "justice".equals(role) || "propriete".equals(role);
    }
    public boolean usesQuestBoardForm() { return "quetes".equals(getNpcRole()); }
    public boolean usesGuildVaultForm() { return "coffrebanque".equals(getNpcRole()); }
    /**
     * Checked in order: the 'cadavre' pose (2.45 by 0.55), then the quest board (1.15 by 1.55),
     * the vault (1.0 by 1.05) and the crystal roles (0.9 by 1.55). Anything else falls back to
     * super.
     */
    @Override public class_4048 method_18377(class_4050 pose) { if ("cadavre".equals(getNpcPose())) return class_4048.method_18385(2.45F, 0.55F); if (usesQuestBoardForm()) return class_4048.method_18385(1.15F, 1.55F); if (usesGuildVaultForm()) return class_4048.method_18385(1.0F, 1.05F); if (usesGuildCrystalForm()) return class_4048.method_18385(0.9F, 1.55F); return super.method_18377(pose); }
    @Override public float method_5871() { return "cadavre".equals(getNpcPose()) ? 0.45F : super.method_5871(); }

    @Override
    protected void method_5959() {
        // Lower numbers go first: the class_1361 goal for class_1657 within 6.0 has priority 1 and
        // class_1376 has priority 2.
        field_6201.method_6277(1, new class_1361(this, class_1657.class, 6.0F));
        field_6201.method_6277(2, new class_1376(this));
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        field_6011.method_12784(NPC_ID, 0);
        // Role and job default to "decor" and pose to "neutre". setNpcData replaces them, turning
        // null into "".
        field_6011.method_12784(NPC_ROLE, "decor");
        field_6011.method_12784(NPC_JOB, "decor");
        field_6011.method_12784(NPC_SKIN, "");
        field_6011.method_12784(NPC_MODEL, "classic");
        field_6011.method_12784(NPC_POSE, "neutre");
    }

    @Override public void method_5773() {
        // Recomputed before super, so a role or pose changed through setNpcData alone still
        // applies the current gravity policy this call.
        if (!method_37908().field_9236) method_5875(!NpcPhysicsPolicy.usesGravity(explicitlyFloating, getNpcRole(), getNpcPose()) || awaitingGround);
        super.method_5773();
        // Returns right after removal, so the flags and ground upkeep below are skipped for a
        // removed corpse.
        if (!method_37908().field_9236 && "cadavre".equals(getNpcRole()) && !DeathManager.isTrackedCorpse(this)) { method_31472(); return; }
        method_5977(true);
        method_5684(true);
        method_5648(false);
        method_5803(true);
        if (!method_37908().field_9236) maintainGround();
        // When field_6012 is a multiple of 40, method_6063 is passed to method_6033 on the side
        // where field_9236 is false.
        if (!method_37908().field_9236 && field_6012 % 40 == 0) method_6033(method_6063());
    }

    /** Les dégâts ne passent par le pipeline vanilla que si la sous-classe l'autorise. */
    @Override public boolean method_5643(class_1282 source, float amount) {
        // With the default false from allowsDamagePipeline, super is never reached and every hit
        // returns false.
        return allowsDamagePipeline() && super.method_5643(source, amount);
    }

    protected boolean allowsDamagePipeline() { return false; }
    @Override public boolean method_5810() { return false; }
    @Override public boolean method_5974(double distance) { return false; }

    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("RenrenixNpcId", getNpcId());
        nbt.method_10582("RenrenixNpcRole", getNpcRole());
        nbt.method_10582("RenrenixNpcJob", getNpcJob());
        nbt.method_10582("RenrenixNpcSkin", getNpcSkin());
        nbt.method_10582("RenrenixNpcModel", getNpcModel());
        nbt.method_10582("RenrenixNpcPose", getNpcPose());
        nbt.method_10556("RenrenixNpcFloating", explicitlyFloating);
        // The anchor is written only when set. method_5749 tests the Y key alone to decide whether
        // all three are present.
        if (authoredAnchor != null) { nbt.method_10549("RenrenixNpcAnchorX", authoredAnchor.field_1352); nbt.method_10549("RenrenixNpcAnchorY", authoredAnchor.field_1351); nbt.method_10549("RenrenixNpcAnchorZ", authoredAnchor.field_1350); }
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        // Goes through setNpcData, so loaded values get the same clamping and trimming as live
        // calls.
        setNpcData(nbt.method_10550("RenrenixNpcId"), nbt.method_10558("RenrenixNpcRole"), nbt.method_10558("RenrenixNpcJob"),
                nbt.method_10558("RenrenixNpcSkin"), nbt.method_10558("RenrenixNpcModel"), nbt.method_10558("RenrenixNpcPose"));
        // Without a stored anchor, the current position is used. configureGravity adopts it as the
        // anchor if it differs from the one already held.
        class_243 anchor = nbt.method_10545("RenrenixNpcAnchorY") ? new class_243(nbt.method_10574("RenrenixNpcAnchorX"),
                nbt.method_10574("RenrenixNpcAnchorY"), nbt.method_10574("RenrenixNpcAnchorZ")) : method_19538();
        // Runs after setNpcData, so the gravity policy sees the loaded role and pose.
        configureGravity(nbt.method_10577("RenrenixNpcFloating"), anchor);
    }

    private static String clean(String value) { return value == null ? "" : value.trim(); }
}
