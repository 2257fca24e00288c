/*
 * Immutable location fix whose constructor turns non-finite optional values into null and brings
 * the bearing into [0, 360).
 */
package app.retry;

public final class GeoFix {

    public final double latitude;

    public final double longitude;

    public final Double accuracy;

    public final Double speed;

    // In [0, 360) if present, else null
    public final Double bearing;

    public final long time;

    public GeoFix(
            double latitude,
            double longitude,
            Double accuracy,
            Double speed,
            Double bearing,
            long time
    ) {
        this.latitude = latitude;
        this.longitude = longitude;

        // NaN or infinite accuracy and speed become null, so any value that is present is
        // finite.
        this.accuracy = (accuracy == null || accuracy.isNaN() || accuracy.isInfinite()) ? null : accuracy;
        this.speed = (speed == null || speed.isNaN() || speed.isInfinite()) ? null : speed;

        if (bearing == null || bearing.isNaN() || bearing.isInfinite()) {
            this.bearing = null;
        } else {
            // Java's remainder keeps the dividend's sign, so -90 stays -90 and is then shifted to
            // 270, while 720 gives 0.
            double norm = bearing % 360.0;
            if (norm < 0) norm += 360.0;
            // A tiny negative remainder plus 360 can round to exactly 360.0 in double arithmetic,
            // so that case is folded to 0.
            if (norm >= 360.0) norm = 0.0;
            this.bearing = norm;
        }

        this.time = time;
    }
}
