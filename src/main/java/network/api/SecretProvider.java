package network.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.taltero.mobile.core.BaseAtok;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The secrets the licence code signs and encrypts with. The product's own secrets are not part of
 * this source, so each one is made at random on first use and kept in the app's private
 * preferences.
 */
public abstract class SecretProvider {

    private static byte[] loadSecret(String name) {
        SharedPreferences prefs = BaseAtok.getInstance().getSharedPreferences("secrets", Context.MODE_PRIVATE);
        String stored = prefs.getString(name, null);
        if (stored != null) {
            return Base64.decode(stored, Base64.NO_WRAP);
        }
        byte[] secret = new byte[32];
        new SecureRandom().nextBytes(secret);
        prefs.edit().putString(name, Base64.encodeToString(secret, Base64.NO_WRAP)).commit();
        return secret;
    }

    public static byte[] loadFirstSecret() {
        return loadSecret("first");
    }

    public static byte[] loadSecondSecret() {
        return loadSecret("second");
    }

    public static byte[] loadThirdSecret() {
        return loadSecret("third");
    }

    /**
     * AES/CBC decryption of Base64 text (android.util.Base64 flags); null when it fails.
     */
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
