/*
 * Splits one source triangle into a triangular grid of sample vertices, runs each sample through
 * the cloth deformer, then constrains the resulting small triangles. prepare picks 1, 2 or 4
 * intervals per edge from the triangle's size, but only when the prepared transform asks for leg
 * tessellation. It then chooses one projection direction for the whole triangle and fills the
 * caller's Scratch row by row. It records the interval count in the Scratch and only then calls
 * constrainGrid, whose lookups through Scratch.sample depend on that count. The Scratch is
 * overwritten on each call, so its samples hold only the latest triangle's results.
 */
package fr.renrenix.rp.client.render.outfit;

/**
 * Produces the numerical samples used to bend one source triangle into several
 * smaller triangles.
 *
 * <p>Large triangles in the leg zone are split on a small fixed grid so the
 * cloth deformation stays smooth.</p>
 */
final class OutfitClothTessellator {
    /** Maximum number of leg-triangle intervals per edge. */
    static final int LEG_ZONE_SUBDIVISIONS = 4;
    /**
     * Thresholds are kept squared so they compare directly with squared edge lengths and squared
     * cross-product lengths, with no square root; this one is 2.25, an edge of length 1.5.
     */
    private static final float MEDIUM_EDGE_LENGTH_SQUARED = 1.5F * 1.5F;
    private static final float LARGE_EDGE_LENGTH_SQUARED = 4.0F * 4.0F;
    private static final float MEDIUM_DOUBLE_AREA_SQUARED = 1.0F;
    /**
     * Compared with the squared cross-product length, which is (2 * area)^2, so 16 is reached when
     * twice the area is 4, i.e. an area of 2.
     */
    private static final float LARGE_DOUBLE_AREA_SQUARED = 4.0F * 4.0F;
    /**
     * A triangular grid with n intervals per edge has (n + 1)(n + 2) / 2 points; for the maximum
     * of 4 that is 5 * 6 / 2 = 15, enough for every count subdivisions can return.
     */
    private static final int MAXIMUM_SAMPLES =
            (LEG_ZONE_SUBDIVISIONS + 1) * (LEG_ZONE_SUBDIVISIONS + 2) / 2;

    /**
     * Below this squared length an interpolated normal counts as degenerate, since normalizing it
     * would divide by a value near zero.
     */
    private static final double MINIMUM_NORMAL_LENGTH_SQUARED = 1.0e-12D;

    private OutfitClothTessellator() {
    }

