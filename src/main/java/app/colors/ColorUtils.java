/*
 * Small sRGB and CIE helpers: the sRGB transfer curve in both directions, the sRGB to XYZ matrix
 * (IEC 61966-2-1, D65) with its inverse, and the neutral gray of a given CIE L* lightness.
 */
package app.colors;

public final class ColorUtils {

    /** Linear sRGB (0-100) to CIE XYZ (0-100); the rows give X, Y and Z. */
    public static final float[][] SRGB_TO_XYZ = {
        {0.4124f, 0.3576f, 0.1805f},
        {0.2126f, 0.7152f, 0.0722f},
        {0.0193f, 0.1192f, 0.9505f},
    };

    /** CIE XYZ (0-100) back to linear sRGB (0-100). */
    static final float[][] XYZ_TO_SRGB = invert(SRGB_TO_XYZ);

    private ColorUtils() {
    }

    /** Opaque gray whose CIE L* is the given lightness. */
    public static int argbFromLstar(float lstar) {
        int gray = delinearize(yFromLstar(lstar));
        return 0xFF000000 | (gray << 16) | (gray << 8) | gray;
    }

    /** An 8-bit sRGB channel to its linear value on a 0-100 scale. */
    public static float linearize(int channel) {
        double c = channel / 255.0;
        double linear = c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
        return (float) (linear * 100.0);
    }

    /** A linear 0-100 value to an 8-bit sRGB channel, rounded and clamped to 0..255. */
    static int delinearize(float linear) {
        double v = linear / 100.0;
        double c = v <= 0.0031308 ? v * 12.92 : 1.055 * Math.pow(v, 1.0 / 2.4) - 0.055;
        long channel = Math.round(c * 255.0);
        return (int) Math.max(0, Math.min(255, channel));
    }

    /** Relative luminance Y (0-100) of a CIE L*; the inverse of L* = 116 f(Y) - 16. */
    static float yFromLstar(float lstar) {
        double fy = (lstar + 16.0) / 116.0;
        double y = lstar > 8.0 ? fy * fy * fy : lstar / (24389.0 / 27.0);
        return (float) (y * 100.0);
    }

    /** Product of a 3x3 matrix and a column vector. */
    static float[] multiply(float[][] m, float x, float y, float z) {
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i][0] * x + m[i][1] * y + m[i][2] * z;
        }
        return out;
    }

    /** Inverse of a 3x3 matrix by cofactors. */
    static float[][] invert(float[][] m) {
        double[][] cof = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                int r0 = (i + 1) % 3;
                int r1 = (i + 2) % 3;
                int c0 = (k + 1) % 3;
                int c1 = (k + 2) % 3;
                cof[i][k] = (double) m[r0][c0] * m[r1][c1] - (double) m[r0][c1] * m[r1][c0];
            }
        }
        double det = m[0][0] * cof[0][0] + m[0][1] * cof[0][1] + m[0][2] * cof[0][2];
        float[][] inv = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int k = 0; k < 3; k++) {
                inv[i][k] = (float) (cof[k][i] / det);
            }
        }
        return inv;
    }
}
