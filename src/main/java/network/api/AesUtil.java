package network.api;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC for the local licence files. The code hides its own key and IV; none are held here,
 * so createCipher refuses and encrypted licence files and attributes read as empty.
 */
public abstract class AesUtil {
    private static final byte[] KEY = new byte[0];
    private static final byte[] IV = new byte[0];

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /** A cipher for reading an encrypted licence file. */
    public static Cipher createCipher() throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        return newCipher(Cipher.DECRYPT_MODE);
    }

    private static Cipher newCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException, InvalidAlgorithmParameterException {
        if (KEY.length == 0 || IV.length == 0) {
            throw new InvalidKeyException("no licence file key");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    /** Hex of the encrypted text; empty when it cannot be encrypted. */
    public static String encrypt(String text) {
        try {
            byte[] out = newCipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : out) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Text of the given hex; empty when it cannot be decrypted. */
    public static String decrypt(String hex) {
        try {
            return new String(newCipher(Cipher.DECRYPT_MODE).doFinal(hexToBytes(hex)), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }
}
