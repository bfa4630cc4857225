package net.lorletix.skyblock.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;

/**
 * Reads and verifies a licence key.
 *
 * <p>A key is {@code payload.signature}, both parts base64url. The payload is
 * {@code product|holder|yyyy-mm-dd} in UTF-8, and the signature is the Ed25519 signature of
 * those payload bytes, checked against the public key below. Only the public key is held
 * here: keys are issued elsewhere.
 */
public final class LicenseKey {

    /** The product a key must name. */
    static final String PRODUCT = "shadowskyblock";

    /** X.509 form of the Ed25519 public key that issued keys are signed for. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAH+TqpSk488X6rda3/Fz4dh4+T+nuIn/AuDmWwpOW1Ag=";

    /** Why a key was accepted or not. REFUSED and UNREACHABLE come from a claim. */
    public enum Status {
        VALID, MISSING, MALFORMED, BAD_SIGNATURE, WRONG_PRODUCT, EXPIRED, REFUSED, UNREACHABLE
    }

    /**
     * The outcome of a verification.
     *
     * @param license the decoded licence when the key is valid or expired, else null
     */
    public record Result(Status status, License license) {
        public boolean ok() {
            return status == Status.VALID;
        }
    }

    private LicenseKey() {
    }

    /** Verifies {@code key} against the public key, the product and today's date. */
    public static Result verify(String key) {
        if (key == null || key.isBlank()) {
            return new Result(Status.MISSING, null);
        }
        // Whitespace is never part of a key, so a key pasted over several lines still reads.
        String[] parts = key.replaceAll("\\s", "").split("\\.");
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) {
            return new Result(Status.MALFORMED, null);
        }
        byte[] payload;
        byte[] signature;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            signature = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException notBase64) {
            return new Result(Status.MALFORMED, null);
        }
        // The signature is checked before anything in the payload is believed.
        if (!signed(payload, signature)) {
            return new Result(Status.BAD_SIGNATURE, null);
        }
        String[] fields = new String(payload, StandardCharsets.UTF_8).split("\\|");
        if (fields.length != 3) {
            return new Result(Status.MALFORMED, null);
        }
        License license;
        try {
            license = new License(fields[1], LocalDate.parse(fields[2]));
        } catch (DateTimeParseException badDate) {
            return new Result(Status.MALFORMED, null);
        }
        if (!PRODUCT.equals(fields[0])) {
            return new Result(Status.WRONG_PRODUCT, null);
        }
        if (LocalDate.now().isAfter(license.expires())) {
            return new Result(Status.EXPIRED, license);
        }
        return new Result(Status.VALID, license);
    }

    private static boolean signed(byte[] payload, byte[] signature) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY)));
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(publicKey);
            check.update(payload);
            return check.verify(signature);
        } catch (GeneralSecurityException wrongSignature) {
            // A signature of the wrong length throws instead of returning false.
            return false;
        }
    }
}