    /**
     * Fills {@code output} with every sampled and deformed vertex.
     *
     * @return number of subdivisions per edge of the source triangle
     */
    static int prepare(OutfitMesh.Triangle triangle, OutfitClothDeformer.Prepared transform,
            float inwardOffset, Scratch output) {
        // transform is not checked: a null transform reaches the deformer as null and always
        // yields one subdivision.
        if (triangle == null) {
            throw new NullPointerException("triangle");
        }
        if (output == null) {
            throw new NullPointerException("output");
        }
        OutfitMesh.Vertex vertex0 = triangle.first();
        OutfitMesh.Vertex vertex1 = triangle.second();
        OutfitMesh.Vertex vertex2 = triangle.third();
        // The x/y footprint lets the transform decide whether the triangle lies in the leg zone; z
        // plays no part in that test.
        float minimumX = Math.min(vertex0.x(), Math.min(vertex1.x(), vertex2.x()));
        float maximumX = Math.max(vertex0.x(), Math.max(vertex1.x(), vertex2.x()));
        float minimumY = Math.min(vertex0.y(), Math.min(vertex1.y(), vertex2.y()));
        float maximumY = Math.max(vertex0.y(), Math.max(vertex1.y(), vertex2.y()));
        int subdivisions = subdivisions(
                vertex0,
                vertex1,
                vertex2,
                transform,
                minimumX,
                maximumX,
                minimumY,
                maximumY);

        // Centroid z and averaged normal z give one projectionDirection query per source triangle
        // rather than per sample, keeping every sample on the same side.
        float sampleZ = (vertex0.z() + vertex1.z() + vertex2.z())
                / 3.0F;
        float sampleNormalZ = (vertex0.normalZ()
                + vertex1.normalZ() + vertex2.normalZ()) / 3.0F;
        int direction = OutfitClothDeformer.projectionDirection(
                transform,
                sampleZ,
                sampleNormalZ);
        if (direction == 0 && transform != null && !transform.isRest()) {
            // Ambiguous projection: pick the side of the triangle's centroid
            // so the whole triangle uses one deterministic direction.
            direction = vertex0.z()
                    + vertex1.z()
                    + vertex2.z()
                    >= 0.0F ? 1 : -1;
        }

        // Example: with 2 subdivisions the weights step by 0.5, giving rows of 3, 2 and 1 samples,
        // 6 in all.
        float inverseSubdivisions = 1.0F / subdivisions;
        int sampleIndex = 0;
        // This loop order must match the flat layout Scratch.sample reads: row secondWeightIndex
        // holds subdivisions + 1 - secondWeightIndex samples, stored right after the previous row.
        for (int secondWeightIndex = 0;
                secondWeightIndex <= subdivisions; secondWeightIndex++) {
            for (int thirdWeightIndex = 0;
                    thirdWeightIndex
                            <= subdivisions - secondWeightIndex;
                    thirdWeightIndex++) {
                float secondWeight = secondWeightIndex
                        * inverseSubdivisions;
                float thirdWeight = thirdWeightIndex
                        * inverseSubdivisions;
                // The three weights always sum to 1; index (0,0) reproduces vertex0, (n,0) vertex1
                // and (0,n) vertex2, so the grid corners coincide with the source vertices.
                float firstWeight = 1.0F - secondWeight - thirdWeight;
                output.samples[sampleIndex++].set(
                        vertex0,
                        vertex1,
                        vertex2,
                        firstWeight,
                        secondWeight,
                        thirdWeight,
                        transform,
                        inwardOffset,
                        direction);
            }
        }
        // Must be set before constrainGrid, because Scratch.sample derives its bounds and row
        // offsets from this field; the previous triangle's value would address the wrong samples.
        output.subdivisions = subdivisions;
        constrainGrid(
                output,
                transform,
                direction,
                inwardOffset,
                subdivisions);
        return subdivisions;
    }

    /**
     * Returns only 1, 2 or 4, so the grid never exceeds the fixed array sized for
     * LEG_ZONE_SUBDIVISIONS.
     */
    private static int subdivisions(OutfitMesh.Vertex vertex0,
            OutfitMesh.Vertex vertex1, OutfitMesh.Vertex vertex2,
            OutfitClothDeformer.Prepared transform,
            float minimumX, float maximumX,
            float minimumY, float maximumY) {
        if (transform == null
                || !transform.needsLegTessellation(
                        minimumX,
                        maximumX,
                        minimumY,
                        maximumY)) {
            return 1;
        }

        float d01x = vertex1.x() - vertex0.x();
        float d01y = vertex1.y() - vertex0.y();
        float d01z = vertex1.z() - vertex0.z();
        float d02x = vertex2.x() - vertex0.x();
        float d02y = vertex2.y() - vertex0.y();
        float d02z = vertex2.z() - vertex0.z();
        float d12x = vertex2.x() - vertex1.x();
        float d12y = vertex2.y() - vertex1.y();
        float d12z = vertex2.z() - vertex1.z();

        // Example: a longest edge of length 2 gives 4, which passes the medium limit 2.25 but not
        // the large limit 16, so the result is 2 unless the area term reaches 16.
        float maximumEdgeSquared = Math.max(
                lengthSquared(d01x, d01y, d01z),
                Math.max(
                        lengthSquared(d02x, d02y, d02z),
                        lengthSquared(d12x, d12y, d12z)));
        float crossX = d01y * d02z - d01z * d02y;
        float crossY = d01z * d02x - d01x * d02z;
        float crossZ = d01x * d02y - d01y * d02x;
        // Squared length of the cross product, i.e. (2 * area)^2.
        float doubleAreaSquared = lengthSquared(crossX, crossY, crossZ);

        // Either test alone is enough, so a long, thin triangle with a small area is still split
        // by its edge length.
        if (maximumEdgeSquared >= LARGE_EDGE_LENGTH_SQUARED
                || doubleAreaSquared >= LARGE_DOUBLE_AREA_SQUARED) {
            return 4;
        }
        if (maximumEdgeSquared >= MEDIUM_EDGE_LENGTH_SQUARED
                || doubleAreaSquared >= MEDIUM_DOUBLE_AREA_SQUARED) {
            return 2;
        }
        return 1;
    }

