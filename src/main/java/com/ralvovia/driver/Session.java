/*
 * One trip session as SessionStore keeps it: the bearer token, the trip and plate it belongs to, the
 * backend base URL, when it was saved, and an optional refresh token.
 */
package com.ralvovia.driver;

public final class Session {
    public final String token;
    public final long tripId;
    public final String plate;
    public final String apiBase;
    public final long savedAt;
    public final String refreshToken;

    public Session(String token, long tripId, String plate, String apiBase, long savedAt,
            String refreshToken) {
        this.token = token;
        this.tripId = tripId;
        this.plate = plate;
        this.apiBase = apiBase;
        this.savedAt = savedAt;
        this.refreshToken = refreshToken;
    }
}
