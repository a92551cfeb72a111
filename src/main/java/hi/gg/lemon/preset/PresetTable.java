package hi.gg.lemon.preset;

/**
 * Values for the effect programs 1-4, six floats each: {p1.x, p1.y, p1.z, p2.x, p2.y, p2.z}.
 * p2.x and p2.y are contrast and brightness in every program.
 */
public class PresetTable {

    /**
     * Row preset - 1; the order must match the effect programs 1-4.
     */
    private static final float[][] BASES = {
            // Edge and hatch: chroma x1.5, luma step about 1/8, edges 1 pixel apart, edge gain 2.
            {0.5f, 0.2f, 1.0f, 1.0f, 1.1f, 2.0f},
            // Round-cell mosaic: only p2 is read; p2.z 1 gives cells 13 steps wide.
            {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f},
            // Grey hatch: luma x1, edges 1 unit apart, edge gain 2.
            {0.5f, 0.0f, 1.0f, 1.0f, 1.1f, 2.0f},
            // Posterize: normalized color x1.6 before the five levels.
            {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, -0.6f},
    };

    /** How far the strength slider, at factor -1 or 1, moves each value from its base. */
    private static final float[][] DELTAS = {
            {0.0f, 0.2f, 0.0f, 0.0f, 0.0f, 1.0f},
            {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f},
            {0.3f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f},
            {0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.15f},
    };

    /** Returns null for any preset but 1-4. */
    public static float[] getBase(int preset) {
        return get(BASES, preset);
    }

    /** Returns null for any preset but 1-4. */
    public static float[] getDelta(int preset) {
        return get(DELTAS, preset);
    }

    private static float[] get(float[][] table, int preset) {
        // Both tables have four rows, so the same range holds for base and delta.
        if (preset < 1 || preset > table.length) {
            return null;
        }
        // A copy, so callers can change values without touching the shared tables.
        return table[preset - 1].clone();
    }
}
