/*
 * AES and MD5 helpers that work on Base64 text. encrypt and decryptFromBase64 wrap the ECB pair
 * (encryptAesEcb and decryptAesEcb) with Base64, and each uses its own key getter. decryptAesCbc
 * carries its own key and IV. The ECB pair lets checked exceptions through, so callers such as
 * TimeUsageManager decide how to react, while the String-returning wrappers print failures and
 * return "" or null. deriveKey turns a password into a 16-character key through md5.
 */
package vpn.com.smartvpn.customize;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    /**
     * Returns "" for null, empty or whitespace-only input and also for any crypto failure, so an
     * empty result does not show whether the input was blank or encryption failed.
     */
    public static String encrypt(String plain) {
        if (plain == null) {
            return "";
        }

        if (plain.trim().equals("")) {
            return "";
        }

        try {
            byte[] plainBytes = plain.getBytes(StandardCharsets.UTF_8);
            // This uses getEncryptKey, while decryptFromBase64 uses getDecryptKey, so this output
            // is not what decryptFromBase64 reads back.
            byte[] encryptedBytes = encryptAesEcb(plainBytes, plainBytes.length, getEncryptKey());
            return Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * The BigInteger with signum 1 reads the digest bytes as a non-negative number, and
     * toString(16) drops leading zero digits. The loop pads back to 32 hex digits: a digest
     * starting with byte 0x0a gives 31 digits, so one "0" is prepended. Null input throws a
     * NullPointerException, which is not caught here; the result is null only when a caught
     * exception occurs.
     */
    public static String md5(String input) {
        String result = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(input.getBytes("UTF-8"));
            BigInteger bigInt = new BigInteger(1, digest);
            String hex = bigInt.toString(16);

            while (hex.length() < 32) {
                hex = "0" + hex;
            }

            result = hex;
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The key bytes come from encryptKey.getBytes() in the platform default charset, and their
     * count must be a valid AES key size or init throws InvalidKeyException. Only the first
     * encryptedDataSize bytes are decrypted. A wrong key usually surfaces as BadPaddingException
     * when the padding is checked.
     */
    public static byte[] decryptAesEcb(byte[] encryptedData, int encryptedDataSize, String encryptKey) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(encryptKey.getBytes(), "AES");
        cipher.init(Cipher.DECRYPT_MODE, secretKey);

        return cipher.doFinal(encryptedData, 0, encryptedDataSize);
    }

    /**
     * Any failure, including malformed Base64 or bad padding, is printed and turned into null. The
     * decrypted bytes become a String in the platform default charset.
     */
    public static String decryptAesCbc(String encrypted) {
        String result = null;
        try {
            IvParameterSpec iv = new IvParameterSpec("oim$!@#547mnzb%^".getBytes("UTF-8"));
            SecretKeySpec skeySpec = new SecretKeySpec("(*&anhsdb123@QWe".getBytes("UTF-8"), "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
            byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));

            result = new String(original);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = null;
        }
        return result;
    }

    public static String decryptFromBase64(String hash) {
        try {
            byte[] encryptedData = Base64.decode(hash, Base64.DEFAULT);
            byte[] decryptedData = decryptAesEcb(encryptedData, encryptedData.length, getDecryptKey());

            return new String(decryptedData);
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public static byte[] encryptAesEcb(byte[] inputText, int inputTextSize, String encryptKey) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        SecretKeySpec secretKey = new SecretKeySpec(encryptKey.getBytes(), "AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return cipher.doFinal(inputText, 0, inputTextSize);
    }

    static String deriveKey(String originalPassword) {
        String newPassword = originalPassword.substring(0, 5);

        newPassword = newPassword + newPassword + newPassword;
        newPassword += "@";

        String reversed = new StringBuilder(newPassword).reverse().toString();
        return md5(reversed).substring(0, 16);
    }

    private static String getEncryptKey() {
        return "1!2@qmkuy%(aopg$";
    }

    private static String getDecryptKey() {
        return "83%#!@mnaskea&yt";
    }

    static String getTimeUsageKey() {
        return "!@#$a^&1()2%3s*d";
    }
}
