package dev.metro2033.launcher;

import android.content.Context;

import java.net.URI;
import java.net.URL;

/** Centralizes service endpoints and user-visible link policy. */
final class MetroEndpoints {
    private MetroEndpoints() {}

    /** Returns an endpoint below the same /api/ root used by the shop. */
    static String api(Context context, String path) {
        // Only a lowercase letter followed by letters, digits, slashes or hyphens is allowed, so
        // the path cannot add a query, a host or a dot segment.
        if (!path.matches("[a-z][a-z0-9/-]*")) throw new IllegalArgumentException("Invalid API path");
        try {
            URL base = new URL(new MetroShopApi(context).base);
            String basePath = base.getPath();
            int api = basePath.indexOf("/api/");
            String root = api < 0 ? "" : basePath.substring(0, api);
            return base.getProtocol() + "://" + base.getAuthority() + root + "/api/" + path;
        } catch (Exception ignored) {
            return "https://launcher-service.example/api/" + path;
        }
    }

    static String download() { return "https://launcher-service.example/skachat"; }

    /** Resolves a service-provided web action to an http(s) link, or null if it is not acceptable. */
    static String webLink(String result) {
        if ("download".equals(result)) return download();
        // Null or over 2000 characters yields null.
        if (result == null || result.length() > 2000) return null;
        try {
            URI uri = new URI(result.trim());
            // Accepts only http(s) with a host and no user-info; anything unparsable falls through
            // to null.
            if (("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getUserInfo() == null) return uri.toString();
        } catch (Exception ignored) {}
        return null;
    }
}
