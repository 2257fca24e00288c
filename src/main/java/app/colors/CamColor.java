/*
 * A color in the CAM16 color appearance model (Li et al. 2017) with its CAM16-UCS coordinates:
 * hue angle h, chroma C, lightness J, and J* = 1.7 J / (1 + 0.007 J), M* = ln(1 + 0.0228 M) /
 * 0.0228, a* = M* cos h, b* = M* sin h. Built from sRGB or from J, C and h, and turned back into
 * sRGB under given viewing conditions.
 */
package app.colors;

import android.graphics.Color;

public final class CamColor {

    /** Hue angle h in degrees, 0 to 360. */
    public final float hue;
    /** Chroma C. */
    public final float chroma;
    /** Lightness J. */
    public final float j;
    /** CAM16-UCS coordinates J*, a* and b*. */
    public final float jstar;
    public final float astar;
    public final float bstar;

    private CamColor(float hue, float chroma, float j, float m) {
        this.hue = hue;
        this.chroma = chroma;
        this.j = j;
        this.jstar = 1.7f * j / (1.0f + 0.007f * j);
        double mstar = Math.log1p(0.0228 * m) / 0.0228;
        double radians = Math.toRadians(hue);
        this.astar = (float) (mstar * Math.cos(radians));
        this.bstar = (float) (mstar * Math.sin(radians));
    }

    /** CAM16 appearance of an sRGB color under the default viewing conditions; alpha is ignored. */
    public static CamColor fromInt(int argb) {
        ViewingConditions vc = ViewingConditions.DEFAULT;
        float[] xyz = ColorUtils.multiply(ColorUtils.SRGB_TO_XYZ,
                ColorUtils.linearize(Color.red(argb)),
                ColorUtils.linearize(Color.green(argb)),
                ColorUtils.linearize(Color.blue(argb)));
        float[] rgb = ColorUtils.multiply(ViewingConditions.M16, xyz[0], xyz[1], xyz[2]);
        double ra = ViewingConditions.adapt(vc.fl, vc.rgbD[0] * rgb[0]);
        double ga = ViewingConditions.adapt(vc.fl, vc.rgbD[1] * rgb[1]);
        double ba = ViewingConditions.adapt(vc.fl, vc.rgbD[2] * rgb[2]);
        // Opponent dimensions; the +0.1 offsets of the responses cancel in both.
        double a = ra - 12.0 * ga / 11.0 + ba / 11.0;
        double b = (ra + ga - 2.0 * ba) / 9.0;
        double h = Math.toDegrees(Math.atan2(b, a));
        h = h < 0.0 ? h + 360.0 : h >= 360.0 ? h - 360.0 : h;
        double achromatic = (2.0 * ra + ga + ba / 20.0 - 0.305) * vc.nbb;
        double j = 100.0 * Math.pow(Math.max(0.0, achromatic / vc.aw), vc.c * vc.z);
        double et = 0.25 * (Math.cos(Math.toRadians(h) + 2.0) + 3.8);
        double t = 50000.0 / 13.0 * vc.nc * vc.ncb * et * Math.hypot(a, b)
                / (ra + ga + 21.0 / 20.0 * ba);
        double c = Math.pow(Math.max(0.0, t), 0.9) * Math.sqrt(j / 100.0)
                * Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73);
        return new CamColor((float) h, (float) c, (float) j, (float) (c * vc.flRoot));
    }

    /** The color of lightness J, chroma C and hue h (degrees) under the default conditions. */
    public static CamColor fromJch(float j, float c, float h) {
        return new CamColor(h, c, j, c * ViewingConditions.DEFAULT.flRoot);
    }

    /** sRGB color of this appearance under the given conditions, clamped to the sRGB gamut. */
    public int toArgb(ViewingConditions vc) {
        double t = 0.0;
        if (chroma > 0.0f && j > 0.0f) {
            t = Math.pow(chroma / Math.sqrt(j / 100.0) / Math.pow(1.64 - Math.pow(0.29, vc.n), 0.73),
                    1.0 / 0.9);
        }
        double radians = Math.toRadians(hue);
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double et = 0.25 * (Math.cos(radians + 2.0) + 3.8);
        double achromatic = vc.aw * Math.pow(Math.max(0.0, j) / 100.0, 1.0 / (vc.c * vc.z));
        double p1 = 50000.0 / 13.0 * vc.nc * vc.ncb * et;
        double p2 = achromatic / vc.nbb + 0.305;
        // Solves the t equation for the opponent magnitude along the hue direction.
        double gamma = 23.0 * p2 * t / (23.0 * p1 + 11.0 * t * cos + 108.0 * t * sin);
        double a = gamma * cos;
        double b = gamma * sin;
        double ra = (460.0 * p2 + 451.0 * a + 288.0 * b) / 1403.0;
        double ga = (460.0 * p2 - 891.0 * a - 261.0 * b) / 1403.0;
        double ba = (460.0 * p2 - 220.0 * a - 6300.0 * b) / 1403.0;
        float r = (float) (ViewingConditions.unadapt(vc.fl, ra) / vc.rgbD[0]);
        float g = (float) (ViewingConditions.unadapt(vc.fl, ga) / vc.rgbD[1]);
        float bl = (float) (ViewingConditions.unadapt(vc.fl, ba) / vc.rgbD[2]);
        float[] xyz = ColorUtils.multiply(ViewingConditions.M16_INVERSE, r, g, bl);
        float[] linear = ColorUtils.multiply(ColorUtils.XYZ_TO_SRGB, xyz[0], xyz[1], xyz[2]);
        return Color.rgb(ColorUtils.delinearize(linear[0]), ColorUtils.delinearize(linear[1]),
                ColorUtils.delinearize(linear[2]));
    }
}
