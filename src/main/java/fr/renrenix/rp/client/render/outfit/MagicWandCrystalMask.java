/*
 * Classifies triangles of the magic wand outfit mesh as crystal or not, for the one material whose
 * source texture hash matches the stored SHA-256. A triangle is judged by its UV centroid:
 * contains averages the three vertex UVs, flips V into source texture orientation, then tests the
 * point against a main region with a cut corner and a table of rectangles. The regions describe
 * only that texture, so contains gives no meaningful answer for a material that supports rejects.
 */
package fr.renrenix.rp.client.render.outfit;

/**
 * Decides which parts of the magic wand texture belong to the crystal, using
 * UV regions of the source texture identified by its SHA-256.
 */
final class MagicWandCrystalMask {
    /**
     * Compared case-insensitively, so an upper-case hash from the material still matches.
     */
    static final String SOURCE_TEXTURE_SHA256 =
            "171cbfc23e7709fdc664b743626f107cb918fbc101db36332c052d8a40d7a245";

    /**
     * Each island is minU, minV, maxU, maxV in source texture space with inclusive edges; any
     * match accepts the point, so their order does not change the result.
     */
    private static final UvIsland[] RECTANGULAR_ISLANDS = {
            new UvIsland(0.161f, 0.241f, 0.347f, 0.560f),
            new UvIsland(0.568f, 0.569f, 0.658f, 0.657f),
            new UvIsland(0.571f, 0.888f, 0.659f, 0.977f),
            new UvIsland(0.537f, 0.097f, 0.626f, 0.188f),
            new UvIsland(0.571f, 0.333f, 0.659f, 0.423f),
            new UvIsland(0.520f, 0.477f, 0.610f, 0.567f),
            new UvIsland(0.569f, 0.189f, 0.659f, 0.280f),
            new UvIsland(0.818f, 0.849f, 0.894f, 0.986f),
            new UvIsland(0.659f, 0.172f, 0.735f, 0.248f),
            new UvIsland(0.611f, 0.425f, 0.686f, 0.501f),
            new UvIsland(0.720f, 0.249f, 0.733f, 0.562f),
            new UvIsland(0.721f, 0.638f, 0.734f, 0.952f),
            new UvIsland(0.779f, 0.422f, 0.815f, 0.498f),
            new UvIsland(0.779f, 0.346f, 0.815f, 0.422f),
            new UvIsland(0.780f, 0.633f, 0.816f, 0.709f),
            new UvIsland(0.762f, 0.918f, 0.798f, 0.993f),
            new UvIsland(0.199f, 0.686f, 0.209f, 0.740f)
    };

    private MagicWandCrystalMask() {
    }

    static boolean supports(OutfitMesh.Material material) {
        return SOURCE_TEXTURE_SHA256.equalsIgnoreCase(material.sourceTextureSha256());
    }

    static boolean contains(OutfitMesh.Triangle triangle) {
        // The centroid is the plain mean, e.g. U values 0.2, 0.3 and 0.4 give 0.3.
        float vanillaU = (triangle.first().u() + triangle.second().u() + triangle.third().u()) / 3.0f;
        float vanillaV = (triangle.first().v() + triangle.second().v() + triangle.third().v()) / 3.0f;
        // V is flipped into source orientation: a mesh V of 0.9 is tested as 0.1.
        return containsSourceUv(vanillaU, 1.0f - vanillaV);
    }

    static boolean containsSourceUv(float u, float v) {
        // Main crystal region, minus its corner below V=0.1 and left of U=0.24.
        if (u >= 0.162f && u <= 0.367f && v >= 0.001f && v <= 0.292f && (v >= 0.100f || u >= 0.240f)) {
            return true;
        }
        // Only reached when the main region misses; the scan stops at the first island that holds
        // the point.
        for (UvIsland island : RECTANGULAR_ISLANDS) {
            if (island.contains(u, v)) {
                return true;
            }
        }
        return false;
    }

    private record UvIsland(float minU, float minV, float maxU, float maxV) {
        private boolean contains(float u, float v) {
            return u >= minU && u <= maxU && v >= minV && v <= maxV;
        }
    }
}
