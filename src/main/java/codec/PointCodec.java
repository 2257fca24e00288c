/*
 * Text forms of a queued point: one JSON object per line in pending_points.jsonl, and the JSON
 * body POSTed to the backend.
 */
package codec;

import app.retry.TimedReading;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class PointCodec {
    private PointCodec() {
    }

    private static JSONObject toJson(TimedReading r) {
        try {
            final JSONObject o = new JSONObject();
            o.put("lat", r.latitude);
            o.put("lng", r.longitude);
            o.put("speed", r.speedKmh);
            o.put("heading", r.heading);
            o.put("accuracy", r.accuracy);
            o.put("recordedAt", r.timestampMs);
            return o;
        } catch (JSONException e) {
            // JSON has no form for NaN or infinity.
            throw new IllegalArgumentException("non-finite value", e);
        }
    }

    public static String encodeLine(TimedReading r) {
        return toJson(r).toString();
    }

    // Blank lines and lines that are not a complete, finite point are skipped.
    public static List<TimedReading> decodeLines(String text) {
        final List<TimedReading> out = new ArrayList<>();
        for (String line : text.split("\n")) {
            if (line.trim().length() == 0) continue;
            try {
                final JSONObject o = new JSONObject(line);
                final TimedReading r = new TimedReading(o.getDouble("lat"), o.getDouble("lng"),
                    o.getDouble("speed"), o.getDouble("heading"), o.getDouble("accuracy"),
                    o.getLong("recordedAt"));
                encodeLine(r);
                out.add(r);
            } catch (JSONException | IllegalArgumentException e) {
                // bad line
            }
        }
        return out;
    }

    public static String encodeBody(String plate, TimedReading r) {
        final JSONObject o = toJson(r);
        try {
            o.put("plate", plate);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o.toString();
    }
}
