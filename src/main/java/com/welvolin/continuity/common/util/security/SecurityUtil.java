/*
 * Provides static helpers for password-based symmetric encryption, RSA public-key encryption, RSA
 * key encoding and decoding, and RSA key pair generation, plus an instance method that builds
 * random passwords. The password-based path derives a key from a master key string using the fixed
 * salt and iteration count, so data only round-trips when encrypt and decrypt use the same master
 * key and constants. The String variants turn text into bytes with a caller-chosen or UTF-8
 * encoding and then delegate to the byte-array methods. encryptPassword and decryptPassword wrap
 * that path with Base64 text and a built-in key, and rethrow every failure as a RuntimeException.
 */
package com.welvolin.continuity.common.util.security;

import net.iharder.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class SecurityUtil {

    /**
     * Used both as the KeyPairGenerator and KeyFactory algorithm and as the Cipher transformation,
     * so RSA encryption relies on the provider's default mode and padding for "RSA".
     */
    private static final String KEYPAIR_GENERATOR = "RSA";

    private static final String UTF_8 = "UTF-8";

    /**
     * Passed to both SecretKeyFactory and Cipher; the two names must match so the cipher accepts
     * the derived key.
     */
    private static final String PBEWITHMD5DES = "PBEwithMD5andDES";

    /**
     * Master key used by both encryptPassword and decryptPassword; changing it makes previously
     * stored encrypted passwords fail to decrypt, and decryptPassword then throws.
     */
    private static final String PASSWORD_KEY = "PASSWORD_KEY_PLACEHOLDER";

    /**
     * <code>salt</code> is an 8 byte value used for encryption. <i>If this value changes encrypt and decrypt methods must also change</i>.
     */
    private static final byte[] salt = {
                                  0x0,
                                  0x0,
                                  0x0,
                                  0x0,
                                  0x0,
                                  0x0,
                                  0x0,
                                  0x0 };

    /**
     * Read by both encrypt and decrypt, so ciphertext produced with one value only decrypts with
     * the same value.
     */
    private static final int iterationCount = 103;

    /**
     * Generates a password. The password can consist of any combination of digits and lower and upper case letters depending on the input.
     * 
     * @param passwordLength The number of characters in the password.
     * @param caseMatters flag indicating if case matters.
     * @return the generated password.
     * @throws GeneralSecurityException if the random number generator is not available.
     */
    public String generatePassword(int passwordLength,
                                   boolean caseMatters) throws GeneralSecurityException {
        // Order matters for the bound below: digits sit at indices 0-9, lower case at 10-35 and
        // upper case at 36-61.
        final String pot = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        // getInstance throws NoSuchAlgorithmException or NoSuchProviderException, both
        // GeneralSecurityExceptions, if this algorithm or provider is unavailable.
        SecureRandom wheel = SecureRandom.getInstance("SHA1PRNG", "SUN");
        // A length of zero yields an empty password, while a negative length makes this
        // constructor throw before the loop runs.
        StringBuffer sb = new StringBuffer(passwordLength);
        for (int i = 0; i < passwordLength; i++) {
            // without case, only digits and lower case letters are used
            int digit = wheel.nextInt(pot.length() - (caseMatters ? 0 : 26));
            // With case the bound is 62 and any character can be drawn; without case nextInt(36)
            // returns 0-35, which indexes only '0'-'9' and 'a'-'z'.
            char letter = pot.charAt(digit);
            sb.append(letter);
        }
        return sb.toString();
    }

    public static byte[] encrypt(byte[] value,
                                 String masterKey) throws GeneralSecurityException {
        // A new key is derived on every call; a null masterKey throws NullPointerException at
        // toCharArray.
        PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
        PBEKeySpec pbeKeySpec = new PBEKeySpec(masterKey.toCharArray());
        SecretKeyFactory kf = SecretKeyFactory.getInstance(PBEWITHMD5DES);
        SecretKey ks = kf.generateSecret(pbeKeySpec);

        Cipher cipher = Cipher.getInstance(PBEWITHMD5DES);
        cipher.init(Cipher.ENCRYPT_MODE, ks, ps);
        // DES works on 8-byte blocks and doFinal pads the input, so 5 input bytes give 8 output
        // bytes and 8 input bytes give 16.
        return cipher.doFinal(value);
    }

    public static byte[] encrypt(String value,
                                 String masterKey,
                                 String characterEncoding) throws GeneralSecurityException, UnsupportedEncodingException {
        // An unknown encoding name throws UnsupportedEncodingException before any encryption
        // happens.
        byte[] buffer = value.getBytes(characterEncoding);
        return encrypt(buffer, masterKey);
    }

    public static byte[] encryptString(String value,
                                       String masterKey) throws GeneralSecurityException, UnsupportedEncodingException {
        // Pairs with decryptString, which decodes the result with the same UTF-8 encoding.
        return encrypt(value, masterKey, UTF_8);
    }

    public static byte[] encrypt(byte[] value,
                                 PublicKey publicKey) throws GeneralSecurityException {
        // The whole value must fit in one RSA block; with a 2048-bit key from generateKeyPair that
        // is 256 bytes minus padding overhead, and longer input makes doFinal throw.
        Cipher cipher = Cipher.getInstance(KEYPAIR_GENERATOR);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        return cipher.doFinal(value);
    }

    public static byte[] decrypt(byte[] value,
                                 PrivateKey privateKey) throws GeneralSecurityException {
        // Reverses encrypt(byte[], PublicKey) only when privateKey belongs to the same key pair as
        // the public key.
        Cipher cipher = Cipher.getInstance(KEYPAIR_GENERATOR);
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return cipher.doFinal(value);
    }

    public static byte[] decrypt(byte[] value,
                                 String masterKey) throws GeneralSecurityException {
        try {
            // The key must be derived exactly as in encrypt(byte[], String), with the same salt
            // and iteration count.
            PBEParameterSpec ps = new PBEParameterSpec(salt, iterationCount);
            PBEKeySpec pbeKeySpec = new PBEKeySpec(masterKey.toCharArray());
            SecretKeyFactory kf = SecretKeyFactory.getInstance(PBEWITHMD5DES);
            SecretKey ks = kf.generateSecret(pbeKeySpec);

            Cipher cipher = Cipher.getInstance(PBEWITHMD5DES);
            cipher.init(Cipher.DECRYPT_MODE, ks, ps);
            return cipher.doFinal(value);
        } catch (BadPaddingException e) {
            // A wrong master key usually shows up as a padding failure on the last block, so it is
            // reported as a key error; other GeneralSecurityExceptions propagate unchanged.
            throw new InvalidKeyException("Invalid key provided");
        }
    }

    public static String decrypt(byte[] value,
                                 String masterKey,
                                 String characterEncoding) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] decrypted = decrypt(value, masterKey);
        // characterEncoding must match the one used when the value was encrypted, or the text
        // comes out garbled.
        return new String(decrypted, characterEncoding);
    }

    public static String decryptString(byte[] value,
                                       String masterKey) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] decrypted = decrypt(value, masterKey);
        return new String(decrypted, UTF_8);
    }

    public static byte[] encodeX509(PublicKey key) throws GeneralSecurityException {
        KeyFactory fact = KeyFactory.getInstance(KEYPAIR_GENERATOR);
        // Produces X.509 SubjectPublicKeyInfo bytes, which decodeX509 turns back into a PublicKey.
        X509EncodedKeySpec spec = fact.getKeySpec(key,
                                                  X509EncodedKeySpec.class);
        return spec.getEncoded();
    }

    public static PublicKey decodeX509(byte[] key) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance(KEYPAIR_GENERATOR);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
        return factory.generatePublic(keySpec);
    }

    public static byte[] encodePKS8(PrivateKey key) throws GeneralSecurityException {
        KeyFactory fact = KeyFactory.getInstance(KEYPAIR_GENERATOR);
        // Produces PKCS#8 bytes, which decodePKS8 turns back into a PrivateKey.
        PKCS8EncodedKeySpec spec = fact.getKeySpec(key,
                                                   PKCS8EncodedKeySpec.class);
        return spec.getEncoded();
    }

    public static PrivateKey decodePKS8(byte[] key) throws GeneralSecurityException {
        KeyFactory factory = KeyFactory.getInstance(KEYPAIR_GENERATOR);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
        return factory.generatePrivate(keySpec);
    }

    public static KeyPair generateKeyPair() throws GeneralSecurityException {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance(KEYPAIR_GENERATOR);
        // Sets a 2048-bit modulus, which fixes the 256-byte RSA block size that the RSA encrypt
        // and decrypt methods work with.
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    public static String encryptPassword(String password) {
        try {
            // Base64 turns the binary ciphertext into text that can be stored as a string;
            // decryptPassword undoes the Base64 step and then decrypts with the same key.
            return Base64.encodeBytes(encryptString(password, PASSWORD_KEY));
        } catch (Exception e) {
            // Wraps checked exceptions so callers need not declare them.
            throw new RuntimeException(e);
        }
    }

    public static String decryptPassword(String data) {
        try {
            // Malformed Base64 and a mismatched key both end up as the RuntimeException below.
            return decryptString(Base64.decode(data), PASSWORD_KEY);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
