/*
 * Immutable location point with a timestamp, compared by value over all six fields.
 */
package app.retry;

public final class TimedReading {
    public final double latitude, longitude, speedKmh;
    public final double heading, accuracy;
    public final long timestampMs;

    public TimedReading(double latitude, double longitude, double speedKmh, double heading,
            double accuracy, long timestampMs) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.speedKmh = speedKmh;
        this.heading = heading;
        this.accuracy = accuracy;
        this.timestampMs = timestampMs;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedReading)) return false;
        TimedReading that = (TimedReading) o;
        return Double.compare(latitude, that.latitude) == 0
                && Double.compare(longitude, that.longitude) == 0
                && Double.compare(speedKmh, that.speedKmh) == 0
                && Double.compare(heading, that.heading) == 0
                && Double.compare(accuracy, that.accuracy) == 0
                && timestampMs == that.timestampMs;
    }

    /**
     * Only timestampMs, latitude and longitude feed the hash, so points that differ only in speed,
     * heading or accuracy collide, and equals then tells them apart.
     */
    @Override public int hashCode() {
        long result = timestampMs * 31L;
        result = (Double.doubleToLongBits(latitude) + result) * 31L;
        result = Double.doubleToLongBits(longitude) + result;
        return (int) (result ^ (result >>> 32));
    }
}
