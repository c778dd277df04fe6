/*
 * Static helpers for AES string encryption and MD5 hex digests. encrypt takes the text's bytes in
 * the platform default charset, ciphers them with AES in ECB mode with PKCS5 padding, and
 * Base64-encodes the result without line breaks. decrypt reverses those steps, so the two are
 * inverses under the same key. The one-argument forms and getKey all use the same fixed built-in
 * key.
 */
package pk.calratra.doorninja;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Security {


    public static String encrypt(String value) {
        return encrypt(value, "AES_KEY_16_BYTES");
    }

    public static String encrypt(String value, String key) {
        SecretKeySpec skeySpec;
        byte[] encrypted = null;
        try {
            // AES accepts key bytes of length 16, 24 or 32 only. Any other length makes init
            // throw, which ends in a null return.
            skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
            encrypted = cipher.doFinal(value.getBytes());
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        if (encrypted == null) {
            return null;
        } else {
            return new String(android.util.Base64.encode(encrypted, Base64.NO_WRAP));
        }
    }


    public static String decrypt(String value) {
        return decrypt(value, "AES_KEY_16_BYTES");
    }

    /**
     * Ignores its argument and returns the key the one-argument forms use.
     */
    public static String getKey(String str) {
        return "AES_KEY_16_BYTES";
    }

    public static String decrypt(String value, String key) {
        SecretKeySpec skeySpec;
        byte[] original = null;
        try {
            skeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);
            // Bad Base64, a wrong key or bad padding throws here and leads to a null return.
            original = cipher.doFinal(Base64.decode(value, Base64.NO_WRAP));
        } catch (Exception ex) {
            System.out.println(ex.toString());
        }
        if (original == null) {
            return null;
        } else {
            // Decoded with the platform default charset, matching getBytes in encrypt.
            return new String(original);
        }
    }

    final static public String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0–255, so -1 becomes "ff" and 10
                // becomes "a", padded to "0a". The result is 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return "";
    }


}
