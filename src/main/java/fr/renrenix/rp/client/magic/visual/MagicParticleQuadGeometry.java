/*
 * Builds the four corners of one particle quad around its position. The base axes are the
 * camera's, a flat XZ pair for horizontal particles, or a pair derived from the particle's plane
 * normal. They are turned by the rotation and scaled to half the width and height. A direction,
 * when set, replaces all of this and stretches the quad along that direction.
 */
package fr.renrenix.rp.client.magic.visual;

/**
 * Converts particle parameters into world-space quad corners.
 */
public final class MagicParticleQuadGeometry {
    private MagicParticleQuadGeometry() {}

    /**
     * Uses the same order of choice as corners: the plane normal, then straight up for horizontal
     * particles, then the camera normal.
     */
    public static MagicParticleField.Point normal(
            MagicParticleField.Particle particle,
            MagicParticleField.Point cameraNormal
    ) {
        return particle.planeNormal() != null ? particle.planeNormal()
                : particle.horizontal() ? new MagicParticleField.Point(0, 1, 0) : cameraNormal;
    }

    public static MagicParticleField.Point[] corners(
            MagicParticleField.Particle particle,
            MagicParticleField.Point cameraRight,
            MagicParticleField.Point cameraUp,
            MagicParticleField.Point cameraNormal
    ) {
        MagicParticleField.Point right = cameraRight, up = cameraUp;
        // Horizontal particles without a plane normal lie flat in the XZ plane whatever the camera does.
        boolean flat = particle.planeNormal() == null && particle.horizontal();
        if (flat) {
            right = new MagicParticleField.Point(1, 0, 0);
            up = new MagicParticleField.Point(0, 0, 1);
        } else if (particle.planeNormal() != null) {
            MagicParticleField.Point normal = particle.planeNormal().normalized();
            // Right is world up crossed with the normal. For a normal of (0,0,1) this gives right
            // (1,0,0) and then up (0,1,0).
            right = new MagicParticleField.Point(0, 1, 0).cross(normal).normalized();
            up = normal.cross(right).normalized();
        }
        double cosine = Math.cos(particle.rotation());
        double sine = Math.sin(particle.rotation());
        // Flat quads flip the sign on the sine terms, which reverses the turn direction. At
        // rotation 0, r is right times width/2 and u is up times height/2.
        MagicParticleField.Point r = right.scale(cosine)
                .add(up.scale(flat ? -sine : sine))
                .scale(particle.width() * 0.5);
        MagicParticleField.Point u = up.scale(cosine)
                .add(right.scale(flat ? sine : -sine))
                .scale(particle.height() * 0.5);
        // With a direction set, u runs along it and r runs across it, facing the camera.
        if (particle.direction() != null) {
            MagicParticleField.Point axis = particle.direction().normalized();
            MagicParticleField.Point transverse = cameraNormal.cross(axis);
            // When the direction is almost parallel to the camera normal, the cross product nearly
            // vanishes, so the camera's right axis is used instead.
            if (transverse.length() < 0.001) transverse = cameraRight;
            r = transverse.normalized().scale(particle.width() * 0.5);
            u = axis.scale(particle.height() * 0.5);
        }
        MagicParticleField.Point center = particle.position();
        // The corners run counter-clockwise in (r, u): bottom-left, bottom-right, top-right,
        // top-left.
        return new MagicParticleField.Point[] {
                center.add(r.scale(-1)).add(u.scale(-1)),
                center.add(r).add(u.scale(-1)),
                center.add(r).add(u),
                center.add(r.scale(-1)).add(u)
        };
    }
}
