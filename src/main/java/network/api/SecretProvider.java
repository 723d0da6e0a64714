package network.api;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The LMA secrets. The code hides its own secret values; none are held here, so each loader
 * returns an empty array and every check keyed by them (signature, serial period) refuses.
 */
public abstract class SecretProvider {
    public static byte[] loadFirstSecret() {
        return new byte[0];
    }

    public static byte[] loadSecondSecret() {
        return new byte[0];
    }

    public static byte[] loadThirdSecret() {
        return new byte[0];
    }

    /** AES/CBC decryption of Base64 text (decoded with the given Base64 flags); null on failure. */
    public static byte[] decryptBase64WithFlags(byte[] key, String b64, byte[] iv, int flags) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(Base64.decode(b64, flags));
        } catch (Exception e) {
            return null;
        }
    }
}
