/*
 * Checks update metadata before the launcher acts on it. A SHA256withECDSA signature over the
 * payload's UTF-8 bytes is verified against a built-in EC public key. Download links are accepted
 * only as HTTPS URLs on one fixed host. Both checks return false instead of throwing, so any
 * malformed input counts as untrusted.
 */
package dev.metro2033.launcher;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class MetroUpdateTrust {
    /**
     * Base64 of an X.509-encoded EC public key, decoded through X509EncodedKeySpec; verify always
     * uses this key.
     */
    static final String PUBLIC_KEY = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEitlPKopoFZ70JyZyxiE2HQoxBirt/Mx/lJHpoImYJCVNEyF3LhnFFevCPkbq6GjrhbYK16CXTmxQ/2kHJpqDrw==";
    private MetroUpdateTrust() {}

    static boolean verify(String payload, String signature) {
        return verifyWithKey(payload, signature, PUBLIC_KEY);
    }
    /**
     * The size caps (65,536 chars of payload, 256 of signature) are checked before any crypto
     * work. A bad key, bad Base64 or an unparsable signature all reach the catch and give false,
     * the same as a wrong signature.
     */
    static boolean verifyWithKey(String payload, String signature, String publicKey) {
        if (payload == null || payload.length() > 65_536 || signature == null || signature.length() > 256) return false;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(payload.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception ignored) { return false; }
    }

    static boolean officialUrl(String value) {
        if (value == null || value.length() > 2_000) return false;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) &&
                    "game-updates.example".equalsIgnoreCase(uri.getHost()) &&
                    uri.getUserInfo() == null &&
                    (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) { return false; }
    }
}
