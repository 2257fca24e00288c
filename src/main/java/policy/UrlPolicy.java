/*
 * Rules for the backend base URL and the refresh token: which bases may be used, how a base is
 * normalized before paths are appended, and which refresh tokens may be sent.
 */
package policy;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlPolicy {
    private static final int MAX_REFRESH_TOKEN_LEN = 4096;

    private UrlPolicy() {
    }

    // HTTPS always; HTTP accepted only in debug for a local dev backend.
    public static boolean isApiBaseAllowed(String base, boolean debuggable) {
        if (base == null) return false;
        final URL url;
        try {
            url = new URL(normalizeApiBase(base));
        } catch (MalformedURLException e) {
            return false;
        }
        if (url.getHost() == null || url.getHost().length() == 0) return false;
        final String protocol = url.getProtocol();
        return "https".equals(protocol) || ("http".equals(protocol) && debuggable);
    }

    public static String normalizeApiBase(String base) {
        String s = base.trim();
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    // The token is concatenated into a JSON literal, so only characters needing no escaping pass.
    public static boolean isValidRefreshToken(String token) {
        if (token == null || token.length() == 0 || token.length() > MAX_REFRESH_TOKEN_LEN) {
            return false;
        }
        for (int i = 0; i < token.length(); i++) {
            final char c = token.charAt(i);
            final boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                || (c >= '0' && c <= '9') || "-._~+/=".indexOf(c) >= 0;
            if (!ok) return false;
        }
        return true;
    }
}
