/*
 * Provides reversible Triple DES encryption in CBC mode with PKCS5 padding, wrapped in Base64 for
 * text, plus one-way SHA-512 hashing rendered as lowercase hex. An instance derives its SecretKey
 * once in the constructor. Each encrypt or decrypt call then builds a fresh Cipher from that key
 * and a fixed eight-byte IV. Because the key constant and IV never change, text from base64Encrypt
 * can be read back by base64Decrypt on any instance. The static hash and hex helpers need no
 * instance.
 */
package kr.ixvito.bigplayplus.common;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Encryption {
    private static final String TAG = "Encryption";
    private static final String ALGORITHM = "DESede";
    private static final String ENCRYPTION_ALGORITHM = "DESede/CBC/PKCS5Padding";
    private static final String KEY = "REPLACE_WITH_24_BYTE_KEY";
    private static final int MAX_KEY_LENGTH = 24;

    private SecretKey secretKey;

    /**
     * If key construction fails, the exception is only printed and secretKey stays null, so later
     * cipher calls fail in Cipher.init.
     */
    public Encryption() {
        try {
            DESedeKeySpec desKeySpec = new DESedeKeySpec(padKeyToLength(KEY.getBytes("UTF-8"), MAX_KEY_LENGTH));
            secretKey = SecretKeyFactory.getInstance(ALGORITHM).generateSecret(desKeySpec);
        } catch (Exception e) {  e.printStackTrace();  }
    }

    /**
     * Returns exactly len bytes: a shorter key is padded with trailing zero bytes and a longer one
     * is truncated; for example, a 20-byte key gives its 20 bytes followed by four zeros.
     */
    private byte[] padKeyToLength(byte[] key, int len) {
        byte[] newKey = new byte[len];
        System.arraycopy(key, 0, newKey, 0, Math.min(key.length, len));
        return newKey;
    }

    public String base64Encrypt(String message) throws GeneralSecurityException {
        // getBytes() uses the platform default charset, which matches the new String call in
        // base64Decrypt.
        return base64Encrypt(message.getBytes());
    }

    public String base64Encrypt(byte[] message) throws GeneralSecurityException {
        // Base64.DEFAULT wraps lines and appends a newline, and the DEFAULT decoding in
        // base64Decrypt accepts these.
        return Base64.encodeToString(encrypt(message), Base64.DEFAULT);
    }

    public byte[] encrypt(byte[] message) throws GeneralSecurityException {
        return doCipher(message, Cipher.ENCRYPT_MODE);
    }

    public String base64Decrypt(String message) throws GeneralSecurityException {
        return base64Decrypt(message.getBytes());
    }

    private String base64Decrypt(byte[] message) throws GeneralSecurityException {
        byte[] result = decrypt(Base64.decode(message, Base64.DEFAULT));
        return new String(result, 0, result.length);
    }

    public byte[] decrypt(byte[] message) throws GeneralSecurityException {
        return doCipher(message, Cipher.DECRYPT_MODE);
    }

    private byte[] doCipher(byte[] message, int mode) throws GeneralSecurityException {
        // Creating a new Cipher per call means calls share no cipher state.
        Cipher c1 = Cipher.getInstance(ENCRYPTION_ALGORITHM);
        // Eight bytes matches the DESede block size, which CBC requires for the IV.
        byte[] partialIv = {0, 0, 0, 0, 0, 0, 0, 0};
        IvParameterSpec iv = new IvParameterSpec(partialIv);
        c1.init(mode, secretKey, iv);
        return c1.doFinal(message);
    }

    /**
     * Turns a null from sha512, caused by null input or an unavailable algorithm, into a checked
     * exception.
     */
    public static String convert(String strPass) throws Exception {
        String hashed = sha512(strPass);
        if (hashed != null) {
            return hashed;
        } else {
            throw new Exception("sha512 Encryption Error...");
        }
    }

    public static String sha512(String strPass) {
        return hash("SHA-512", strPass);
    }

    private static String hash(String algorithm, String strPass) {

        if(strPass == null) return null;
        String szRtnPasswd = null;
        try {
            MessageDigest algor = MessageDigest.getInstance(algorithm);
            algor.update(strPass.getBytes());

            szRtnPasswd = byteArrayToHex(algor.digest());
        } catch (NoSuchAlgorithmException e) {
            MLog.d(TAG, "NoSuchAlgorithmException : " + e);
            szRtnPasswd = null;
        }
        return  szRtnPasswd;
    }

    public static byte[] hexToByteArray(String hexString) {
        if(hexString == null || hexString.length() == 0) return null;

        // An odd-length string loses its last character, so "abc" gives the single byte 0xab; a
        // non-hex pair makes parseInt throw NumberFormatException.
        byte[] ba = new byte[hexString.length() / 2];
        for(int i = 0; i < ba.length ; i++) {
            ba[i] = (byte) Integer.parseInt(hexString.substring(2*i, 2*i+2), 16);
        }
        return ba;
    }

    public static String byteArrayToHex(byte [] ba) {
        // An empty array returns null, not an empty string.
        if(ba == null || ba.length == 0) return null;

        StringBuffer sb = new StringBuffer(ba.length * 2);
        String hexNumber;

        for(int x = 0; x < ba.length; x++) {
            // Masking with 0xff maps a negative byte to 0-255, and prefixing "0" before keeping
            // the last two characters zero-pads; for example, byte -1 gives "ff" and byte 5 gives
            // "05".
            hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
            sb.append(hexNumber.substring(hexNumber.length()-2));
        }
        return sb.toString();
    }
}