    private static float lengthSquared(float x, float y, float z) {
        return x * x + y * y + z * z;
    }

    /**
     * Visits every grid cell: each cell yields an upward triangle (i,j), (i+1,j), (i,j+1) and,
     * unless it is the row's last cell, a downward one (i+1,j), (i+1,j+1), (i,j+1); with n
     * intervals that is n * n small triangles passed to constrainTriangle.
     */
    private static void constrainGrid(Scratch scratch,
            OutfitClothDeformer.Prepared transform, int direction,
            float inwardOffset, int subdivisions) {
        for (int secondWeightIndex = 0;
                secondWeightIndex < subdivisions; secondWeightIndex++) {
            for (int thirdWeightIndex = 0;
                    thirdWeightIndex
                            < subdivisions - secondWeightIndex;
                    thirdWeightIndex++) {
                Sample topLeft = scratch.sample(
                        secondWeightIndex,
                        thirdWeightIndex);
                Sample topRight = scratch.sample(
                        secondWeightIndex + 1,
                        thirdWeightIndex);
                Sample bottomLeft = scratch.sample(
                        secondWeightIndex,
                        thirdWeightIndex + 1);
                OutfitClothDeformer.constrainTriangle(
                        transform,
                        direction,
                        inwardOffset,
                        topLeft.deformed,
                        topRight.deformed,
                        bottomLeft.deformed);

                // The last cell of each row touches the hypotenuse and has no downward partner;
                // with n = 2, row 0 gives both triangles at j = 0 but only the upward one at j =
                // 1.
                if (thirdWeightIndex
                        < subdivisions - secondWeightIndex - 1) {
                    topLeft = topRight;
                    topRight = scratch.sample(
                            secondWeightIndex + 1,
                            thirdWeightIndex + 1);
                    bottomLeft = scratch.sample(
                            secondWeightIndex,
                            thirdWeightIndex + 1);
                    OutfitClothDeformer.constrainTriangle(
                            transform,
                            direction,
                            inwardOffset,
                            topLeft.deformed,
                            topRight.deformed,
                            bottomLeft.deformed);
                }
            }
        }
    }

    /**
     * Reusable one-dimensional sample storage. Four subdivisions require
     * fifteen samples.
     */
    static final class Scratch {
        /**
         * Sized for the largest grid; smaller grids use only the first (n + 1)(n + 2) / 2 entries,
         * and later entries keep older data that sample() never reaches.
         */
        private final Sample[] samples = new Sample[MAXIMUM_SAMPLES];
        private int subdivisions = 1;

        /**
         * Each Sample is allocated once here and then overwritten in place by later prepare calls.
         */
        Scratch() {
            for (int index = 0; index < samples.length; index++) {
                samples[index] = new Sample();
            }
        }

        int subdivisions() {
            return subdivisions;
        }

