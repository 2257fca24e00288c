/*
 * CAM16 viewing conditions and the values derived from them (Li et al. 2017): degree of
 * adaptation, luminance-level adaptation factor, induction factors, achromatic response of the
 * white and the exponent base z. DEFAULT is sRGB viewed under D65 on an L* 50 background with an
 * average surround.
 */
package app.colors;

public final class ViewingConditions {

    /** CAM16 matrix from CIE XYZ to the sharpened cone space. */
    static final float[][] M16 = {
        {0.401288f, 0.650173f, -0.051461f},
        {-0.250268f, 1.204414f, 0.045854f},
        {-0.002079f, 0.048952f, 0.953127f},
    };

    static final float[][] M16_INVERSE = ColorUtils.invert(M16);

    /**
     * sRGB white (the XYZ of linear 100, 100, 100), adapting luminance (200 / pi) * Y(L* 50) / 100,
     * background L* 50, and average surround: F = 1.0, c = 0.69, Nc = 1.0.
     */
    public static final ViewingConditions DEFAULT = make(
            ColorUtils.multiply(ColorUtils.SRGB_TO_XYZ, 100f, 100f, 100f),
            (float) (200.0 / Math.PI * ColorUtils.yFromLstar(50f) / 100.0),
            50f, 1.0f, 0.69f, 1.0f);

    /** Degree-of-adaptation gains D * Yw / RGBw + 1 - D for the three cone channels. */
    final float[] rgbD;
    /** Exponential nonlinearity c of the surround. */
    final float c;
    /** Chromatic induction factor Nc of the surround. */
    final float nc;
    /** Background induction factors Nbb = Ncb = 0.725 (1 / n)^0.2. */
    final float nbb;
    final float ncb;
    /** Background relative luminance n = Yb / Yw. */
    final float n;
    /** Luminance-level adaptation factor FL and its fourth root. */
    final float fl;
    final float flRoot;
    /** Base exponential nonlinearity z = 1.48 + sqrt(n). */
    final float z;
    /** Achromatic response of the white. */
    final float aw;

    private ViewingConditions(float[] rgbD, float c, float nc, float nbb, float ncb, float n,
            float fl, float flRoot, float z, float aw) {
        this.rgbD = rgbD;
        this.c = c;
        this.nc = nc;
        this.nbb = nbb;
        this.ncb = ncb;
        this.n = n;
        this.fl = fl;
        this.flRoot = flRoot;
        this.z = z;
        this.aw = aw;
    }

    static ViewingConditions make(float[] whiteXyz, float adaptingLuminance, float backgroundLstar,
            float f, float c, float nc) {
        double la = adaptingLuminance;
        float[] rgbW = ColorUtils.multiply(M16, whiteXyz[0], whiteXyz[1], whiteXyz[2]);
        double d = f * (1.0 - (1.0 / 3.6) * Math.exp((-la - 42.0) / 92.0));
        d = Math.max(0.0, Math.min(1.0, d));
        float yw = whiteXyz[1];
        float[] rgbD = new float[3];
        for (int i = 0; i < 3; i++) {
            rgbD[i] = (float) (d * yw / rgbW[i] + 1.0 - d);
        }
        double k = 1.0 / (5.0 * la + 1.0);
        double k4 = k * k * k * k;
        double fl = 0.2 * k4 * (5.0 * la) + 0.1 * (1.0 - k4) * (1.0 - k4) * Math.cbrt(5.0 * la);
        double n = ColorUtils.yFromLstar(backgroundLstar) / yw;
        double z = 1.48 + Math.sqrt(n);
        double nbb = 0.725 / Math.pow(n, 0.2);
        double aw = 0.0;
        double[] weights = {2.0, 1.0, 0.05};
        for (int i = 0; i < 3; i++) {
            aw += weights[i] * adapt(fl, rgbD[i] * rgbW[i]);
        }
        aw = (aw - 0.305) * nbb;
        return new ViewingConditions(rgbD, c, nc, (float) nbb, (float) nbb, (float) n, (float) fl,
                (float) Math.pow(fl, 0.25), (float) z, (float) aw);
    }

    /** Post-adaptation cone response: sign(x) 400 y / (y + 27.13) + 0.1 with y = (FL |x| / 100)^0.42. */
    static double adapt(double fl, double x) {
        double y = Math.pow(fl * Math.abs(x) / 100.0, 0.42);
        return Math.signum(x) * 400.0 * y / (y + 27.13) + 0.1;
    }

    /** Inverse of adapt: the adapted cone signal that gives the response ra. */
    static double unadapt(double fl, double ra) {
        double x = Math.min(Math.abs(ra - 0.1), 399.99);
        return Math.signum(ra - 0.1) * 100.0 / fl * Math.pow(27.13 * x / (400.0 - x), 1.0 / 0.42);
    }
}
