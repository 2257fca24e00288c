/*
 * Immutable motion sample with a timestamp, compared by value over all six fields.
 */
package app.retry;

public final class TimedReading {
    public final double x, y, z;
    public final double pitch, roll;
    public final long timestampMs;

    public TimedReading(double x, double y, double z, double pitch, double roll, long timestampMs) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.pitch = pitch;
        this.roll = roll;
        this.timestampMs = timestampMs;
    }

    /**
     * Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof TimedReading)) return false;
        TimedReading that = (TimedReading) o;
        return Double.compare(x, that.x) == 0
                && Double.compare(y, that.y) == 0
                && Double.compare(z, that.z) == 0
                && Double.compare(pitch, that.pitch) == 0
                && Double.compare(roll, that.roll) == 0
                && timestampMs == that.timestampMs;
    }

    /**
     * Only timestampMs, x and y feed the hash, so readings that differ only in z, pitch or roll
     * collide, and equals then tells them apart.
     */
    @Override public int hashCode() {
        long result = timestampMs * 31L;
        result = (Double.doubleToLongBits(x) + result) * 31L;
        result = Double.doubleToLongBits(y) + result;
        return (int) (result ^ (result >>> 32));
    }
}
