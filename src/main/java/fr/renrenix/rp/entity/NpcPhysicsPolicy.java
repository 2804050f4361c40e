/*
 * Static predicates that decide whether an NPC is pinned in place, whether it falls under gravity,
 * and whether the server runs its physics, each building on the previous one.
 */
package fr.renrenix.rp.entity;

public final class NpcPhysicsPolicy {
    private NpcPhysicsPolicy() {
    }

    /**
     * Each check calls equals on a literal, so a null role or pose simply fails that check.
     * "cadavre" anchors through either the role or the pose, while "assis" only counts as a pose.
     */
    public static boolean anchoredForm(String role, String pose) {
        return "training_dummy".equals(role)
            || "cadavre".equals(role)
            || "cadavre".equals(pose)
            || "assis".equals(pose)
            || "quetes".equals(role)
            || "coffrebanque".equals(role)
            || "gestionguilde".equals(role)
            || "personnelguilde".equals(role)
            || "justice".equals(role)
            || "propriete".equals(role);
    }

    public static boolean usesGravity(boolean noGravity, String role, String pose) {
        return !(noGravity || anchoredForm(role, pose));
    }

    public static boolean usesServerPhysics(
        boolean clientSide,
        boolean noGravity,
        String role,
        String pose,
        boolean awaitingGround) {
        // Physics is skipped on the client and while awaitingGround is true, even when gravity
        // applies.
        return !clientSide && !awaitingGround && usesGravity(noGravity, role, pose);
    }
}
