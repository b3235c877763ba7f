package info.magnolia.cms.security;

import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.Base64;

import javax.crypto.Cipher;

/** Stand-in for the host's security utility: RSA with a key pair made once per JVM. */
public final class SecurityUtil {

    private static final KeyPair KEYS;

    static {
        try {
            // Unlike Magnolia, which reads its keys from a configured key file, these keys exist
            // only in this JVM.
            KEYS = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static String encrypt(String text) {
        return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, KEYS.getPrivate(), text.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String text) {
        return new String(crypt(Cipher.DECRYPT_MODE, KEYS.getPublic(), Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, Key key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("RSA");
            cipher.init(mode, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