        /**
         * Valid coordinates are both non-negative and sum to at most subdivisions; anything else
         * throws rather than reading a stale or out-of-range entry.
         */
        Sample sample(int secondWeightIndex, int thirdWeightIndex) {
            if (secondWeightIndex < 0 || thirdWeightIndex < 0
                    || secondWeightIndex + thirdWeightIndex > subdivisions) {
                throw new IndexOutOfBoundsException(
                        secondWeightIndex + "," + thirdWeightIndex);
            }
            // The offset is the sum of the earlier row lengths (n + 1) + n + ...; example n = 4,
            // row 2: 2 * 5 - 2 * 1 / 2 = 9, which equals 5 + 4.
            int rowOffset = secondWeightIndex * (subdivisions + 1)
                    - secondWeightIndex * (secondWeightIndex - 1) / 2;
            return samples[rowOffset + thirdWeightIndex];
        }
    }

    /** One interpolated and deformed sample vertex. */
    static final class Sample {
        private final OutfitClothDeformer.VertexOutput deformed =
                new OutfitClothDeformer.VertexOutput();
        private float u;
        private float v;

        private void set(OutfitMesh.Vertex first, OutfitMesh.Vertex second,
                OutfitMesh.Vertex third, float firstWeight, float secondWeight,
                float thirdWeight, OutfitClothDeformer.Prepared transform,
                float inwardOffset, int projectionDirection) {
            float localX = interpolate(first.x(), second.x(), third.x(),
                    firstWeight, secondWeight, thirdWeight);
            float localY = interpolate(first.y(), second.y(), third.y(),
                    firstWeight, secondWeight, thirdWeight);
            float localZ = interpolate(first.z(), second.z(), third.z(),
                    firstWeight, secondWeight, thirdWeight);
            // Texture coordinates are interpolated but never deformed; only the position and
            // normal go through the deformer.
            u = interpolate(first.u(), second.u(), third.u(), firstWeight,
                    secondWeight, thirdWeight);
            v = interpolate(first.v(), second.v(), third.v(), firstWeight,
                    secondWeight, thirdWeight);

            // Normals are blended in double precision; blending unit normals can shorten them, so
            // they are renormalized below.
            double normalX = interpolate(first.normalX(), second.normalX(),
                    third.normalX(), firstWeight, secondWeight, thirdWeight);
            double normalY = interpolate(first.normalY(), second.normalY(),
                    third.normalY(), firstWeight, secondWeight, thirdWeight);
            double normalZ = interpolate(first.normalZ(), second.normalZ(),
                    third.normalZ(), firstWeight, secondWeight, thirdWeight);
            double normalLengthSquared = normalX * normalX
                    + normalY * normalY + normalZ * normalZ;
            if (Double.isFinite(normalLengthSquared)
                    && normalLengthSquared > MINIMUM_NORMAL_LENGTH_SQUARED) {
                double normalInverseLength =
                        1.0D / Math.sqrt(normalLengthSquared);
                normalX *= normalInverseLength;
                normalY *= normalInverseLength;
                normalZ *= normalInverseLength;
            } else {
                // The fallback is the first source vertex's normal as stored, without normalizing
                // it here.
                normalX = first.normalX();
                normalY = first.normalY();
                normalZ = first.normalZ();
            }

            // The result goes into this sample's own VertexOutput, which the accessors below read.
            OutfitClothDeformer.deform(
                    transform,
                    localX,
                    localY,
                    localZ,
                    (float) normalX,
                    (float) normalY,
                    (float) normalZ,
                    inwardOffset,
                    projectionDirection,
                    deformed);
        }

        float x() {
            return deformed.x();
        }

        float y() {
            return deformed.y();
        }

        float z() {
            return deformed.z();
        }

        float u() {
            return u;
        }

        float v() {
            return v;
        }

        float normalX() {
            return deformed.normalX();
        }

        float normalY() {
            return deformed.normalY();
        }

        float normalZ() {
            return deformed.normalZ();
        }

        boolean wasProjected() {
            return deformed.wasProjected();
        }
    }

    /**
     * A plain weighted sum; it gives a point on the triangle only because prepare passes weights
     * that sum to 1.
     */
    private static float interpolate(float first, float second, float third,
            float firstWeight, float secondWeight, float thirdWeight) {
        return first * firstWeight + second * secondWeight
                + third * thirdWeight;
    }
}
