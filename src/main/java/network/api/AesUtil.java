package network.api;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.taltero.mobile.core.lma.LmaUtils;

/**
 * AES/CBC for the local licence files: attribute values are hex of a random IV followed by the
 * cipher text; the key is the first secret of SecretProvider.
 */
public abstract class AesUtil {

    private static SecretKeySpec key() {
        return new SecretKeySpec(Arrays.copyOf(SecretProvider.loadFirstSecret(), 16), "AES");
    }

    public static String encrypt(String text) {
        try {
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
            return LmaUtils.toHex(iv) + LmaUtils.toHex(cipher.doFinal(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    /** Null when the text is not one that encrypt made with this install's key. */
    public static String decrypt(String hex) {
        try {
            byte[] data = hexToBytes(hex);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** A decrypting cipher for the older whole-file encryption, IV of zeros. */
    public static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
